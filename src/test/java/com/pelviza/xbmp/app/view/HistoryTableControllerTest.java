/*
 * Loads the history table view, adds tasks with set addresses, boards, slots and statuses, and
 * checks which tasks remain for a search text and how the comparators order values. search types
 * into the search field on the FX thread and returns the indexes of the rows left in the table
 * view.
 */
package com.pelviza.xbmp.app.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xbmp.app.TestHost;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.models.ProgrammingStatus;
import com.pelviza.xbmp.app.models.ProgrammingTask;
import com.pelviza.xbmp.app.models.XBeeBoard;
import com.pelviza.xbmp.app.models.XBeeSlot;

import java.util.List;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/**
 * The search filters and the comparators of the history table.
 */
class HistoryTableControllerTest {

	private HistoryTableController table;
	private Parent root;

	@Test
	void filtersTheTasksByAddressBoardSlotAndStatus() throws Exception {
		load();
		add(1, 1, 1, "0013A20040000001", ProgrammingStatus.SUCCESS);
		add(2, 1, 3, "0013A20040000002", ProgrammingStatus.ERROR);
		// Tasks 2 and 3 share slot 3 and task 3 is alone on board 2, so each key selects a
		// different subset.
		add(3, 2, 3, "0013A20040000003", ProgrammingStatus.IN_PROGRESS);

		assertEquals(List.of(1L, 2L, 3L), search(""));
		assertEquals(List.of(2L), search("0013A20040000002"));
		// A leading * matches any start, so *1 keeps only the address ending in 1.
		assertEquals(List.of(1L), search("*1"));
		// Keys and values match without regard to case, so addr:0013a2* and BOARD:2 still match.
		assertEquals(List.of(1L, 2L, 3L), search("addr:0013a2*"));
		assertEquals(List.of(3L), search("BOARD:2"));
		assertEquals(List.of(2L, 3L), search("slot:3"));
		// status:err matches the start of the status name.
		assertEquals(List.of(2L), search("status:err"));
		// A key with no value, or an unknown key, matches nothing.
		assertEquals(List.of(), search("board:"));
		assertEquals(List.of(), search("color:red"));
	}

	@Test
	void sortsStatusesByIdDatesByTimeAndElapsedTimesBySeconds() throws Exception {
		load();
		assertTrue(table.new StatusComparator().compare(ProgrammingStatus.IN_PROGRESS, ProgrammingStatus.SUCCESS) < 0);
		assertTrue(table.new StatusComparator().compare(ProgrammingStatus.ERROR, ProgrammingStatus.WAITING) > 0);
		// A 9:05 time sorts before 10:00 on the same day, though the string 9 is greater than 1.
		assertTrue(table.new DateComparator().compare("12/17/26 9:05:00 AM", "12/17/26 10:00:00 AM") < 0);
		// 10:00 is 600 seconds and 2:05 is 125, so the first is larger, though it comes first as a
		// string.
		assertTrue(table.new ElapsedComparator().compare("10:00", "2:05") > 0);
		// An elapsed time that can't be read compares as equal.
		assertEquals(0, table.new ElapsedComparator().compare("1:x", "2:05"));
	}

	private void load() throws Exception {
		TestHost.context();
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/pelviza/xbmp/app/view/HistoryTable.fxml"), XBMPAddon.getBundle());
		TestHost.onFX(() -> {
			try {
				root = loader.load();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		table = loader.getController();
	}

	private void add(int index, int board, int slot, String address, ProgrammingStatus status) throws Exception {
		// The board name is FT0 followed by the board number.
		ProgrammingTask task = new ProgrammingTask(index, new XBeeSlot(slot, new XBeeBoard("FT0" + board, board), TestHost.broker()),
				TestHost.context());
		TestHost.onFX(() -> {
			task.uniqueAddressProperty().set(address);
			task.statusProperty().set(status);
			table.addProgrammingTask(task);
		});
	}

	@SuppressWarnings("unchecked")
	private List<Long> search(String text) {
		TestHost.onFX(() -> ((TextField) root.lookup("#searchTextField")).setText(text));
		TableView<ProgrammingTask> view = (TableView<ProgrammingTask>) root.lookup("#tasksTableView");
		return view.getItems().stream().map(t -> t.indexProperty().get()).collect(Collectors.toList());
	}
}
