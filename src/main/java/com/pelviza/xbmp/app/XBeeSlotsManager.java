package com.pelviza.xbmp.app;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBee.PortInfo;
import com.pelviza.xbee.XBeeJavaFTD2XXSerialPort;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.listeners.IHardwareRefreshListener;
import com.pelviza.xbmp.app.models.XBeeBoard;
import com.pelviza.xbmp.app.models.XBeeSlot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * This class contains all the logic to obtain the XBee slots and boards
 * attached to the Multi Programmer. This class also manages the success and
 * error LEDs of the slots and the opened ports to the XBee slots and LEDs
 * ports.
 * <p>
 * A {@code XBeeSlotsManager} is responsible of notifying that a Multi
 * Programmer board is attached/detached.
 * </p>
 *
 */
public class XBeeSlotsManager {

	// Variables.
	private static String PORT_ID_MULTI_PROGRAMMER = "XBee Multi Programmer";
	/**
	 * Group 2 is the board prefix and group 3 the single chip character before the last letter,
	 * because ".*" is greedy. Group 1 is both together and group 4 the port letter A to C. Two
	 * chips sharing a prefix form one board.
	 */
	private static String PATTERN_SLOT_PORT = "^((FT.*)([0-9A-Z]))([A-C])$";
	/**
	 * Same prefix and chip groups as the slot pattern, but ending in D. Group 1 is the chip name
	 * shared with that chip's slot ports.
	 */
	private static String PATTERN_SLOT_LEDS = "^((FT.*)([0-9A-Z]))D$";

	private static final int LED_SUCCESS = 0x00;
	private static final int LED_ERROR = 0x01;

	private static final int DEFAULT_BAUDRATE = 9600;

	/**
	 * After listing, the remaining 90 percent is split into 8 ticks per new board, spent per slot
	 * port created and per LEDs port connected. One board gives 90 / 8 = 11 per tick and two give
	 * 5. The final updateProgress(100) covers the rounding.
	 */
	private static final int PERCENT_LIST_PORTS = 10;
	/**
	 * A board counts as present while at most this many of its UARTs are missing. The seventh
	 * missing one makes boardStillAttached return false.
	 */
	private static final int MAX_MISSING_PORTS = 6;
	/**
	 * A board gets this counter on its first missed refresh, and each later consecutive miss
	 * lowers it by one. It is removed on the sixth consecutive refresh without its ports (5, 4, 3,
	 * 2, 1, 0).
	 */
	private static final int BOARD_MISSING_CYCLES = 5;

	// List containing the boards attached to the Multi Programmer.
	private ArrayList<XBeeBoard> xbeeBoards = new ArrayList<>();

	// List containing the XBee slots available in the attached boards.
	private ArrayList<XBeeSlot> xbeeSlots = new ArrayList<>();

	// Boards whose serial ports disappeared from the listing, with the number
	// of remaining refresh cycles before they are considered detached
	// (starting at BOARD_MISSING_CYCLES).
	private HashMap<XBeeBoard, Integer> boardsWithoutPresence = new HashMap<>();

	// Map that relates the LEDs UART name with its serial port. This map is
	// used to send the bit mask with the LEDs states for a given slot.
	private HashMap<String, XBeeJavaFTD2XXSerialPort> ledsPorts = new HashMap<>();

	// Map that relates the LEDs UART with the current byte mask state. This map
	// is used to send the byte mask configuration of the LEDs using the
	// 'ledsPorts' map.
	private HashMap<String, Byte> ledsConfigurations = new HashMap<>();

	// Eclipse Application Model event broker.
	private IEventBroker eventBroker;

	// Percent filled in a hardware refresh progress bar.
	private int refreshHardwarePercent;

	// Amount of percent increased every time a serial port is opened when updating the hardware.
	private int openPortTick;

	/**
	 * Class constructor. Instantiates a new {@code XBeeSlotsManager} and gets
	 * the current hardware attached to the host.
	 * <p>Fills the {@code xbeeBoards}, {@code xbeeSlots} maps and obtain the
	 * LEDs ports and configuration.</p>
	 *
	 * @see #refreshHardware(IHardwareRefreshListener);
	 */
	public XBeeSlotsManager(IEventBroker eventBroker) {
		// Without a listener no progress is reported.
		this(eventBroker, null);
	}

	/**
	 * Class constructor. Instantiates a new {@code XBeeSlotsManager} and gets
	 * the current hardware attached to the host.
	 * <p>Fills the {@code xbeeBoards}, {@code xbeeSlots} maps and obtain the
	 * LEDs ports and configuration.</p>
	 *
	 * @param listener The listener for the hardware refresh actions.
	 * @param eventBroker The eclipse model application event broker.
	 *
	 * @see #refreshHardware(IHardwareRefreshListener);
	 */
	public XBeeSlotsManager(IEventBroker eventBroker, IHardwareRefreshListener listener) {
		// Must be assigned before refreshHardware, which sends attach events through the broker.
		this.eventBroker = eventBroker;
		refreshHardware(listener);
	}

	/**
	 * Refreshes the available hardware devices (Multi Programmers and its
	 * corresponding slots).
	 * <p>
	 * The progress of the refresh process is reported to the given listener.
	 * </p>
	 *
	 * @param listener Listener for the hardware refresh actions, may be
	 *        {@code null}.
	 */
	public void refreshHardware(IHardwareRefreshListener listener) {
		refreshHardwarePercent = 0;

		if (listener != null) {
			listener.processStarted();
			listener.taskStarted(XBMPAddon.getBundle().getString("task.listing_ports"));

			// Logger.
			AppLogger.logTrace("Refresh hardware process started.", getClass());
		}

		// Obtain all the available serial ports.
		ArrayList<PortInfo> ports = XBeeJavaFTD2XXSerialPort.listSerialPortsInfo();
		// Decrementing i after a removal re-checks the element that shifted into position i. Every
		// later step works on this filtered list.
		for (int i = 0; i < ports.size(); i++) {
			if (!ports.get(i).getPortDescription().startsWith(PORT_ID_MULTI_PROGRAMMER))
				ports.remove(i--);
		}

		// Logger.
		AppLogger.logTrace("Removed non Multi Programmer ports.", getClass());

		// Update progress bar here.
		if (listener != null) {
			refreshHardwarePercent += PERCENT_LIST_PORTS;
			listener.updateProgress(refreshHardwarePercent);
		}

		// Remove the boards whose serial ports are no longer in the serial
		// ports list for several consecutive refreshes.
		Iterator<XBeeBoard> it = xbeeBoards.iterator();
		while (it.hasNext()) {
			XBeeBoard board = it.next();

			// Being seen again clears any pending miss count, so later misses start over from
			// BOARD_MISSING_CYCLES.
			if (boardStillAttached(board, ports)) {
				// The board is connected, clean this board history from the
				// 'boardsWithoutPresence' map.
				if (boardsWithoutPresence.containsKey(board))
					boardsWithoutPresence.remove(board);

				continue;
			}

			// The board which serial port is not present could be
			// disconnected or the serial port listing may have failed.
			if (boardsWithoutPresence.containsKey(board)) {
				// It is in the history...
				boardsWithoutPresence.put(board, boardsWithoutPresence.get(board).intValue() - 1);

				// Check if the counter has reached zero.
				if (boardsWithoutPresence.get(board).intValue() <= 0) {
					// Yes so remove the board.
					boardsWithoutPresence.remove(board);
					// Ports are disconnected and slots dropped before the event is sent.
					// IEventBroker.send returns only after the handlers ran, so they already see
					// the board's slots gone. it.remove() keeps the iteration valid.
					removeBoard(board);
					sendBoardDetachedEvent(board);
					it.remove();
				}
			} else {
				// Log the board. Set the current counter to the maximum.
				boardsWithoutPresence.put(board, BOARD_MISSING_CYCLES);
			}
		}

		// Obtain the boards.
		List<XBeeBoard> newXBeeBoards = obtainNewXBeeBoards(ports, listener);

		// Stopping here when no board is new also keeps the tick division below from dividing by
		// zero. Sorting, slot creation and LED setup are skipped because nothing was added.
		if (newXBeeBoards.size() == 0) {
			if (listener != null) {
				listener.updateProgress(100);
				listener.processFinished();
			}

			// Logger.
			AppLogger.logTrace("Refresh hardware process finished.", getClass());

			return;
		}

		// Add detected boards.
		xbeeBoards.addAll(newXBeeBoards);

		// Sort the boards.
		Collections.sort(xbeeBoards, (o1, o2) -> Integer.valueOf(o1.getBoardIndex()).compareTo(Integer.valueOf(o2.getBoardIndex())));

		// Open new serial port increase value.
		openPortTick = (100 - PERCENT_LIST_PORTS) / (newXBeeBoards.size() * 8);

		// Obtain the slots of the boards obtained.
		List<XBeeSlot> newXBeeSlots = obtainNewXBeeSlots(ports, newXBeeBoards, listener);

		// Add detected slots.
		xbeeSlots.addAll(newXBeeSlots);

		// Sort the slots.
		Collections.sort(xbeeSlots, (o1, o2) -> o1.toString().compareTo(o2.toString()));

		// Logger.
		AppLogger.logInfo("Slots detected and sorted by index.", getClass());

		// Initialize LEDs ports and bit mask states.
		initializeNewLEDs(ports, newXBeeBoards, listener);

		// Send board attached events.
		for (XBeeBoard board : newXBeeBoards)
			sendBoardAttachedEvent(board);

		if (listener != null) {
			listener.updateProgress(100);
			listener.processFinished();
		}

		// Logger.
		AppLogger.logTrace("Refresh hardware process finished.", getClass());
	}

	/**
	 * Obtains all new boards.
	 *
	 * @param ports List with all the available serial ports.
	 * @param listener Listener for the hardware refresh actions.
	 *
	 * @return List containing all the new detected boards.
	 */
	public List<XBeeBoard> obtainNewXBeeBoards(ArrayList<PortInfo> ports, IHardwareRefreshListener listener) {
		// Board indexes start at 1.
		int newIndex = 1;

		// Obtain the first available index for the new board.
		for (XBeeBoard board : xbeeBoards) {
			// Takes the first gap in the index sequence, e.g. existing indexes 1, 2, 4 give 3.
			// This assumes xbeeBoards is sorted by index, as refreshHardware leaves it.
			if (board.getBoardIndex() != newIndex)
				break;

			newIndex++;
		}

		// Initialize the new boards list.
		List<XBeeBoard> newBoards = new ArrayList<>();

		// Compare the serial port list with the existing hardware.
		if (listener != null)
			listener.taskStarted(XBMPAddon.getBundle().getString("task.listing_boards"));

		for (PortInfo port : ports) {
			// Logger.
			AppLogger.logTrace(String.format("Obtaining board for serial port %s.", port.getPortName()), getClass());

			Pattern p = Pattern.compile(PATTERN_SLOT_PORT);
			Matcher m = p.matcher(port.getPortName());

			if (!m.matches())
				continue;

			// Obtain the prefix ID to search a hardware pair.
			String prefixID = m.group(2);

			// Check if we have already obtained the board to which corresponds this port.
			boolean exists = false;
			// Matching the prefix against both known and just-created boards skips the remaining
			// ports of a board after its first port.
			for (XBeeBoard board : xbeeBoards) {
				if (board.getBoardPrefixID().equals(prefixID)) {
					exists = true;
					break;
				}
			}
			for (XBeeBoard newBoard : newBoards) {
				if (newBoard.getBoardPrefixID().equals(prefixID)) {
					exists = true;
					break;
				}
			}
			if (exists) {
				// Logger.
				AppLogger.logTrace("Board of serial port was already obtained.", getClass());

				continue;
			}

			// It is the first port we have found for the board, we have to locate the second.
			XBeeBoard xbeeBoard = null;
			String chipID = m.group(3);
			char chipChar = chipID.charAt(0);
			// The pair is the first other listed port with the same prefix and a different chip
			// character. A prefix with a single chip yields no board.
			for (PortInfo searchPort : ports) {
				// Check if it is a serial port of the board.
				Matcher m2 = p.matcher(searchPort.getPortName());
				if (m2.matches()) {
					// If the prefix ID is equal then we have found a board FTDI chip pair.
					if (prefixID.equals(m2.group(2)) && !chipID.equals(m2.group(3))) {
						String chipID2 = m2.group(3);
						char chipChar2 = chipID2.charAt(0);
						xbeeBoard = new XBeeBoard(prefixID, newIndex);
						// The chip with the lower character becomes the low chip, which decides
						// whether its ports become slots 1 to 3 or 4 to 6.
						if (chipChar < chipChar2) {
							xbeeBoard.setUARTsIDLow(chipID);
							xbeeBoard.setUARTsIDHigh(chipID2);
						} else {
							xbeeBoard.setUARTsIDLow(chipID2);
							xbeeBoard.setUARTsIDHigh(chipID);
						}
						xbeeBoard.fillUARTsList();
						break;
					}
				}
			}
			if (xbeeBoard == null)
				continue; // FTDI chip not found.

			// Verify all serial ports of the board for LEDs and slots.
			boolean portInList = true;
			// A new board needs every one of its UARTs listed, or it is skipped now and tried
			// again on the next refresh. An already attached board tolerates up to
			// MAX_MISSING_PORTS missing.
			for (String portToFind : xbeeBoard.getAllUARTs()) {
				portInList = false;
				for (PortInfo port2 : ports) {
					if (port2.getPortName().equals(portToFind)) {
						portInList = true;
						break;
					}
				}
				if (!portInList)
					break;
			}
			if (!portInList)
				continue; // UARTs from FTDI chip not found.

			// Add the obtained board.
			newBoards.add(xbeeBoard);

			// Increase the index, past the indexes that existing boards already use.
			newIndex++;
			for (XBeeBoard board : xbeeBoards) {
				if (board.getBoardIndex() == newIndex)
					newIndex++;
			}

			// Logger.
			AppLogger.logTrace("Board was obtained.", getClass());
		}

		return newBoards;
	}

	/**
	 * Obtains all new XBee slots.
	 *
	 * @param ports List with all the available serial ports.
	 * @param newBoards List containing the new detected boards.
	 * @param listener Listener for the hardware refresh actions.
	 *
	 * @return List containing all new XBee slots.
	 */
	public List<XBeeSlot> obtainNewXBeeSlots(ArrayList<PortInfo> ports, List<XBeeBoard> newBoards,	IHardwareRefreshListener listener) {
		List<XBeeSlot> newSlots = new ArrayList<>();

		// Obtain the new slots of the new boards.
		if (listener != null)
			listener.taskStarted(XBMPAddon.getBundle().getString("task.configuring_slots"));

		for (PortInfo port : ports) {
			Pattern p = Pattern.compile(PATTERN_SLOT_PORT);
			Matcher m = p.matcher(port.getPortName());

			if (!m.matches())
				continue;

			// Logger.
			AppLogger.logTrace(String.format("Obtain slots for serial port %s.", port.getPortName()), getClass());

			// Check if this slot does correspond to any new board.
			XBeeBoard xbeeBoard = null;
			for (XBeeBoard brd : newBoards) {
				// Only ports of boards created in this refresh get slots, since existing boards
				// already have theirs.
				if (brd.getBoardPrefixID().equals(m.group(2))) {
					xbeeBoard = brd;
					break;
				}
			}

			if (xbeeBoard == null)
				continue;

			// Obtain the slot.
			String chipID = m.group(3);
			// Ports A, B and C give slots 1, 2 and 3 on the low chip, and slots 4, 5 and 6 on the
			// high chip. For example, port C of the high chip is slot 6.
			int slotIndex = 1;
			if (m.group(4).equals("B"))
				slotIndex = 2;
			else if (m.group(4).equals("C"))
				slotIndex = 3;
			if (chipID.equals(xbeeBoard.getUARTsIDHigh()))
				slotIndex += 3;

			// The slot port is created at DEFAULT_BAUDRATE but not connected here.
			XBeeSlot slot = new XBeeSlot(slotIndex, xbeeBoard, eventBroker);
			slot.setSlotPort(new XBeeJavaFTD2XXSerialPort(port.getPortName(), DEFAULT_BAUDRATE));
			slot.startListeningForXBeePresence();
			newSlots.add(slot);

			// Logger.
			AppLogger.logTrace(String.format("[%s] slot object generated.", slot.toString()), getClass());

			// Need to update progress bar here.
			if (listener != null) {
				refreshHardwarePercent += openPortTick;
				listener.updateProgress(refreshHardwarePercent);
			}
		}

		return newSlots;
	}

	/**
	 * Initializes the new LEDs ports.
	 *
	 * @param ports List with all the available serial ports.
	 * @param newBoards List containing the new detected boards.
	 * @param listener Listener for the hardware refresh actions.
	 */
	public void initializeNewLEDs(ArrayList<PortInfo> ports, List<XBeeBoard> newBoards, IHardwareRefreshListener listener) {
		// Obtain the all new LEDs UARTS IDs.
		List<String> newLedsUARTs = new ArrayList<>();
		for (XBeeBoard board : newBoards) {
			for (String ledsUART : board.getLEDsUARTs())
				newLedsUARTs.add(ledsUART);
		}

		// Obtain the LEDs ports.
		if (listener != null)
			listener.taskStarted(XBMPAddon.getBundle().getString("task.configuring_leds"));

		// Logger.
		AppLogger.logTrace("Assign LEDs port to each slot.", getClass());

		for (PortInfo port : ports) {
			if (!newLedsUARTs.contains(port.getPortName()))
				continue;

			Pattern p = Pattern.compile(PATTERN_SLOT_LEDS);
			Matcher m = p.matcher(port.getPortName());
			if (m.matches()) {
				String chipName = m.group(1); // Chip name.

				// Get LEDs port and add it to the 'ledsPorts' list.
				XBeeJavaFTD2XXSerialPort ledsPort = new XBeeJavaFTD2XXSerialPort(port.getPortName(), DEFAULT_BAUDRATE);
				ledsPorts.put(port.getPortName(), ledsPort);
				// Every new LEDs port starts with an all-off stored state.
				ledsConfigurations.put(port.getPortName(), (byte) 0x00);

				// Link all the slots with the same prefix ID with this
				// LEDs port.
				for (XBeeSlot slot : xbeeSlots) {
					// Relies on refreshHardware adding the new slots to xbeeSlots before this
					// call. Each slot is linked to the LEDs port of its own chip: a LEDs port
					// ending in "1D" serves slot ports ending in "1A", "1B" and "1C".
					if (!slot.getSlotPort().getPort().startsWith(chipName))
						continue; // The slots in the same module share the same ID.

					// Logger.
					AppLogger.logTrace(String.format("[%s] Set LEDs port.", slot.toString()), getClass());

					slot.setLEDsPortName(port.getPortName());
				}
			}
		}

		// Logger.
		AppLogger.logTrace("Initialize the LEDs of all the boards.", getClass());

		// For each LEDs port initialize its LEDs connected
		// (success and error).
		for (String ledPortName : newLedsUARTs) {
			XBeeJavaFTD2XXSerialPort ledPort = ledsPorts.get(ledPortName);

			// The bit mask configuration.
			byte ledBitMask = 0x00;

			for (XBeeSlot slot : xbeeSlots) {
				// Check that the LEDs port belongs to the right slot.
				if (!slot.getLEDsPortName().equals(ledPort.getPort()))
					continue;

				// Logger.
				AppLogger.logTrace(String.format("[%s] Initialize LEDs.", slot.toString()), getClass());

				// Add both LEDs bits (Success and Error) to the bit mask.
				ledBitMask = (byte) (ledBitMask | slot.getSuccessLEDBitMask());
				// The mask holds both LED bits of every slot linked to this port. After connect
				// and enableBitBangMode the port stays connected.
				ledBitMask = (byte) (ledBitMask | slot.getErrorLEDBitMask());
			}

			// Enable bit bang mode for the LEDs of the current port.
			try {
				// Logger.
				AppLogger.logTrace(String.format("Enable bit bang mode on serial port %s.", ledPort.getPort()), getClass());

				// Connect the port.
				ledPort.connect();

				// Enable bit bang mode with the mask.
				ledPort.enableBitBangMode(ledBitMask);

				// Need to update progress bar here.
				if (listener != null) {
					refreshHardwarePercent += openPortTick;
					listener.updateProgress(refreshHardwarePercent);
				}
			} catch (XBeeException e) {
				if (listener != null)
					listener.showError(e.getMessage());

				// Logger.
				AppLogger.logError(e.getMessage(), getClass());
			}
		}

		// Both LEDs are switched on for every slot, old and new, but only while no process is
		// running, so an ongoing operation keeps its LED states.
		if (!XBMPAddon.isProcessRunning()) {
			for (XBeeSlot slot : xbeeSlots)
				setIDLE(slot);
		}

		// Logger.
		AppLogger.logInfo("All LEDs were initialized.", getClass());
	}

	/**
	 * Sets the state (On/Off) for the LED of the {@link XBeeSlot}
	 * indicating success in the last operation. This method requires
	 * that has been called {@code enableBitBangMode()} method from
	 * the LEDs serial port.
	 *
	 * @param ledOn A boolean indicating the new turn on/off state
	 * 		  for the success led.
	 * @param slot The slot to which is configured the success LED.
	 */
	public void setLEDSuccess(boolean ledOn, XBeeSlot slot) {
		setLED(LED_SUCCESS, ledOn, slot);
	}

	/**
	 * Sets the state (On/Off) for the LED of the {@link XBeeSlot}
	 * indicating errors in the last operation. This method requires
	 * that has been called {@code enableBitBangMode()} method from
	 * the LEDs serial port associated.
	 *
	 * @param ledOn A boolean indicating the new turn on/off state
	 * 		  for the error led.
	 * @param slot The slot to which is configured the error LED.
	 */
	public void setLEDError(boolean ledOn, XBeeSlot slot) {
		setLED(LED_ERROR, ledOn, slot);
	}

	/**
	 * Sets the new state (On/Off) to the {@link XBeeSlot} LED. This
	 * method is used internally to setup the 'error' and 'success'
	 * leds configurations.
	 *
	 * @param ledToSet The LED to configure. The possible values are:
	 *           <ul>
	 *             <li>{@link #LED_SUCCESS}: The success led.</li>
	 * 				<li>{@link #LED_ERROR}: The error led.</li>
	 * 			</ul>
	 * @param newState A boolean indicating the new state for the
	 * 		  LED to configure.
	 * @param slot The {@link XBeeSlot} to which is configured the LED.
	 */
	private void setLED(int ledToSet, boolean newState, XBeeSlot slot) {
		// Get the LEDs port associated to the slot passed as argument.
		String ledsPortName = slot.getLEDsPortName();
		// A slot without a linked LEDs port is logged and left unchanged.
		if (ledsPortName == null) {
			AppLogger.logError(String.format("[%s] LEDs port name was null.", slot.toString()), getClass()); // Should not happen!
			return;
		}

		XBeeJavaFTD2XXSerialPort ledPort =  ledsPorts.get(ledsPortName);
		if (ledPort == null) {
			AppLogger.logError(String.format("[%s] LEDs port was null.", slot.toString()), getClass()); // Should not happen!
			return;
		}

		// Serialize the access to the LEDs port.
		synchronized (ledPort) {
			// Obtain the current configuration of the LEDs port to modify only
			// the current LED (keep the other LED/LEDs as they are).
			byte currentConf = ledsConfigurations.get(ledsPortName);

			// New mask to configure.
			byte ledBitMask;

			// Obtain the actual mask to configure.
			switch (ledToSet) {
				case LED_SUCCESS:
					if (newState) {
						// Read-modify-write on the stored byte keeps the bits of the other slots
						// sharing this LEDs port. E.g. stored 00000011 with success mask 00000100
						// gives 00000111, and clearing ANDs with the inverted mask.
						ledBitMask = (byte) (currentConf | slot.getSuccessLEDBitMask());

						// Logger.
						AppLogger.logTrace(String.format("[%s] Enable Success LED (Bit mask: %8s).", slot.toString(), String.format("%8s", Integer.toBinaryString(ledBitMask & 0xFF)).replace(' ', '0')), getClass());
					} else {
						ledBitMask = (byte) (currentConf & ~slot.getSuccessLEDBitMask());

						// Logger.
						AppLogger.logTrace(String.format("[%s] Disable Success LED (Bit mask: %8s).", slot.toString(), String.format("%8s", Integer.toBinaryString(ledBitMask & 0xFF)).replace(' ', '0')), getClass());
					}
					break;

				// Any value other than LED_SUCCESS drives the error LED.
				default:
					if (newState) {
						ledBitMask = (byte) (currentConf | slot.getErrorLEDBitMask());

						// Logger.
						AppLogger.logTrace(String.format("[%s] Enable Error LED (Bit mask: %8s).", slot.toString(), String.format("%8s", Integer.toBinaryString(ledBitMask & 0xFF)).replace(' ', '0')), getClass());
					} else {
						ledBitMask = (byte) (currentConf & ~slot.getErrorLEDBitMask());

						// Logger.
						AppLogger.logTrace(String.format("[%s] Disable Error LED (Bit mask: %8s).", slot.toString(), String.format("%8s", Integer.toBinaryString(ledBitMask & 0xFF)).replace(' ', '0')), getClass());
					}
					break;
			}

			// Logger.
			AppLogger.logTrace(String.format("[%s] Write the new bit mask configuration.", slot.toString()), getClass());

			// Configure mask.
			boolean wasOpen = true;
			// A port that is not connected is opened just for this write and closed in finally.
			// Ports left connected by initializeNewLEDs stay open.
			try {
				if (!ledPort.isConnected()) {
					wasOpen = false;
					ledPort.connect();
				}
				// The single byte sets every LED pin of the port at once. The stored configuration
				// changes only after the write succeeds, so on failure it keeps the last written
				// byte.
				ledPort.writeData(new byte[] { ledBitMask });

				// Store the new LEDs bit mask configuration.
				ledsConfigurations.put(ledsPortName, ledBitMask);
			} catch (IOException e) {
				AppLogger.logError(e.getMessage(), e, getClass());
			} catch (XBeeException e) {
				AppLogger.logError(e.getMessage(), e, getClass());
			} finally {
				if (!wasOpen) {
					ledPort.disconnect();

					// Logger.
					AppLogger.logTrace(String.format("Disconnect port %s.", ledPort.getPort()), getClass());
				}
			}
		}
	}

	/**
	 * Checks if the success LED of the {@link XBeeSlot} is on.
	 *
	 * @param slot The slot to which is configured the LED.
	 * @return {@code true} if the LED is on, {@code false} otherwise.
	 *
	 * @see #setLEDSuccess(boolean, XBeeSlot)
	 */
	public boolean isLEDSuccessON(XBeeSlot slot) {
		synchronized (ledsConfigurations) {
			// The slot must be linked to a LEDs port with a stored configuration. Unboxing a
			// missing entry throws NullPointerException.
			return (ledsConfigurations.get(slot.getLEDsPortName()) & slot.getSuccessLEDBitMask()) != 0;
		}
	}

	/**
	 * Checks if the error LED of the {@link XBeeSlot} is on.
	 *
	 * @param slot The slot to which is configured the LED.
	 * @return {@code true} if the LED is on, {@code false} otherwise.
	 *
	 * @see #setLEDError(boolean, XBeeSlot)
	 */
	public boolean isLEDErrorON(XBeeSlot slot) {
		synchronized (ledsConfigurations) {
			return (ledsConfigurations.get(slot.getLEDsPortName()) & slot.getErrorLEDBitMask()) != 0;
		}
	}

	/**
	 * Displays the powered state of the {@link XBeeSlot} using the LEDs.
	 * <p>
	 * This method turns off both LEDs (error and success).
	 * </p>
	 *
	 * @param slot The powered slot.
	 */
	public void powerXBeeSlot(XBeeSlot slot) {
		// Logger.
		AppLogger.logTrace(String.format("[%s] Slot powered.", slot.toString()), getClass());

		// Turn off LEDs power states.
		setLEDSuccess(false, slot);
		// Each LED is changed by its own locked write, so the two changes are not applied as one.
		setLEDError(false, slot);
	}

	/**
	 * Sets the {@link XBeeSlot} corresponding LEDs the IDLE (waiting) state.
	 * Turns on both LEDs (success and error).
	 *
	 * @param slot The slot to set the IDLE state.
	 */
	public void setIDLE(XBeeSlot slot) {
		// Logger.
		AppLogger.logTrace(String.format("[%s] Slot in IDLE mode.", slot.toString()), getClass());

		// Turn on both success and error LEDs.
		setLEDSuccess(true, slot);
		setLEDError(true, slot);
	}

	/**
	 * Returns the list containing all the boards attached to the Multi
	 * Programmer.
	 *
	 * @return The list containing all the boards attached to the Multi
	 *         Programmer.
	 *
	 * @see #obtainNewXBeeBoards(ArrayList, com.pelviza.xbmp.app.listeners.IHardwareRefreshListener);
	 */
	public ArrayList<XBeeBoard> getXBeeBoards() {
		// Returns the live list, which later refreshes modify in place.
		return xbeeBoards;
	}

	/**
	 * Returns the list containing all the slots of the boards attached to the
	 * Multi Programmer.
	 *
	 * @return The list containing all the slots of the boards attached to the
	 *         Multi Programmer.
	 *
	 * @see #obtainNewXBeeSlots(ArrayList, IHardwareRefreshListener)
	 */
	public ArrayList<XBeeSlot> getXBeeSlots() {
		// Returns the live list, which refreshes and removeBoard modify in place.
		return xbeeSlots;
	}

	/**
	 * Returns whether or not any of the Multi Programmer slots is being
	 * programmed at this moment.
	 *
	 * @return {@code true} if any slot is being programmed right now,
	 * 		   {@code false} otherwise.
	 */
	public boolean isAnyModuleBeingProgrammed() {
		for (XBeeSlot slot : xbeeSlots) {
			if (slot.isBeingProgrammed())
				return true;
		}

		return false;
	}

	/**
	 * Checks whether or not the given board is still attached, that is, no
	 * more than {@link #MAX_MISSING_PORTS} of its UART ports are missing
	 * from the serial ports list.
	 *
	 * @param board The board to check.
	 * @param ports The list of available serial ports.
	 *
	 * @return {@code true} if the board is considered attached to the host
	 * 		   PC, {@code false} otherwise.
	 */
	private boolean boardStillAttached(XBeeBoard board, List<PortInfo> ports) {
		int missing = 0;
		for (String uart : board.getAllUARTs()) {
			boolean found = false;
			for (PortInfo port : ports) {
				if (uart.equals(port.getPortName())) {
					found = true;
					break;
				}
			}
			if (!found) {
				missing++;
				if (missing > MAX_MISSING_PORTS)
					return false;
			}
		}

		return true;
	}

	/**
	 * Removes the given board from the slots manager.
	 *
	 * @param xbeeBoard The board to remove.
	 */
	public void removeBoard(XBeeBoard xbeeBoard) {
		// Remove the leds UARTs.
		for (String ledsUART : xbeeBoard.getLEDsUARTs()) {
			// Only LEDs UARTs matching PATTERN_SLOT_LEDS are disconnected and forgotten.
			if (ledsUART.matches(PATTERN_SLOT_LEDS)) {
				if (ledsConfigurations.containsKey(ledsUART))
					ledsConfigurations.remove(ledsUART);
				if (ledsPorts.containsKey(ledsUART)) {
					ledsPorts.get(ledsUART).disconnect();
					ledsPorts.remove(ledsUART);
				}
			}
		}

		// Remove the slots.
		Iterator<XBeeSlot> it = xbeeSlots.iterator();
		while (it.hasNext()) {
			XBeeSlot slot = it.next();
			// Slots are matched by board prefix, not by board object. Presence listening stops
			// before the slot port is closed.
			if (slot.getXBeeBoard().getBoardPrefixID().equals(xbeeBoard.getBoardPrefixID())) {
				slot.stopListeningXBeePresence();
				slot.getSlotPort().disconnect();
				it.remove();
			}
		}
	}

	/**
	 * Sends a board detached event to the Eclipse Application Model event
	 * broker.
	 *
	 * @param board The board detached.
	 */
	private void sendBoardDetachedEvent(XBeeBoard board) {
		HashMap<String, XBeeBoard> data = new HashMap<String, XBeeBoard>();
		data.put(EventConstants.TOPIC_PROPERTY_BOARD, board);
		// Handlers read the board from the "XBEE_BOARD" key of the event data.
		eventBroker.send(EventConstants.TOPIC_BOARD_DETACHED, data);

		// Logger.
		AppLogger.logInfo(String.format("Board with prefix ID '%s' detached from PC.", board.getBoardPrefixID()), getClass());
	}

	/**
	 * Sends a board attached event to the Eclipse Application Model event
	 * broker.
	 *
	 * @param board The board attached.
	 */
	private void sendBoardAttachedEvent(XBeeBoard board) {
		HashMap<String, XBeeBoard> data = new HashMap<String, XBeeBoard>();
		data.put(EventConstants.TOPIC_PROPERTY_BOARD, board);
		eventBroker.send(EventConstants.TOPIC_BOARD_ATTACHED, data);

		// Logger.
		AppLogger.logInfo(String.format("Board with prefix ID '%s' attached to PC.", board.getBoardPrefixID()), getClass());
	}
}
