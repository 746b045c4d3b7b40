/*
 * Stand-in for the maker's XBee library (com.pelviza.xbee): the library settings the application makes
 * and an XBee module reached through a slot port. The module is the one the simulated Multi Programmer
 * (xbmp.stubs.device.MultiProgrammer) holds in that slot; what programming writes goes back there.
 * Long operations take a few seconds and report their progress.
 */
package com.pelviza.xbee;

import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.IProgressListener;
import com.pelviza.xbee.models.SerialPortInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import xbmp.stubs.device.MultiProgrammer;

/**
 * An XBee module connected through a serial port.
 */
public class XBee {

	private static final int STEP_TIME = 150; // milliseconds
	private static final String SETTING_PREFIX = "setting."; //$NON-NLS-1$

	private static SerialPortInterface defaultInterface = SerialPortInterface.JAVAFTD2XX;
	private static boolean roleDiscoverable = true;

	private final XBeeJavaFTD2XXSerialPort port;
	private final Map<String, String> pendingSettings = new LinkedHashMap<>();
	private volatile boolean open;

	/**
	 * A serial port of the host.
	 */
	public static class PortInfo {

		private final String portName;
		private final String portDescription;

		public PortInfo(String portName, String portDescription) {
			this.portName = portName;
			this.portDescription = portDescription;
		}

		public String getPortName() {
			return portName;
		}

		public String getPortDescription() {
			return portDescription;
		}
	}

	public static void setDefaultInterface(SerialPortInterface serialInterface) {
		defaultInterface = serialInterface;
	}

	public static void setRoleDiscoverable(boolean discoverable) {
		roleDiscoverable = discoverable;
	}

	/**
	 * Creates the module reached through the given port.
	 *
	 * @param port The slot port.
	 */
	public XBee(XBeeJavaFTD2XXSerialPort port) {
		this.port = port;
	}

	/**
	 * Opens the communication with the module.
	 *
	 * @throws XBeeException If no module answers.
	 */
	public void open() throws XBeeException {
		Properties module = module();
		int failures = Integer.parseInt(module.getProperty("fail", "0").trim()); //$NON-NLS-1$ //$NON-NLS-2$
		if (failures > 0) {
			module.setProperty("fail", String.valueOf(failures - 1)); //$NON-NLS-1$
			MultiProgrammer.writeModule(port.getPort(), module);
			throw new XBeeException("The module in " + port.getPort() + " did not answer."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		open = true;
	}

	/**
	 * Closes the communication; an operation under way then fails.
	 */
	public void close() {
		open = false;
	}

	public String get64BitAddress() throws XBeeException {
		return module().getProperty("address"); //$NON-NLS-1$
	}

	public String getHardwareVersion() throws XBeeException {
		return module().getProperty("hardware"); //$NON-NLS-1$
	}

	public String getFirmwareVersion() throws XBeeException {
		return module().getProperty("firmware"); //$NON-NLS-1$
	}

	/**
	 * Flashes a radio firmware.
	 *
	 * @param firmwareFile The firmware file.
	 * @param firmwareVersion Its version.
	 * @param listener Receives the progress.
	 * @throws XBeeException If the module is lost or the file missing.
	 */
	public void updateFirmware(File firmwareFile, String firmwareVersion, IProgressListener listener) throws XBeeException {
		transfer(firmwareFile, 20, listener);
		Properties module = module();
		module.setProperty("firmware", firmwareVersion); //$NON-NLS-1$
		clearSettings(module);
		store(module);
	}

	/**
	 * Restores the default values of all settings.
	 *
	 * @throws XBeeException If the module is lost.
	 */
	public void resetSettings() throws XBeeException {
		Properties module = module();
		clearSettings(module);
		store(module);
	}

	/**
	 * Sets the value of a setting, kept until {@link #writeChanges()}.
	 */
	public void setParameter(String atCommand, String value) throws XBeeException {
		module();
		pendingSettings.put(atCommand, value);
	}

	/**
	 * Writes the values set to the module's memory.
	 *
	 * @throws XBeeException If the module is lost.
	 */
	public void writeChanges() throws XBeeException {
		Properties module = module();
		for (Map.Entry<String, String> setting : pendingSettings.entrySet())
			module.setProperty(SETTING_PREFIX + setting.getKey(), setting.getValue());
		pendingSettings.clear();
		store(module);
	}

	/**
	 * Uploads the files of a folder to the module's file system.
	 *
	 * @param folder The folder.
	 * @param listener Receives the progress.
	 * @throws XBeeException If the module is lost or the folder missing.
	 */
	public void uploadFileSystem(File folder, IProgressListener listener) throws XBeeException {
		List<String> names = new ArrayList<>();
		list(folder, "", names); //$NON-NLS-1$
		transfer(folder, 10, listener);
		Properties module = module();
		module.setProperty("filesystem", String.join(",", names)); //$NON-NLS-1$ //$NON-NLS-2$
		store(module);
	}

	/**
	 * Updates the cellular modem firmware.
	 *
	 * @param firmwareFile The modem firmware file, named fw_<version>.<extension>.
	 * @param listener Receives the progress.
	 * @throws XBeeException If the module is lost or the file missing.
	 */
	public void updateModemFirmware(File firmwareFile, IProgressListener listener) throws XBeeException {
		transfer(firmwareFile, 20, listener);
		String name = firmwareFile.getName();
		Properties module = module();
		module.setProperty("modem", name.substring(0, name.lastIndexOf('.')).replace("fw_", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		store(module);
	}

	/**
	 * Shuts the cellular modem down cleanly, so the module can be removed.
	 *
	 * @throws XBeeException If the module is lost.
	 */
	public void shutdown() throws XBeeException {
		Properties module = module();
		module.setProperty("shutdown", "clean"); //$NON-NLS-1$ //$NON-NLS-2$
		store(module);
	}

	private Properties module() throws XBeeException {
		Properties module = port.isConnected() ? MultiProgrammer.readModule(port.getPort()) : null;
		if (module == null)
			throw new XBeeException("No module in " + port.getPort() + "."); //$NON-NLS-1$ //$NON-NLS-2$
		return module;
	}

	private void store(Properties module) throws XBeeException {
		if (!MultiProgrammer.writeModule(port.getPort(), module))
			throw new XBeeException("The module in " + port.getPort() + " was removed."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void transfer(File file, int steps, IProgressListener listener) throws XBeeException {
		if (!file.exists())
			throw new XBeeException("File not found: " + file.getName()); //$NON-NLS-1$
		for (int step = 1; step <= steps; step++) {
			try {
				Thread.sleep(STEP_TIME);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (!open)
				throw new XBeeException("The communication with the module was closed."); //$NON-NLS-1$
			module();
			if (listener != null)
				listener.progressChanged(step * 100 / steps);
		}
	}

	private static void clearSettings(Properties module) {
		module.keySet().removeIf(key -> key.toString().startsWith(SETTING_PREFIX));
	}

	private static void list(File folder, String prefix, List<String> names) {
		File[] files = folder.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory())
				list(file, prefix + file.getName() + "/", names); //$NON-NLS-1$
			else
				names.add(prefix + file.getName());
		}
	}
}
