/*
 * Stand-in for the maker's profile library (com.pelviza.xctung): reads a firmware definition file. The
 * format is this stand-in's own, described in the README:
 *   <firmware family version hardware function bootloader protocol modem modemRegex>
 *     <category name [visible]> <setting at name default [description] [visible]/>
 *       <button name function [at] [description]/> <category .../> </category>
 *   </firmware>
 * A <firmwares> root may hold several firmwares.
 */
package com.pelviza.xctung.firmware.tools;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.XBeeCategory;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingButton;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Firmware definition parser.
 */
public class XMLFirmwareParser {

	private XMLFirmwareParser() {
	}

	/**
	 * Parses the firmware definitions of the given file.
	 *
	 * @param file The definition file.
	 * @param readSettings Whether the categories and settings are read too.
	 * @return The firmwares of the file.
	 * @throws ParsingException If the file can't be read.
	 */
	public static ArrayList<XBeeFirmware> parseFile(File file, boolean readSettings) throws ParsingException {
		Element root = readXML(file);
		ArrayList<XBeeFirmware> firmwares = new ArrayList<>();
		if (root.getTagName().equals("firmware")) //$NON-NLS-1$
			firmwares.add(parseFirmware(root, readSettings));
		for (Element element : children(root, "firmware")) //$NON-NLS-1$
			firmwares.add(parseFirmware(element, readSettings));
		return firmwares;
	}

	/**
	 * Reads the root element of an XML file.
	 *
	 * @param file The file.
	 * @return Its root element.
	 * @throws ParsingException If the file is missing or not XML.
	 */
	static Element readXML(File file) throws ParsingException {
		if (!file.isFile())
			throw new ParsingException("File not found: " + file.getName()); //$NON-NLS-1$
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		} catch (Exception e) {
			throw new ParsingException("Invalid file " + file.getName() + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Returns the child elements with the given tag.
	 *
	 * @param parent The parent element.
	 * @param tag The tag.
	 * @return The children.
	 */
	static ArrayList<Element> children(Element parent, String tag) {
		ArrayList<Element> elements = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && ((Element) node).getTagName().equals(tag))
				elements.add((Element) node);
		}
		return elements;
	}

	/**
	 * Returns an attribute, {@code null} when it is missing.
	 */
	static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	private static XBeeFirmware parseFirmware(Element element, boolean readSettings) throws ParsingException {
		String version = attribute(element, "version"); //$NON-NLS-1$
		String hardware = attribute(element, "hardware"); //$NON-NLS-1$
		if (version == null || hardware == null)
			throw new ParsingException("The firmware definition has no version or hardware version."); //$NON-NLS-1$
		String protocol = attribute(element, "protocol"); //$NON-NLS-1$
		XBeeFirmware firmware = new XBeeFirmware(attribute(element, "family"), attribute(element, "function"), //$NON-NLS-1$ //$NON-NLS-2$
				version, hardware, attribute(element, "bootloader"), attribute(element, "modem"), //$NON-NLS-1$ //$NON-NLS-2$
				Boolean.parseBoolean(attribute(element, "modemRegex")), //$NON-NLS-1$
				protocol == null ? XBeeProtocol.UNKNOWN : XBeeProtocol.valueOf(protocol));
		if (readSettings) {
			for (Element category : children(element, "category")) //$NON-NLS-1$
				firmware.getCategories().add(parseCategory(category, firmware));
		}
		return firmware;
	}

	private static XBeeCategory parseCategory(Element element, XBeeFirmware firmware) {
		XBeeCategory category = new XBeeCategory(attribute(element, "name"), //$NON-NLS-1$
				!"false".equals(attribute(element, "visible"))); //$NON-NLS-1$ //$NON-NLS-2$
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element))
				continue;
			Element child = (Element) node;
			switch (child.getTagName()) {
			case "category": //$NON-NLS-1$
				category.getCategories().add(parseCategory(child, firmware));
				break;
			case "setting": //$NON-NLS-1$
				XBeeSettingNoControl setting = new XBeeSettingNoControl(attribute(child, "name"), //$NON-NLS-1$
						attribute(child, "at"), attribute(child, "description"), attribute(child, "default"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						attribute(child, "default"), firmware); //$NON-NLS-1$
				setting.setVisible(!"false".equals(attribute(child, "visible"))); //$NON-NLS-1$ //$NON-NLS-2$
				category.getSettings().add(setting);
				break;
			case "button": //$NON-NLS-1$
				category.getSettings().add(new XBeeSettingButton(attribute(child, "name"), attribute(child, "at"), //$NON-NLS-1$ //$NON-NLS-2$
						attribute(child, "description"), Integer.parseInt(attribute(child, "function")), firmware)); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			default:
				break;
			}
		}
		return category;
	}
}
