/*
 * Stand-in for the maker's update library (com.pelviza.efx.update): the update process, run as a JavaFX
 * service, that calls back the application's manager at each step. The update site is the folder named
 * by the system property xbmp.update.site; it holds update.properties (version=<version>) and the files to
 * copy into the install location. Without a site, or with no newer version, there is no update.
 */
package com.pelviza.efx.update;

import com.pelviza.efx.uicomponents.utils.VersionUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.stage.Stage;

import org.eclipse.e4.ui.workbench.IWorkbench;

/**
 * The base of the application's update manager.
 */
public abstract class AbstractUpdateManager {

	public static final String SITE_PROPERTY = "xbmp.update.site"; //$NON-NLS-1$
	private static final String SITE_DESCRIPTOR = "update.properties"; //$NON-NLS-1$
	private static final String TITLE = "Application Update"; //$NON-NLS-1$

	private static Service<Void> service;
	private static Stage stage;
	private static IWorkbench workbench;
	private static String currentVersion;
	private static File installFolder;

	/**
	 * Sets what the update process works on.
	 *
	 * @param mainStage The main window.
	 * @param mainWorkbench The workbench to restart.
	 * @param version The running version.
	 * @param folder The install location.
	 */
	public static void configure(Stage mainStage, IWorkbench mainWorkbench, String version, File folder) {
		stage = mainStage;
		workbench = mainWorkbench;
		currentVersion = version;
		installFolder = folder;
	}

	/**
	 * Returns the service running the update process.
	 *
	 * @return The service.
	 */
	public static Service<Void> getService() {
		return service;
	}

	/**
	 * Returns the main window.
	 *
	 * @return The main stage.
	 */
	public static Stage getStage() {
		return stage;
	}

	/**
	 * Starts the update process in the background, on the JavaFX thread.
	 *
	 * @param silent Whether it was started without the user asking.
	 */
	public void start(boolean silent) {
		service = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				return new Task<Void>() {
					@Override
					protected Void call() {
						update(this::updateProgress);
						return null;
					}
				};
			}
		};
		service.start();
	}

	/**
	 * Progress of the service's task.
	 */
	interface TaskProgress {
		void update(long done, long total);
	}

	/**
	 * Checks the update site and takes the update the user accepts.
	 */
	void update(TaskProgress progress) {
		try {
			checkUpdatesStarted();
			String site = System.getProperty(SITE_PROPERTY);
			String version = site == null ? null : readVersion(new File(site));
			boolean available = version != null && VersionUtils.compareVersions(version, currentVersion) == 1;
			updatesAvailable(available, version);
			if (!available || !shouldUpdate(TITLE, "XBMP " + version + " is available. Do you want to install it?")) { //$NON-NLS-1$ //$NON-NLS-2$
				updateFinished();
				return;
			}
			updateStarted();
			Path from = new File(site).toPath();
			List<Path> files;
			try (Stream<Path> walk = Files.walk(from)) {
				files = walk.filter(Files::isRegularFile).filter(p -> !p.getFileName().toString().equals(SITE_DESCRIPTOR))
						.collect(Collectors.toList());
			}
			for (int i = 0; i < files.size(); i++) {
				Path target = installFolder.toPath().resolve(from.relativize(files.get(i)).toString());
				Files.createDirectories(target.getParent());
				Files.copy(files.get(i), target, StandardCopyOption.REPLACE_EXISTING);
				progress.update(i + 1, files.size());
				updateProgress((i + 1) * 100 / files.size());
			}
			updateFinished();
			if (shouldRestart(TITLE, "XBMP " + version + " was installed. Do you want to restart now?")) //$NON-NLS-1$ //$NON-NLS-2$
				Platform.runLater(workbench::restart);
		} catch (IOException | RuntimeException e) {
			updateError(TITLE, "The update failed: " + e.getMessage()); //$NON-NLS-1$
			updateFinished();
		}
	}

	private static String readVersion(File site) throws IOException {
		File descriptor = new File(site, SITE_DESCRIPTOR);
		if (!descriptor.isFile())
			return null;
		Properties properties = new Properties();
		try (Reader reader = new FileReader(descriptor)) {
			properties.load(reader);
		}
		return properties.getProperty("version"); //$NON-NLS-1$
	}

	public abstract void checkUpdatesStarted();

	public abstract void updatesAvailable(boolean updatePatches, String version);

	public abstract boolean shouldUpdate(String type, String message);

	public abstract void updateStarted();

	public abstract void updateProgress(int progress);

	public abstract boolean shouldRestart(String type, String message);

	public abstract void updateFinished();

	public abstract void updateError(String type, String message);
}
