/*
 * Stand-in for the maker's UI components library (com.pelviza.efx.uicomponents): a text whose part
 * between <a> and </a> is a link.
 */
package com.pelviza.efx.uicomponents.models;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Hyperlink;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Text with a link.
 */
public class HyperlinkText extends TextFlow {

	private final Hyperlink link = new Hyperlink();

	public HyperlinkText(String text) {
		int start = text.indexOf("<a>"); //$NON-NLS-1$
		int end = text.indexOf("</a>"); //$NON-NLS-1$
		if (start < 0 || end < start) {
			getChildren().add(new Text(text));
			return;
		}
		link.setText(text.substring(start + 3, end));
		getChildren().addAll(new Text(text.substring(0, start)), link, new Text(text.substring(end + 4)));
	}

	/**
	 * Sets what a click on the link does.
	 *
	 * @param handler The handler.
	 */
	public void setOnLinkClicked(EventHandler<ActionEvent> handler) {
		link.setOnAction(handler);
	}
}
