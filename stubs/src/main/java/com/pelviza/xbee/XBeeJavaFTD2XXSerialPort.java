/*
 * Stand-in for the maker's XBee library (com.pelviza.xbee): an FTDI serial port. Its ports are those of
 * the simulated Multi Programmer boards (xbmp.stubs.device.MultiProgrammer).
 */
package com.pelviza.xbee;

import com.pelviza.xbee.XBee.PortInfo;
import com.pelviza.xbee.exceptions.XBeeException;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import xbmp.stubs.device.MultiProgrammer;

/**
 * A serial port of an FTDI chip.
 */
public class XBeeJavaFTD2XXSerialPort {

	private final String port;
	private volatile boolean connected;
	private byte bitBangMask;

	public XBeeJavaFTD2XXSerialPort(String port, int baudRate) {
		this.port = port;
	}

	/**
	 * Lists the serial ports of the host.
	 *
	 * @return The ports.
	 */
	public static ArrayList<PortInfo> listSerialPortsInfo() {
		ArrayList<PortInfo> ports = new ArrayList<>();
		for (String name : MultiProgrammer.portNames())
			ports.add(new PortInfo(name, MultiProgrammer.DESCRIPTION));
		return ports;
	}

	public String getPort() {
		return port;
	}

	public void connect() throws XBeeException {
		if (!MultiProgrammer.exists(port))
			throw new XBeeException("Port " + port + " not found."); //$NON-NLS-1$ //$NON-NLS-2$
		connected = true;
	}

	public void disconnect() {
		connected = false;
	}

	/**
	 * Returns whether the port is open and its board still attached.
	 */
	public boolean isConnected() {
		return connected && MultiProgrammer.exists(port);
	}

	/**
	 * Returns the state of the Carrier Detect line: set while a module sits in the slot.
	 */
	public boolean isCD() {
		return isConnected() && MultiProgrammer.moduleFile(port).isFile();
	}

	/**
	 * Turns the port into a bit bang port whose output pins are those of the mask.
	 *
	 * @param mask The output pins.
	 * @throws XBeeException If the port is not open.
	 */
	public void enableBitBangMode(byte mask) throws XBeeException {
		if (!isConnected())
			throw new XBeeException("Port " + port + " is not open."); //$NON-NLS-1$ //$NON-NLS-2$
		bitBangMask = mask;
	}

	/**
	 * Writes data to the port. On a LEDs port in bit bang mode the byte sets the LED pins.
	 *
	 * @param data The data.
	 * @throws IOException If the write fails.
	 * @throws XBeeException If the port is not open.
	 */
	public void writeData(byte[] data) throws IOException, XBeeException {
		if (!isConnected())
			throw new XBeeException("Port " + port + " is not open."); //$NON-NLS-1$ //$NON-NLS-2$
		if (!MultiProgrammer.isLedsPort(port) || data.length == 0)
			return;
		String bits = String.format("%8s", Integer.toBinaryString(data[0] & bitBangMask & 0xFF)).replace(' ', '0'); //$NON-NLS-1$
		try (Writer writer = new FileWriter(MultiProgrammer.ledsFile(port))) {
			writer.write(bits + System.lineSeparator());
		}
	}
}
