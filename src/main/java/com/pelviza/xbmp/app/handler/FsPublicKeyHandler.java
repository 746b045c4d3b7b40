/*
 * Shows the file-system public key viewer for the value passed in the public key command
 * parameter. The FXML is loaded with the add-on bundle and the key is handed to the loader's
 * controller. The view is then shown in a non-resizable, application-modal stage.
 */
package com.pelviza.xbmp.app.handler;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.utils.ImagesBundle;
import com.pelviza.xbmp.app.view.FsPublicKeyViewerController;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;

public class FsPublicKeyHandler {

	// Constants.
	private static final String FXML_PUBLIC_KEY_VIEWER = "/com/pelviza/xbmp/app/view/FsPublicKeyViewer.fxml";

	@Execute
	public void execute(@Named("com.pelviza.xbmp.app.commandParameters.publicKey") String publicKey) {

		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_PUBLIC_KEY_VIEWER));
		fxmlLoader.setResources(XBMPAddon.getBundle());

		try {
			BorderPane root = fxmlLoader.load();	
			FsPublicKeyViewerController publicKeyViewer = fxmlLoader.getController();

			// Set the public key.
			publicKeyViewer.setPublicKey(publicKey);

			// Create the scene and show the stage.
			Stage stage = new Stage(StageStyle.DECORATED);
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setResizable(false);
			stage.setTitle(XBMPAddon.getBundle().getString("profile.fs_public_key"));
			stage.getIcons().add(ImagesBundle.getImage(ImagesBundle.XBMP_ICON));
			stage.setScene(new Scene(root));
			stage.show();

			AppLogger.logInfo("File System Public Key window displayed.", getClass());
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		}
	}
}
