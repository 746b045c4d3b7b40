/*
 * Stand-in for the maker's UI components library (com.pelviza.efx.uicomponents): the common part of the
 * dialogs that show a page, a JavaFX WebView with a Close button.
 */
package com.pelviza.efx.uicomponents.dialogs;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * A dialog showing a web page.
 */
abstract class WebDialog {

	private final String url;
	private final String title;

	WebDialog(String url, String title) {
		this.url = url;
		this.title = title;
	}

	/**
	 * Shows the dialog over the given window.
	 *
	 * @param owner The owner window, may be {@code null}.
	 */
	public void show(Stage owner) {
		WebView view = new WebView();
		if (url != null)
			view.getEngine().load(url);
		Stage stage = new Stage();
		Button close = new Button("Close"); //$NON-NLS-1$
		close.setCancelButton(true);
		close.setOnAction(e -> stage.close());
		HBox buttons = new HBox(close);
		buttons.setAlignment(Pos.CENTER_RIGHT);
		buttons.setPadding(new Insets(8));
		stage.initOwner(owner);
		stage.initModality(Modality.WINDOW_MODAL);
		stage.setTitle(title);
		stage.setScene(new Scene(new BorderPane(view, null, null, buttons, null), 700, 500));
		stage.show();
	}
}
