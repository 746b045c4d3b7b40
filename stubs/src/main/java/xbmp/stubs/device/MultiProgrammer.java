/*
 * Stand-in for the Multi Programmer boards and the XBee modules in their slots: a device simulated by the
 * files of a folder, which a person or a test edits while XBMP runs. The folder is the system property
 * xbmp.device.dir (default <java.io.tmpdir>/xbmp-device); a new folder starts with one board, FTMP01.
 *   <folder>/FT...             a board; its two FT4232 chips are <board>0 and <board>1, each with the
 *                              ports A, B, C (slots 1-3 on chip 0, slots 4-6 on chip 1) and D (LEDs)
 *   <board>/slot<N>.properties a module inserted in slot N: address, hardware (hex), firmware (hex),
 *                              fail (programming attempts to fail); programming writes back firmware,
 *                              setting.<AT>, filesystem, modem and shutdown
 *   <board>/leds<chip>         written: the LED byte of the chip's LEDs port, as eight bits
 */
package xbmp.stubs.device;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The simulated boards and modules.
 */
public final class MultiProgrammer {

	public static final String FOLDER_PROPERTY = "xbmp.device.dir"; //$NON-NLS-1$
	public static final String DESCRIPTION = "XBee Multi Programmer"; //$NON-NLS-1$
	private static final String DEFAULT_BOARD = "FTMP01"; //$NON-NLS-1$
	private static final String CHIPS = "01"; //$NON-NLS-1$
	private static final String PORTS = "ABCD"; //$NON-NLS-1$

	private MultiProgrammer() {
	}

	/**
	 * Returns the device folder, created with one board when missing.
	 *
	 * @return The folder.
	 */
	public static synchronized File folder() {
		File folder = new File(System.getProperty(FOLDER_PROPERTY,
				new File(System.getProperty("java.io.tmpdir"), "xbmp-device").getPath())); //$NON-NLS-1$ //$NON-NLS-2$
		if (!folder.exists())
			new File(folder, DEFAULT_BOARD).mkdirs();
		return folder;
	}

	/**
	 * Returns the names of the ports of the attached boards.
	 *
	 * @return The port names.
	 */
	public static List<String> portNames() {
		List<String> ports = new ArrayList<>();
		File[] boards = folder().listFiles(f -> f.isDirectory() && f.getName().startsWith("FT")); //$NON-NLS-1$
		if (boards == null)
			return ports;
		Arrays.sort(boards);
		for (File board : boards) {
			for (char chip : CHIPS.toCharArray()) {
				for (char port : PORTS.toCharArray())
					ports.add(board.getName() + chip + port);
			}
		}
		return ports;
	}

	/**
	 * Returns whether the given port belongs to an attached board.
	 */
	public static boolean exists(String port) {
		return isPortName(port) && board(port).isDirectory();
	}

	/**
	 * Returns the file of the module of a slot port.
	 */
	public static File moduleFile(String port) {
		int slot = PORTS.indexOf(port.charAt(port.length() - 1)) + 1 + 3 * CHIPS.indexOf(port.charAt(port.length() - 2));
		return new File(board(port), "slot" + slot + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returns the file the LED byte of a LEDs port is written to.
	 */
	public static File ledsFile(String port) {
		return new File(board(port), "leds" + port.charAt(port.length() - 2)); //$NON-NLS-1$
	}

	/**
	 * Returns whether the port is a LEDs port.
	 */
	public static boolean isLedsPort(String port) {
		return port.endsWith("D"); //$NON-NLS-1$
	}

	/**
	 * Reads the module of a slot port; its address defaults to one made from the port name.
	 *
	 * @param port The slot port.
	 * @return The module properties, {@code null} when no module is inserted.
	 */
	public static synchronized Properties readModule(String port) {
		File file = moduleFile(port);
		if (!exists(port) || !file.isFile())
			return null;
		Properties module = new Properties();
		try (Reader reader = new FileReader(file)) {
			module.load(reader);
		} catch (IOException e) {
			return null;
		}
		if (!module.containsKey("address")) //$NON-NLS-1$
			module.setProperty("address", String.format("0013A200%08X", port.hashCode())); //$NON-NLS-1$ //$NON-NLS-2$
		module.putIfAbsent("hardware", "0x50"); //$NON-NLS-1$ //$NON-NLS-2$
		module.putIfAbsent("firmware", "1000"); //$NON-NLS-1$ //$NON-NLS-2$
		return module;
	}

	/**
	 * Writes the module of a slot port back, if it is still inserted.
	 *
	 * @param port The slot port.
	 * @param module The module properties.
	 * @return Whether the module was there.
	 */
	public static synchronized boolean writeModule(String port, Properties module) {
		File file = moduleFile(port);
		if (!file.isFile())
			return false;
		try (Writer writer = new FileWriter(file)) {
			module.store(writer, "XBee module in " + port); //$NON-NLS-1$
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean isPortName(String port) {
		return port.length() > 4 && CHIPS.indexOf(port.charAt(port.length() - 2)) >= 0
				&& PORTS.indexOf(port.charAt(port.length() - 1)) >= 0;
	}

	private static File board(String port) {
		return new File(folder(), port.substring(0, port.length() - 2));
	}
}
