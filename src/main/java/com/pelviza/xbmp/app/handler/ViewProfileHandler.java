package com.pelviza.xbmp.app.handler;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.utils.ImagesBundle;
import com.pelviza.xbmp.app.view.ProfileViewerController;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;

public class ViewProfileHandler {

	// Constants.
	private static final String FXML_PROFILE_VIEWER = "/com/pelviza/xbmp/app/view/ProfileViewer.fxml";

	@Execute
	public void execute(MWindow window) {

		WWindow wApplicationWindow = (WWindow)window.getWidget();
		if (wApplicationWindow == null)
			return;

		final Stage applicationStage = (Stage)wApplicationWindow.getWidget();
		if (applicationStage == null)
			return;

		// The FXML is loaded inside a Service task so the progress dialog stays responsive while
		// the layout is built.
		Service<Void> firmwareDetailsDialogService = new Service<Void>(){
			@Override
			protected Task<Void> createTask() {
				return createDetailsDialogTask(applicationStage);
			}
		};

		// Display progress dialog while generating layout.
		XBMPAddon.createProgressDialog(
				firmwareDetailsDialogService,
				applicationStage,
				XBMPAddon.getBundle().getString("task.loading_firmware"),
				XBMPAddon.getBundle().getString("task.loading_firmware"));

		firmwareDetailsDialogService.start();
	}

	@CanExecute
	public boolean canExecute() {
		// Only a session is required; unlike saving a report, the viewer may open while a process
		// is running.
		return XBMPAddon.getSession() != null;
	}

	/**
	 * Returns the task to be executed to launch the profile details dialog.
	 *
	 * @param applicationStage - The main application stage or {@code null} if
	 *                           there is no one.
	 *
	 * @return The profile details dialog task.
	 */
	private Task<Void> createDetailsDialogTask(final Stage applicationStage) {

		return new Task<Void>() {
			@Override
			protected Void call() {

				// call() runs off the JavaFX thread, so everything that touches windows here (the
				// error dialog, showing the viewer) is posted with Platform.runLater.
				updateMessage(XBMPAddon.getBundle().getString("task.generating_layout_components"));
				AppLogger.logDebug("Generate profile details dialog layout.", this.getClass());

				// Load the FXML view.
				FXMLLoader loader = new FXMLLoader(this.getClass().getResource(FXML_PROFILE_VIEWER));
				loader.setResources(XBMPAddon.getBundle());
				final BorderPane profileDetailsPane;
				try {
					profileDetailsPane = loader.load();
				} catch (Exception e) {
					AppLogger.logError(e.getMessage(), e, this.getClass());
					Platform.runLater(
							new Runnable() {
								@Override
								public void run() {
									XBMPAddon.openError(
											XBMPAddon.getBundle().getString("error.rendering_layout"),
											e.getMessage());
								}
							});
					// Returning null ends the task without opening the viewer; the error dialog is
					// the only feedback.
					return null;
				}

				updateMessage(XBMPAddon.getBundle().getString("general.done"));
				updateProgress(100, 100);
				try {
					// A 50 ms pause after reporting 100 % lets the progress dialog show the
					// finished state before the viewer appears.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// Do nothing.
				}

				Platform.runLater(
						new Runnable() {
							@Override
							public void run() {
								// profileDetailsPane is assigned only when loading succeeded,
								// since the failure path returned above.
								Stage stage = createProfileDetailsDialog(profileDetailsPane, applicationStage);
								if (stage == null)
									return;
								stage.show();
							}
						});

				return null;
			}
		};
	}

	/**
	 * Creates the Profile details dialog.
	 *
	 * @param parent - Parent of the dialog to create.
	 * @param applicationStage - The main application stage or {@code null} if
	 *                           there is no one.
	 *
	 * @return The profile details dialog, or {@code null} if the parent is {@code null}.
	 */
	private Stage createProfileDetailsDialog(Parent parent, Stage applicationStage) {

		if (parent == null)
			return null;

		// Create dialog scene.
		Scene scene = new Scene(parent);

		// Initialize the dialog stage.
		Stage dialog = new Stage();
		dialog.setTitle(XBMPAddon.getBundle().getString("profile.viewer"));
		dialog.getIcons().add(ImagesBundle.getImage(ImagesBundle.XBMP_ICON));
		// Window-modal with the application stage as owner, so only the main window is blocked
		// while the viewer is open.
		dialog.initModality(Modality.WINDOW_MODAL);
		dialog.initOwner(applicationStage);
		dialog.setScene(scene);
		dialog.setMinHeight(ProfileViewerController.MIN_HEIGHT);
		dialog.setMinWidth(ProfileViewerController.MIN_WIDTH);
		dialog.setHeight(ProfileViewerController.PREF_HEIGHT);
		dialog.setWidth(ProfileViewerController.PREF_WIDTH);

		AppLogger.logInfo("Shown Profile details dialog.", this.getClass());

		return dialog;
	}
}
