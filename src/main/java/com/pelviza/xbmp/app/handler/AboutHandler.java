/*
 * Opens the About window. It loads the About FXML with the add-on's resource bundle and shows it
 * in a non-resizable, application-modal stage whose title is built from two bundle strings.
 */
package com.pelviza.xbmp.app.handler;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.utils.ImagesBundle;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.eclipse.e4.core.di.annotations.Execute;

public class AboutHandler {

	private static final String FXML_ABOUT = "/com/pelviza/xbmp/app/view/About.fxml";

	@Execute
	public void execute() {
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_ABOUT));
		loader.setResources(XBMPAddon.getBundle());

		BorderPane aboutBase;
		try {
			// The FXML root must be a BorderPane for this assignment to succeed.
			aboutBase = loader.load();
			// The fixed preferred height of 250 is set before the scene is built, so the scene
			// takes its initial size from it.
			aboutBase.setPrefHeight(250);
			Stage aboutWindow = new Stage(StageStyle.DECORATED);
			aboutWindow.initModality(Modality.APPLICATION_MODAL);
			aboutWindow.setResizable(false);
			aboutWindow.setTitle(XBMPAddon.getBundle().getString("about.title") 
					+ " " + XBMPAddon.getBundle().getString("general.app_name"));
			aboutWindow.getIcons().add(ImagesBundle.getImage(ImagesBundle.XBMP_ICON));

			Scene scene = new Scene(aboutBase);
			aboutWindow.setScene(scene);
			aboutWindow.show();

			AppLogger.logInfo("About window displayed.", getClass());
		} catch (IOException e) {
			// A load failure is only logged; no window is shown and the user gets no message.
			AppLogger.logError(e.getMessage(), e, getClass());
		}
	}
}
