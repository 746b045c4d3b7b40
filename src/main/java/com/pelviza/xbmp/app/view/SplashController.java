package com.pelviza.xbmp.app.view;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.util.Duration;

/**
 * This class is in charge of controlling the Splash screen.
 */
public class SplashController implements Initializable {

	// Constants.
	private static final String STATUS_NONE = "";

	// Variables.
	@FXML
	private ProgressBar progressBar;
	@FXML
	private Label statusLabel;

	private double percentDouble;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		progressBar.setProgress(0.0);
		statusLabel.setText(STATUS_NONE);
	}

	/**
	 * Sets the new progress to the progress bar.
	 * 
	 * @param percent The percent of the progress bar.
	 */
	public void setProgress(final int percent) {
		// Converts a 0–100 percent to the 0.0–1.0 range of the progress bar, so 45 becomes 0.45.
		// Zero and negative values are not divided. A negative progress makes a JavaFX ProgressBar
		// indeterminate.
		percentDouble = percent;
		if (percent > 0)
			percentDouble /= 100;
		// Run on the JavaFX application thread, so this method can be called from any thread.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// Update progress bar with a smooth animation transition.
				final Timeline timeline = new Timeline();
				// Animation duration in milliseconds.
				Duration duration = new Duration(200);
				KeyValue keyValue = new KeyValue(progressBar.progressProperty(), percentDouble);
				KeyFrame frame = new KeyFrame(duration, keyValue);
				timeline.getKeyFrames().add(frame);
				// Play the timeline.
				timeline.play();
			}
		});

	}

	/**
	 * Sets the new status text of the progress bar.
	 * 
	 * @param statusText The status text to display.
	 */
	public void setStatusText(final String statusText) {
		// Label updates must happen on the JavaFX application thread, so callers on other threads
		// are supported.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				statusLabel.setText(statusText);
			}
		});
	}
}
