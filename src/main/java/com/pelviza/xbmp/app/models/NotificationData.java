package com.pelviza.xbmp.app.models;

import java.util.List;

import javafx.scene.image.Image;

import org.controlsfx.control.action.Action;

/**
 * This class represents the notification data. It contains text to notify, a 
 * warning message or an error message to user.
 */
public class NotificationData {

	// Attributes.
	private final String text;
	/**
	 * The constructor does no checks. Text, image and actions may each be null, and the getters
	 * return them unchanged.
	 */
	private final Image image;
	/**
	 * This is the caller's list, not a copy. Later changes to that list show through getActions.
	 */
	private final List<Action> actions;
	/**
	 * autoHide and closeVisible are independent flags. The constructor takes autoHide before
	 * closeVisible, and actions last.
	 */
	private final boolean autoHide;
	private final boolean closeVisible;

	/**
	 * Class constructor. Instantiates a new {@code NotificationData} object 
	 * with the given parameters.
	 * 
	 * @param text the text to show in the notification panel or popup.
	 * @param image the image to show appended to the text.
	 * @param autoHide whether the notification panel should autohide.
	 * @param closeVisible whether the notification panel should have the 
	 * 					   close button available.
	 * @param actions the actions associated with the notification.
	 */
	public NotificationData(String text, Image image, 
							boolean autoHide, boolean closeVisible, 
							List<Action> actions) {
		// The parameter order differs from the field order, so positional callers must follow the
		// constructor signature.
		this.text = text;
		this.image = image;
		this.autoHide = autoHide;
		this.closeVisible = closeVisible;
		this.actions = actions;
	}

	/**
	 * Returns whether the notification panel should autohide.
	 * 
	 * @return {@code true} if the notification panel should autohide, 
	 *		   {@code false} otherwise.
	 */
	public boolean isAutoHidden() {
		return autoHide;
	}

	/**
	 * Returns whether the notification panel should have the close button 
	 * available.
	 * 
	 * @return {@code true} if the notification panel should have the close 
	 * 		   button available, {@code false} otherwise.
	 */
	public boolean isCloseVisible() {
		return closeVisible;
	}

	/**
	 * Returns the text to show in the notification panel or popup.
	 * 
	 * @return The text to show in the notification panel or popup.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Returns the image to show appended to the text.
	 * 
	 * @return The image to show appended to the text.
	 */
	public Image getImage() {
		return image;
	}

	/**
	 * Returns the actions associated with the notification.
	 * 
	 * @return The actions associated with the notification.
	 */
	public List<Action> getActions() {
		return actions;
	}
}
