/*
 * Connects the update framework's callbacks to the app's UI. Each stage of a check or an install
 * becomes a show, progress or hide event on the Eclipse event broker. Yes/no decisions are asked
 * in one of two ways, chosen by whether the static progress dialog is showing: a modal question
 * when it is, or a notification with Yes and No actions when it is not. Both ways block the
 * calling thread on a shared lock until the JavaFX thread stores the answer, so these callbacks
 * must run off the JavaFX thread.
 */
package com.pelviza.xbmp.app.update;

import com.pelviza.efx.update.AbstractUpdateManager;
import com.pelviza.xbmp.app.EventConstants;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.models.NotificationData;
import com.pelviza.xbmp.app.utils.ImagesBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.ProgressDialog;
import org.eclipse.e4.core.services.events.IEventBroker;

public class UpdateManager extends AbstractUpdateManager {
	
	/**
	 * Static, so one dialog is shared by every instance and by openProgressDialog. Whether it is
	 * non-null and showing selects the modal question and the no-updates notice instead of a
	 * notification.
	 */
	private static ProgressDialog progressDialog;
	/**
	 * Written on the JavaFX thread by the question or by an action handler. Read by the waiting
	 * thread after it wakes.
	 */
	private boolean result = false;
	private Object lock = new Object();
	/**
	 * Prefix for progress text. It is set by checkUpdatesStarted and updateStarted, so
	 * updateProgress repeats whichever of the two ran last.
	 */
	private String statusMessage;
	private IEventBroker eventBroker = XBMPAddon.getEclipseContext().get(IEventBroker.class);
		
	/* (non-Javadoc)
	 * @see com.pelviza.efx.update.AbstractUpdateManager#start(boolean)
	 */
	@Override
	public void start(boolean silent) {
		// Only a non-silent start opens the progress dialog; the show event is sent either way.
		super.start(silent);
		
		if (!silent)
			openProgressDialog();
		
		eventBroker.send(EventConstants.TOPIC_APP_UPDATE_SHOW, null);
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.efx.update.AbstractUpdateManager#checkUpdatesStarted()
	 */
	@Override
	public void checkUpdatesStarted() {
		statusMessage = XBMPAddon.getBundle().getString("update.checking_updates");
		Map<String, String> map = new HashMap<>();
		map.put(EventConstants.TOPIC_PROPERTY_MSG, statusMessage);
		eventBroker.send(EventConstants.TOPIC_APP_UPDATE_PROGRESS, map);
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.efx.update.AbstractUpdateManager#updatesAvailable(boolean, java.lang.String)
	 */
	@Override
	public void updatesAvailable(boolean updatePatches, String version) {
		// Only the case with no patches is handled here. The user is told nothing was found only
		// if the dialog is up; otherwise nothing is reported.
		if (!updatePatches) {
			// Wait a bit before checking the progress dialog.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) { }
			
			Platform.runLater(() -> {
				if (progressDialog != null && progressDialog.isShowing())
					XBMPAddon.openInformation(XBMPAddon.getBundle().getString("update.no_updates_title"),
							XBMPAddon.getBundle().getString("update.no_updates_message"));
			});
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.efx.update.AbstractUpdateManager#shouldUpdate(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean shouldUpdate(String type, String message) {
		// The progress view is hidden before asking. The call then blocks until an answer is
		// chosen.
		eventBroker.send(EventConstants.TOPIC_APP_UPDATE_HIDE, null);

		if (progressDialog != null && progressDialog.isShowing())
			result = openQuestion(type, message);
		else
			result = openNotification(message);
		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.efx.update.AbstractUpdateManager#updateStarted()
	 */
	@Override
	public void updateStarted() {
		statusMessage = XBMPAddon.getBundle().getString("update.downloading_installing");
		Map<String, String> map = new HashMap<>();
		map.put(EventConstants.TOPIC_PROPERTY_MSG, statusMessage);
		eventBroker.send(EventConstants.TOPIC_APP_UPDATE_PROGRESS, map);
		eventBroker.send(EventConstants.TOPIC_APP_UPDATE_SHOW, null);
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.efx.update.AbstractUpdateManager#updateProgress(int)
	 */
	@Override
	public void updateProgress(int progress) {
		Map<String, String> map = new HashMap<>();
		// For example, progress 42 after updateStarted gives the downloading text followed by "
		// 42%"; %% is a literal percent sign.
		map.put(EventConstants.TOPIC_PROPERTY_MSG, String.format("%s %d%%", statusMessage, progress));
		eventBroker.send(EventConstants.TOPIC_APP_UPDATE_PROGRESS, map);
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.efx.update.AbstractUpdateManager#shouldRestart(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean shouldRestart(String type, String message) {
		eventBroker.send(EventConstants.TOPIC_APP_UPDATE_HIDE, null);

		if (progressDialog != null && progressDialog.isShowing())
			result = openQuestion(type, message);
		else
			result = openNotification(message);
		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.efx.update.AbstractUpdateManager#updateFinished()
	 */
	@Override
	public void updateFinished() {
		eventBroker.send(EventConstants.TOPIC_APP_UPDATE_HIDE, null);
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.efx.update.AbstractUpdateManager#updateError(java.lang.String, java.lang.String)
	 */
	@Override
	public void updateError(String type, String message) {
		Platform.runLater(() -> {
			XBMPAddon.openError(type, message);
		});
	}
	
	/**
	 * Runs on the JavaFX thread. The first call creates the dialog and gives its single Close
	 * button a new label. A later call shows the dialog again with showAndWait if it is hidden,
	 * and does nothing while it is showing.
	 */
	public static void openProgressDialog() {
		Platform.runLater(() -> {
			if (progressDialog == null) {
				progressDialog = XBMPAddon.createProgressDialog(getService(), getStage(),
						XBMPAddon.getBundle().getString("update.update_dialog_title"),
						XBMPAddon.getBundle().getString("update.update_dialog_message"));
				progressDialog.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
				Button closeButton = (Button)progressDialog.getDialogPane().lookupButton(ButtonType.CLOSE);
				closeButton.setText(XBMPAddon.getBundle().getString("general.run_background"));
			} else if (!progressDialog.isShowing())
				progressDialog.showAndWait();
		});
	}
	
	private boolean openQuestion(String type, String message) {
		// Reset so that an answer left from an earlier question is not returned if the wait ends
		// by interrupt.
		result = false;
		// The lock is taken before the question is posted, so its notify cannot come before the
		// wait.
		synchronized (lock) {
			Platform.runLater(() -> {
				result = XBMPAddon.openQuestion(type, message);
				synchronized (lock) {
					lock.notify();
				}
			});
			try {
				// wait releases the lock, which lets the JavaFX task take it and notify. An
				// interrupt ends the wait early and returns whatever result holds at that moment.
				lock.wait();
			} catch (InterruptedException e) { }
		}
		return result;
	}
	
	/**
	 * Shows a notification with Yes and No actions and parks the caller until one is pressed. Each
	 * handler sets result, wakes the caller, then asks for the notification to be hidden.
	 */
	private boolean openNotification(String message) {
		result = false;
		List<Action> actions = new ArrayList<>();
		
		Action yesAction = new Action(XBMPAddon.getBundle().getString("general.yes"), new Consumer<ActionEvent>() {
			@Override
			public void accept(ActionEvent event) {
				result = true;
				synchronized (lock) {
					lock.notify();
				}
				eventBroker.send(EventConstants.TOPIC_HIDE_NOTIFICATION, null);
			}
		});
		Action noAction = new Action(XBMPAddon.getBundle().getString("general.no"), new Consumer<ActionEvent>() {
			@Override
			public void accept(ActionEvent event) {
				result = false;
				synchronized (lock) {
					lock.notify();
				}
				eventBroker.send(EventConstants.TOPIC_HIDE_NOTIFICATION, null);
			}
		});
		
		actions.add(yesAction);
		actions.add(noAction);
		Map<String, NotificationData> map = new HashMap<>();
		map.put(EventConstants.TOPIC_PROPERTY_NOTIFICATION_DATA,
				new NotificationData(message, ImagesBundle.getImage(ImagesBundle.APP_UPDATE), false, false, actions));
		eventBroker.send(EventConstants.TOPIC_SHOW_NOTIFICATION, map);
		
		synchronized (lock) {
			try {
				lock.wait();
			} catch (InterruptedException e) { }
		}
		
		return result;
	}
}
