package com.pelviza.xbmp.app.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents an Xbee Board that can be attached to XBee Smart Control Modules.
 * Xbee Boards provide connectivity for Xbee products such as USB, Ethernet,
 * UART, among others.
 *
 * This class also provides utility methods to get the Xbee Board available
 * UART's IDs.
 */
public class XBeeBoard {

	// Constants.
	private static final String XBEE_UART_1_ID = "A";
	private static final String XBEE_UART_2_ID = "B";
	private static final String XBEE_UART_3_ID = "C";
	private static final String LEDS_UART_ID = "D";
	/**
	 * Letter order is A, B, C, D. Only D is the LEDs UART.
	 */
	private static final String UARTS_IDS[] = {
			XBEE_UART_1_ID,
			XBEE_UART_2_ID,
			XBEE_UART_3_ID,
			LEDS_UART_ID
	};

	// Attributes.
	private String boardPrefixID;
	/**
	 * Both parts must be set before fillUARTsList. Java string concatenation would otherwise
	 * insert the text "null".
	 */
	private String uartsIDLow;
	private String uartsIDHigh;
	private int boardIndex;
	/**
	 * Both lists stay empty until fillUARTsList runs.
	 */
	private List<String> allUARTs = new ArrayList<>();
	private List<String> ledsUARTs = new ArrayList<>();

	/**
	 * Class constructor. Instantiates a new {@code XBeeBoard} with the given
	 * parameters.
	 *
	 * @param boardPrefixID The Xbee Board ID.
	 * @param boardIndex The Xbee Board index.
	 *
	 * @see XBeeBoard
	 */
	public XBeeBoard(String boardPrefixID, int boardIndex) {
		this.boardPrefixID = boardPrefixID;
		this.boardIndex = boardIndex;
	}

	/**
	 * Returns the Xbee Board ID.
	 *
	 * @return The Xbee Board ID.
	 */
	public String getBoardPrefixID() {
		return boardPrefixID;
	}

	/**
	 * Sets the Xbee Board ID with the provided value.
	 *
	 * @param boardPrefixID The board ID.
	 */
	public void setBoardPrefixID(String boardPrefixID) {
		this.boardPrefixID = boardPrefixID;
	}

	/**
	 * Returns the first part of the {@code XBeeBoard} UARTs IDs.
	 *
	 * @return The first part of the {@code XBeeBoard} UARTs IDs.
	 */
	public String getUARTsIDLow() {
		return uartsIDLow;
	}

	/**
	 * Sets the first part of the {@code XBeeBoard} UARTs IDs with the provided
	 * value.
	 *
	 * @param uartsIDLow The first part of the {@code XBeeBoard} UARTs IDs.
	 */
	public void setUARTsIDLow(String uartsIDLow) {
		this.uartsIDLow = uartsIDLow;
	}

	/**
	 * Returns the second part of the {@code XBeeBoard} UARTs IDs.
	 *
	 * @return The second part of the {@code XBeeBoard} UARTs IDs.
	 */
	public String getUARTsIDHigh() {
		return uartsIDHigh;
	}

	/**
	 * Sets the second part of the {@code XBeeBoard} UARTs IDs with the provided
	 * value.
	 *
	 * @param uartsIDHigh The second part of the {@code XBeeBoard} UARTs IDs.
	 */
	public void setUARTsIDHigh(String uartsIDHigh) {
		this.uartsIDHigh = uartsIDHigh;
	}

	/**
	 * Returns the Xbee Board index.
	 *
	 * @return The Xbee Board index.
	 */
	public int getBoardIndex() {
		return boardIndex;
	}

	/**
	 * Sets the Xbee Board index with the provided value.
	 *
	 * @param boardIndex The Xbee Board index.
	 */
	public void setBoardIndex(int boardIndex) {
		this.boardIndex = boardIndex;
	}

	/**
	 * Fills a list of all available UARTs on this {@code XBeeBoard}.
	 */
	public void fillUARTsList() {
		// Each ID is the prefix, then the low or high part, then the letter. Prefix "1" with parts
		// "0" and "1" gives 8 IDs, 10A to 11D, of which 10D and 11D are the LEDs UARTs.
		for (int i = 0; i < UARTS_IDS.length; i++) {
			// The lists are never cleared, so calling this again appends duplicate IDs.
			allUARTs.add(boardPrefixID + uartsIDLow + UARTS_IDS[i]);
			allUARTs.add(boardPrefixID + uartsIDHigh + UARTS_IDS[i]);
			if (UARTS_IDS[i].equals(LEDS_UART_ID)) {
				ledsUARTs.add(boardPrefixID + uartsIDLow + UARTS_IDS[i]);
				ledsUARTs.add(boardPrefixID + uartsIDHigh + UARTS_IDS[i]);
			}
		}

		// Sorts only allUARTs, in plain string order, so "10D" comes before "11A". ledsUARTs keeps
		// low before high.
		Collections.sort(allUARTs, (first, second) -> first.toString().compareTo(second.toString()));
	}

	/**
	 * Returns a list of all UARTs available on this {@code XBeeBoard}.
	 *
	 * @return A list of all UARTs available on this {@code XBeeBoard}.
	 */
	public List<String> getAllUARTs() {
		// Returns the live list, so changes made by callers change this board's state.
		return allUARTs;
	}

	/**
	 * Returns a list of LEDs UARTs available on this {@code XBeeBoard}.
	 *
	 * @return A list of LEDs UARTs available on this {@code XBeeBoard}.
	 */
	public List<String> getLEDsUARTs() {
		return ledsUARTs;
	}
}
