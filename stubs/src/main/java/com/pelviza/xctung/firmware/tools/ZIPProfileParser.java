/*
 * Stand-in for the maker's profile library (com.pelviza.xctung): unzips an *.xpro profile and reads it.
 * The format is this stand-in's own, described in the README: a zip holding profile.xml and the firmware
 * definition under radio_fw/, with optional folders for the file system, the modem firmware and the
 * scripts:
 *   <profile firmware description flash reset> <setting at value/> <filesystem path/> <modem path/>
 *     <prescript command timeout path/> <postscript command timeout path/> </profile>
 */
package com.pelviza.xctung.firmware.tools;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.FlashFirmwareAction;
import com.pelviza.xctung.firmware.models.XBeeProfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Element;

/**
 * Profile parser.
 */
public class ZIPProfileParser {

	private static final String PROFILE_XML = "profile.xml"; //$NON-NLS-1$

	private ZIPProfileParser() {
	}

	/**
	 * Unzips the given profile into a folder and reads it.
	 *
	 * @param profilePath The *.xpro file.
	 * @param folder The folder to unzip it in.
	 * @return The profile.
	 * @throws ParsingException If the file is no valid profile.
	 */
	public static XBeeProfile parseProfile(String profilePath, File folder) throws ParsingException {
		unzip(new File(profilePath), folder);
		Element root = XMLFirmwareParser.readXML(new File(folder, PROFILE_XML));
		String firmware = XMLFirmwareParser.attribute(root, "firmware"); //$NON-NLS-1$
		FlashFirmwareAction flash = FlashFirmwareAction.get(root.getAttribute("flash")); //$NON-NLS-1$
		if (!root.getTagName().equals("profile") || firmware == null) //$NON-NLS-1$
			throw new ParsingException("The file is not an XBee profile: " + profilePath); //$NON-NLS-1$
		XBeeProfile profile = new ProfileBuilder(profilePath, folder, root.getAttribute("description"), firmware, //$NON-NLS-1$
				flash == null ? FlashFirmwareAction.ALWAYS : flash, Boolean.parseBoolean(root.getAttribute("reset"))) //$NON-NLS-1$
						.read(root);
		return profile;
	}

	private static void unzip(File zip, File folder) throws ParsingException {
		try (ZipFile zipFile = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (InputStream in = zipFile.getInputStream(entry)) {
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException e) {
			throw new ParsingException("Could not read the profile " + zip.getName() + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Fills a profile from its XML.
	 */
	private static class ProfileBuilder extends XBeeProfile {

		private final File folder;

		ProfileBuilder(String profilePath, File folder, String description, String firmware, FlashFirmwareAction flash,
				boolean reset) {
			super(profilePath, folder, description, firmware, flash, reset);
			this.folder = folder;
		}

		XBeeProfile read(Element root) {
			for (Element setting : XMLFirmwareParser.children(root, "setting")) //$NON-NLS-1$
				getSettings().put(setting.getAttribute("at"), setting.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
			setAttachments(path(root, "filesystem"), path(root, "modem"), script(root, "prescript"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					script(root, "postscript")); //$NON-NLS-1$
			return this;
		}

		private String path(Element root, String tag) {
			for (Element element : XMLFirmwareParser.children(root, tag))
				return new File(folder, element.getAttribute("path")).getAbsolutePath(); //$NON-NLS-1$
			return null;
		}

		private String[] script(Element root, String tag) {
			for (Element element : XMLFirmwareParser.children(root, tag)) {
				String path = element.hasAttribute("path") ? path(root, tag) : null; //$NON-NLS-1$
				return new String[] { element.getAttribute("command"), XMLFirmwareParser.attribute(element, "timeout"), path }; //$NON-NLS-1$ //$NON-NLS-2$
			}
			return null;
		}
	}
}
