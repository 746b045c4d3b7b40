/*
 * Stand-in for the maker's profile library (com.pelviza.xctung): file helpers the application calls.
 */
package com.pelviza.xctung.firmware.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers.
 */
public class FileUtils {

	private static final String[] UNITS = { "bytes", "KB", "MB", "GB" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private FileUtils() {
	}

	/**
	 * Deletes the given file or folder with all its content.
	 *
	 * @param file The file or folder.
	 * @return Whether it is gone.
	 */
	public static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				delete(child);
		}
		return !file.exists() || file.delete();
	}

	/**
	 * Lists the files under the given folder, sub-folders included.
	 *
	 * @param folder The folder.
	 * @param filter The filter the files must pass, {@code null} for all.
	 * @return The files.
	 */
	public static ArrayList<File> listFiles(File folder, FileFilter filter) {
		ArrayList<File> files = new ArrayList<>();
		File[] children = folder.listFiles();
		if (children == null)
			return files;
		for (File child : children) {
			if (child.isDirectory())
				files.addAll(listFiles(child, filter));
			else if (filter == null || filter.accept(child))
				files.add(child);
		}
		return files;
	}

	/**
	 * Returns the total size of the given files as text, for example "1.5 KB".
	 *
	 * @param files The files.
	 * @return The size text.
	 */
	public static String getFilesSizeString(List<File> files) {
		long size = 0;
		for (File file : files)
			size += file.length();
		return getSizeString(size);
	}

	/**
	 * Returns the size of the given file as text, or of all the files of a folder.
	 *
	 * @param file The file or folder.
	 * @return The size text.
	 */
	public static String getFileSizeString(File file) {
		if (file.isDirectory())
			return getFilesSizeString(listFiles(file, null));
		return getSizeString(file.length());
	}

	private static String getSizeString(long size) {
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return unit == 0 ? size + " " + UNITS[0] : String.format("%.1f %s", value, UNITS[unit]); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
