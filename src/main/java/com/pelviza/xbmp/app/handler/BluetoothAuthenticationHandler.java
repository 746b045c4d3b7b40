/*
 * Opens the Bluetooth authentication viewer for the command raised by
 * BluetoothAuthenticationSpecialFunction. It loads the viewer FXML with the add-on bundle and
 * hands the salt and verifier to the controller the loader created. It then shows the view in a
 * non-resizable, application-modal stage.
 */
package com.pelviza.xbmp.app.handler;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.utils.ImagesBundle;
import com.pelviza.xbmp.app.view.BluetoothAuthenticationViewerController;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;

public class BluetoothAuthenticationHandler {

	// Constants.
	private static final String FXML_BLE_AUTH_VIEWER = "/com/pelviza/xbmp/app/view/BluetoothAuthenticationViewer.fxml";
	
	/**
	 * Both names must match the parameter keys used by BluetoothAuthenticationSpecialFunction,
	 * which leaves out an empty value.
	 */
	@Execute
	public void execute(@Optional @Named("com.pelviza.xbmp.app.commandParameters.salt") String salt, 
			@Optional @Named("com.pelviza.xbmp.app.commandParameters.verifier") String verifier) {
		
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_BLE_AUTH_VIEWER));
		fxmlLoader.setResources(XBMPAddon.getBundle());
		
		try {
			BorderPane root = fxmlLoader.load();	
			// The controller exists only after load(), so it has to be fetched after the FXML is
			// loaded.
			BluetoothAuthenticationViewerController bleAuthViewer = fxmlLoader.getController();
			
			// Set the salt and the verifier.
			bleAuthViewer.setSalt(salt);
			bleAuthViewer.setVerifier(verifier);
			
			// Create the scene and show the stage.
			Stage stage = new Stage(StageStyle.DECORATED);
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setResizable(false);
			stage.setTitle(XBMPAddon.getBundle().getString("profile.authentication"));
			stage.getIcons().add(ImagesBundle.getImage(ImagesBundle.XBMP_ICON));
			stage.setScene(new Scene(root));
			stage.show();
			
			AppLogger.logInfo("Bluetooth Authentication window displayed.", getClass());
		} catch (IOException e) {
			// Failures are only logged, and no window is shown.
			AppLogger.logError(e.getMessage(), e, getClass());
		}
	}
}
