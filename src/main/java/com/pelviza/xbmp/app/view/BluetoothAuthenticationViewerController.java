package com.pelviza.xbmp.app.view;

import com.pelviza.xbmp.app.addon.XBMPAddon;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

/**
 * Controller class for the Bluetooth authentication viewer dialog.
 *
 */
public class BluetoothAuthenticationViewerController {
	
	// FXML elements.
	@FXML private TextField saltText;
	@FXML private TextArea verifierTextArea;
	@FXML private Button closeButton;
	@FXML private ImageView helpSaltImage;
	@FXML private ImageView helpVerifierImage;
	
	/**
	 * Initializes this controller elements and sets the listeners to the different
	 * controls.
	 */
	@FXML
	public void initialize() {
		Tooltip saltTooltip = new Tooltip(XBMPAddon.getBundle().getString("profile.authentication.salt.tooltip"));
		// The tooltip goes on the image's parent, so hovering anywhere in that container shows it.
		Tooltip.install(helpSaltImage.getParent(), saltTooltip);
		
		Tooltip verifierTooltip = new Tooltip(XBMPAddon.getBundle().getString("profile.authentication.verifier.tooltip"));
		// Same as the salt tooltip: the whole container around the help image triggers it.
		Tooltip.install(helpVerifierImage.getParent(), verifierTooltip);
	}
	
	/**
	 * Handles the event caused when the 'close' button is pressed by the user.
	 */
	@FXML
	public void handleClosePressed() {
		// Closes whichever window holds the button.
		Stage stage = (Stage)closeButton.getScene().getWindow();
		stage.close();
	}
	
	/**
	 * Sets the given value to the salt text field.
	 * 
	 * @param value The salt value to set in the text field.
	 */
	public void setSalt(String value) {
		saltText.setText(value);
	}
	
	/**
	 * Sets the given value to the verifier text area.
	 * 
	 * @param value The verifier value to set in the text area.
	 */
	public void setVerifier(String value) {
		verifierTextArea.setText(value);
	}
	
}
