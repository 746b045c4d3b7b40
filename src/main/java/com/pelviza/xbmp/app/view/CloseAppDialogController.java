package com.pelviza.xbmp.app.view;

import com.pelviza.xbmp.app.models.CloseAppResult;

import javafx.fxml.FXML;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

/**
 * Controller for the close application dialog.
 *
 */
public class CloseAppDialogController {
	
	// Attributes.
	@FXML
	private AnchorPane dialogPane;
	
	private CloseAppResult dialogResult;

	/**
	 * Creates a new instance of {@code CloseAppDialogController} class.
	 */
	public CloseAppDialogController() {
		// CANCEL by default, so a dialog closed without any button reports cancel.
		dialogResult = CloseAppResult.CANCEL;
	}

	/**
	 * Called when the "Save" button has been pressed.
	 */
	@FXML
	private void handleSavePressed() {
		dialogResult = CloseAppResult.SAVE;
		closeDialog();
	}

	/**
	 * Called when the "Exit without Saving" button has been pressed.
	 */
	@FXML
	private void handleExitPressed() {
		dialogResult = CloseAppResult.EXIT;
		closeDialog();
	}

	/**
	 * Called when the "Cancel" button has been pressed.
	 */
	@FXML
	private void handleCancelPressed() {
		dialogResult = CloseAppResult.CANCEL;
		closeDialog();
	}

	/**
	 * Closes the dialog.
	 */
	private void closeDialog() {
		// Reached through all three buttons, after dialogResult has been set. Callers should read
		// the result only once the dialog has closed.
		Stage dialog = (Stage)dialogPane.getScene().getWindow();
		dialog.close();
	}

	/**
	 * Returns the result of the close application dialog.
	 * 
	 * @return The result of the close application dialog.
	 */
	public CloseAppResult getDialogResult() {
		return dialogResult;
	}

}
