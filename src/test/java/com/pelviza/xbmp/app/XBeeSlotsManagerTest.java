/*
 * Checks the slots manager against boards simulated as folders in a fresh device folder. Each test
 * creates board folders and builds a manager on the test host's broker. It then renames or adds
 * folders and calls refreshHardware, or calls the LED and power methods. Results are read back
 * through the manager's board and slot lists, through events recorded from the broker, and through
 * the leds0 and leds1 files in a board folder. Each test calls newDevice first, so its manager
 * sees only its own folders.
 */
package com.pelviza.xbmp.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviza.xbmp.app.models.XBeeBoard;
import com.pelviza.xbmp.app.models.XBeeSlot;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.osgi.service.event.Event;

/**
 * The rules the slots manager rests on, over the simulated boards.
 */
class XBeeSlotsManagerTest {

	@Test
	void pairsTheChipsOfEachBoardAndNumbersTheSlotsFromThePortNames() throws Exception {
		File device = TestHost.newDevice();
		// FTAB02 is created before FTAB01, so the expected order FTAB01, FTAB02 in the board list
		// does not come from creation order.
		new File(device, "FTAB02").mkdirs();
		new File(device, "FTAB01").mkdirs();

		XBeeSlotsManager manager = new XBeeSlotsManager(TestHost.broker());

		List<XBeeBoard> boards = manager.getXBeeBoards();
		assertEquals(List.of("FTAB01", "FTAB02"), boards.stream().map(XBeeBoard::getBoardPrefixID).collect(Collectors.toList()));
		assertEquals(List.of(1, 2), boards.stream().map(XBeeBoard::getBoardIndex).collect(Collectors.toList()));
		assertEquals(List.of("FTAB010D", "FTAB011D"), boards.get(0).getLEDsUARTs());
		// Two boards give twelve slots, six per board.
		assertEquals(12, manager.getXBeeSlots().size());
		// The slot on port FTAB011B is expected to print as "1, 5" and to use FTAB011D, the second
		// of board 1's LED ports.
		XBeeSlot slot = manager.getXBeeSlots().stream().filter(s -> s.getSlotPort().getPort().equals("FTAB011B")).findFirst().get();
		assertEquals("1, 5", slot.toString());
		assertEquals("FTAB011D", slot.getLEDsPortName());
	}

	@Test
	void removesABoardOnTheSixthRefreshWithoutItsPorts() throws Exception {
		File device = TestHost.newDevice();
		File board = new File(device, "FTCD01");
		board.mkdirs();
		List<Event> detached = TestHost.record("BOARD_DETACHED");
		XBeeSlotsManager manager = new XBeeSlotsManager(TestHost.broker());

		// Trace of the miss count: renaming the folder away and refreshing once counts one miss,
		// and bringing it back and refreshing starts the count over. After it is renamed away
		// again, five refreshes still keep the board, and the sixth removes it with its slots and
		// sends one BOARD_DETACHED event.
		board.renameTo(new File(device, "gone"));
		manager.refreshHardware(null);
		new File(device, "gone").renameTo(board);
		manager.refreshHardware(null);
		board.renameTo(new File(device, "gone"));
		for (int refresh = 1; refresh <= 5; refresh++)
			manager.refreshHardware(null);
		assertEquals(1, manager.getXBeeBoards().size(), "a board seen again starts its count over");
		manager.refreshHardware(null);

		assertEquals(0, manager.getXBeeBoards().size());
		assertEquals(0, manager.getXBeeSlots().size());
		assertEquals(1, detached.size());
	}

	@Test
	void givesNewBoardsTheFreeIndexesBetweenAndAfterTheAttachedOnes() throws Exception {
		File device = TestHost.newDevice();
		for (String board : List.of("FTIJ01", "FTIJ02", "FTIJ03"))
			new File(device, board).mkdirs();
		XBeeSlotsManager manager = new XBeeSlotsManager(TestHost.broker());
		// With FTIJ02 gone for six refreshes, index 2 is free. FTIJ04 is expected to take that
		// gap, and FTIJ05 the next index after the highest in use, 4.
		new File(device, "FTIJ02").renameTo(new File(device, "gone"));
		for (int refresh = 1; refresh <= 6; refresh++)
			manager.refreshHardware(null);
		new File(device, "FTIJ04").mkdirs();
		new File(device, "FTIJ05").mkdirs();
		manager.refreshHardware(null);

		assertEquals(List.of("FTIJ01:1", "FTIJ04:2", "FTIJ03:3", "FTIJ05:4"), manager.getXBeeBoards().stream()
				.map(b -> b.getBoardPrefixID() + ":" + b.getBoardIndex()).collect(Collectors.toList()));
	}

	@Test
	void writesTheLedBitsOfEachSlotToItsChipLedsPort() throws Exception {
		File device = TestHost.newDevice();
		File board = new File(device, "FTEF01");
		board.mkdirs();
		XBeeSlotsManager manager = new XBeeSlotsManager(TestHost.broker());
		// leds0 and leds1 hold the LED bits of the board's first and second chip as text, and idle
		// slots give 00111111 in both.
		assertEquals("00111111", leds(board, 0), "all slots idle");

		XBeeSlot slot2 = manager.getXBeeSlots().get(1);
		XBeeSlot slot5 = manager.getXBeeSlots().get(4);
		// Only the strings written after each call are compared; the later calls on slot 2 are
		// expected to move leds0 from 00110111 to 00111011.
		manager.setLEDError(false, slot2);
		manager.powerXBeeSlot(slot5);

		assertEquals("00110111", leds(board, 0));
		assertEquals("00110011", leds(board, 1));
		manager.setLEDSuccess(false, slot2);
		manager.setLEDError(true, slot2);
		assertEquals("00111011", leds(board, 0));
	}

	@Test
	void reportsAModuleInsertedInASlotAndItsRemoval() throws Exception {
		File device = TestHost.newDevice();
		File board = new File(device, "FTGH01");
		board.mkdirs();
		List<Event> events = TestHost.record("XBEE_INSERTED", "XBEE_REMOVED");
		XBeeSlotsManager manager = new XBeeSlotsManager(TestHost.broker());
		File module = new File(board, "slot4.properties");
		// Index 3 in the slot list is slot 4 of board 1, which matches the slot4.properties file
		// created below.
		XBeeSlot slot = manager.getXBeeSlots().get(3);
		// The slot's presence listener is stopped and started again, and the test sleeps a second
		// so the listener is running before the module file appears.
		slot.stopListeningXBeePresence();
		slot.startListeningForXBeePresence();
		Thread.sleep(1000);

		module.createNewFile();
		// Creating the file is the insertion and deleting it is the removal; each is awaited by
		// counting recorded events, because they arrive through the broker.
		TestHost.waitFor("the insertion", 10, () -> events.size() == 1);
		module.delete();
		TestHost.waitFor("the removal", 5, () -> events.size() == 2);

		assertEquals(List.of("XBEE_INSERTED", "XBEE_REMOVED"), events.stream().map(Event::getTopic).collect(Collectors.toList()));
		assertEquals("1, 4", events.get(0).getProperty("XBEE_SLOT").toString());
		assertEquals(false, slot.isXBeeModuleInserted());
	}

	/**
	 * Reads the LED bit string written to the file of the given chip, trimmed of surrounding
	 * whitespace such as a line end.
	 */
	private static String leds(File board, int chip) throws Exception {
		return Files.readString(new File(board, "leds" + chip).toPath()).trim();
	}
}
