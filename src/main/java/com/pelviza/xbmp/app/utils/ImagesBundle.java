/*
 * Holds resource paths for the application's images and hands out Image objects loaded from them.
 * Each path joins the graphics root, a size or kind folder and a file name. Callers pass these
 * constants to getImage, which loads each distinct path once and returns that same Image on every
 * later request.
 */
package com.pelviza.xbmp.app.utils;

import com.pelviza.logger.AppLogger;

import java.util.HashMap;

import javafx.scene.image.Image;

/**
 * Loads images from resource paths and caches them so they can be shared
 * among Xbmp classes.
 *
 */
public class ImagesBundle {
	
	/**
	 * Relative, with no URL scheme, so Image resolves each path as a classpath resource. For
	 * example, FS_FOLDER becomes resources/graphics/obj16/folder.png.
	 */
	public final static String RESOURCES_FOLDER = "resources/graphics/";
	public final static String ETOOL16 = "etool16/";
	public final static String ETOOL36 = "etool36/";
	public final static String OBJ20 = "obj20/";
	public final static String OBJ24 = "obj24/";
	public final static String OBJ16 = "obj16/";
	public final static String IMAGES = "images/";
	
	public final static String LOCKED_IMAGE = RESOURCES_FOLDER + OBJ16 + "lock.png";
	public final static String UNLOCKED_IMAGE = RESOURCES_FOLDER + OBJ16 + "unlock.png";
	public final static String INFO_IMAGE = RESOURCES_FOLDER + OBJ16 + "info.png";
	public final static String INFO_HOVER_IMAGE = RESOURCES_FOLDER + OBJ16 + "info_hover.png";
	public final static String STATUS_WAIT = RESOURCES_FOLDER + OBJ16 + "status_wait.png";
	public final static String STATUS_PROGRESS = RESOURCES_FOLDER + OBJ16 + "status_in_progress.png";
	public final static String STATUS_SUCCESS = RESOURCES_FOLDER + OBJ16 + "status_ok.png";
	public final static String STATUS_ERROR = RESOURCES_FOLDER + OBJ16 + "status_error.png";
	public final static String STATUS_WARNING = RESOURCES_FOLDER + OBJ16 + "status_warning.png";
	public final static String BOARD_ATTACHED = RESOURCES_FOLDER + IMAGES + "board_attached.png";
	public final static String BOARD_DETACHED = RESOURCES_FOLDER + IMAGES + "board_detached.png";
	public final static String APP_UPDATE = RESOURCES_FOLDER + IMAGES + "app_update.png";
	public final static String MENU_PROFILE_CONTRIBUTION = ImagesBundle.RESOURCES_FOLDER + ImagesBundle.OBJ16 + "profile_16.png"; //$NON-NLS-1$
	public final static String PDF_LOGO = RESOURCES_FOLDER + IMAGES + "pdf_logo.png";
	
	/**
	 * Each toolbar icon has a hover twin in the same etool36 folder, differing only by the _hover
	 * suffix.
	 */
	public final static String TOOLBAR_START = RESOURCES_FOLDER + ETOOL36 + "start2.png";
	public final static String TOOLBAR_FINISH = RESOURCES_FOLDER + ETOOL36 + "finish.png";
	public final static String TOOLBAR_LOAD_PROFILE = RESOURCES_FOLDER + ETOOL36 + "profile.png";
	public final static String TOOLBAR_PREFERENCES = RESOURCES_FOLDER + ETOOL36 + "preferences.png";
	public final static String TOOLBAR_FEEDBACK = RESOURCES_FOLDER + ETOOL36 + "feedback.png";
	
	public final static String TOOLBAR_START_HOVER = RESOURCES_FOLDER + ETOOL36 + "start2_hover.png";
	public final static String TOOLBAR_FINISH_HOVER = RESOURCES_FOLDER + ETOOL36 + "finish_hover.png";
	public final static String TOOLBAR_LOAD_PROFILE_HOVER = RESOURCES_FOLDER + ETOOL36 + "profile_hover.png";
	public final static String TOOLBAR_PREFERENCES_HOVER = RESOURCES_FOLDER + ETOOL36 + "preferences_hover.png";
	public final static String TOOLBAR_FEEDBACK_HOVER = RESOURCES_FOLDER + ETOOL36 + "feedback_hover.png";
	
	public final static String SESSION_STATUS_FINISHED = RESOURCES_FOLDER + OBJ20 + "session_finished.png";
	public final static String SESSION_STATUS_RUNNING = RESOURCES_FOLDER + OBJ20 + "session_running.png";
	public final static String RECORD_CSV_STATUS_ON = RESOURCES_FOLDER + OBJ20 + "record_csv_on.png";
	public final static String RECORD_CSV_STATUS_OFF = RESOURCES_FOLDER + OBJ20 + "record_csv_off.png";
	public final static String RECORD_SQL_STATUS_ON = RESOURCES_FOLDER + OBJ20 + "record_sql_on.png";
	public final static String RECORD_SQL_STATUS_OFF = RESOURCES_FOLDER + OBJ20 + "record_sql_off.png";
	
	public final static String XBEE_CONNECTED = ImagesBundle.RESOURCES_FOLDER + ImagesBundle.IMAGES + "xbee_connected.png"; //$NON-NLS-1$
	public final static String XBEE_DISCONNECTED = ImagesBundle.RESOURCES_FOLDER + ImagesBundle.IMAGES + "xbee_disconnected.png"; //$NON-NLS-1$

	public final static String XBMP_ICON = RESOURCES_FOLDER + IMAGES + "icon.png";
	
	public final static String DB_CONNECTED = RESOURCES_FOLDER + IMAGES + "db_connected.png";
	public final static String DB_DISCONNECTED = RESOURCES_FOLDER + IMAGES + "db_disconnected.png";
	public final static String CSV_ERROR_WRITE = RESOURCES_FOLDER + IMAGES + "csv_error_write.png";
	
	public final static String FS_FOLDER = RESOURCES_FOLDER + OBJ16 + "folder.png";
	public final static String FS_FILE_PLAIN = RESOURCES_FOLDER + OBJ16 + "file_plain.png";
	
	/**
	 * Keyed by the exact path string. Entries are only added, never removed, so every image loaded
	 * stays in memory for the life of the class.
	 */
	private static HashMap<String, Image> imagesBundle = new HashMap<String, Image>(); 
	
	/**
	 * Returns null for a null id or for a path that cannot be loaded. Otherwise it returns the
	 * cached Image or loads one synchronously, since the constructor is called without background
	 * loading.
	 */
	public static Image getImage(String imageID) {
		if (imageID == null)
			return null;
		Image image = imagesBundle.get(imageID);
		if (image == null) {
			try {
				// An invalid path or a missing resource makes the constructor throw
				// IllegalArgumentException. The failure is logged and nothing is cached, so the
				// next request for the same id tries again.
				image = new Image(imageID);
				imagesBundle.put(imageID, image);
			} catch (IllegalArgumentException e) {
				AppLogger.logError(e.getMessage(), e, ImagesBundle.class);
				return null;
			}
		}
		return image;
	}
	
}
