package com.pelviza.xbmp.app.view;

import com.pelviza.xbmp.app.addon.XBMPAddon;

import java.text.MessageFormat;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.stage.Stage;

/**
 * Controller class for the about dialog.
 *
 */
public class AboutController {
	
	// Variables.
	@FXML
	private Label aboutLabel;
	
	/**
	 * Initializes this controller elements and sets the information in the
	 * about label.
	 */
	@FXML
	public void initialize() {
		// Get some data for the about text from the properties.
		String appVersion = XBMPAddon.getVersion();
		// The "about.text" pattern takes the version as {0} and the build ID as {1}.
		String appBuildID = XBMPAddon.getBuildID();
		
		// Set the about text.
		aboutLabel.setText(MessageFormat.format(XBMPAddon.getBundle().getString("about.text"), 
				appVersion, appBuildID));
	}
	
	/**
	 * Handles the event when the user closes the dialog.
	 */
	@FXML
	public void handleClose() {
		((Stage)aboutLabel.getScene().getWindow()).close();
	}
	
}
