package com.pelviza.xbmp.app.view;

import com.pelviza.xbmp.app.addon.XBMPAddon;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

/**
 * Controller class for the file system public key viewer dialog.
 *
 */
public class FsPublicKeyViewerController {
	
	// FXML elements.
	@FXML private TextArea publicKeyTextArea;
	@FXML private Button closeButton;
	@FXML private ImageView helpImage;
	
	/**
	 * Initializes this controller elements and sets the listeners to the different
	 * controls.
	 */
	@FXML
	public void initialize() {
		Tooltip publicKeyTooltip = new Tooltip(XBMPAddon.getBundle().getString("profile.fs_public_key.public_key.tooltip"));
		// Installed on the image's parent, so the whole container shows the tooltip.
		Tooltip.install(helpImage.getParent(), publicKeyTooltip);
	}
	
	/**
	 * Handles the event caused when the 'close' button is pressed by the user.
	 */
	@FXML
	public void handleClosePressed() {
		// Closes whichever window holds the close button.
		Stage stage = (Stage)closeButton.getScene().getWindow();
		stage.close();
	}
	
	/**
	 * Sets the given public key to the public key text area.
	 * 
	 * @param pk The file system public key to set in the corresponding text area.
	 */
	public void setPublicKey(String pk) {
		publicKeyTextArea.setText(pk);
	}
	
}
