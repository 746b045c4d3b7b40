/*
 * Checks that a session comes back unchanged from its CSV file, that bad CSV input gives no
 * session but an error message, the CSV, PDF and device list exports, and the three answers of the
 * exit dialog. Sessions come from the zigbee test profile through session(), and registries()
 * gives three fixed records, two successes and one error. records and settings turn lists into
 * strings so whole lists compare by value.
 */
package com.pelviza.xbmp.app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xbmp.app.TestHost;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.models.CSVRecorder;
import com.pelviza.xbmp.app.models.CloseAppResult;
import com.pelviza.xbmp.app.models.ProfileData;
import com.pelviza.xbmp.app.models.ProgrammingRegistry;
import com.pelviza.xbmp.app.models.ProgrammingSession;
import com.pelviza.xbmp.app.models.ProgrammingStatus;
import com.pelviza.xbmp.app.view.CloseAppDialogController;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.tools.ZIPProfileParser;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

/**
 * The CSV recording of a session, its recovery, its reports and the exit dialog.
 */
class SessionReportsTest {

	@Test
	void theCsvRecordedDuringASessionParsesBackToTheSameSession() throws Exception {
		ProgrammingSession session = session();
		XBMPAddon.setSession(session);
		CSVRecorder recorder = new CSVRecorder(TestHost.context());
		recorder.startRecording();
		// Registries are sent only once the header is in the file, so each record lands below it.
		TestHost.waitFor("the recording", 10, () -> read(CSVRecorder.CSV_SESSION_FILE).contains(CSVRecorder.PROGRAMMING_REGISTRY_TABLE_HEADER));
		for (ProgrammingRegistry registry : registries()) {
			session.addRegistry(registry);
			// Each registry is added to the session and also announced with
			// PROGRAMMING_TASK_FINISHED, as a finished task is.
			TestHost.broker().send("PROGRAMMING_TASK_FINISHED", Map.of("REGISTRY", registry));
		}
		session.endSession(125, 40);
		TestHost.broker().send("STOP_PROCESS", null);
		// A total time of 125 seconds is written as 00:02:05, so seeing that text means the
		// closing session line is in the file.
		TestHost.waitFor("the final session line", 10, () -> read(CSVRecorder.CSV_SESSION_FILE).contains("00:02:05"));

		ProgrammingSession parsed = SessionParser.parseSession(CSVRecorder.CSV_SESSION_FILE);

		// Times are compared in whole seconds, by dividing the milliseconds by 1000.
		assertEquals(session.getStartTime().getTime() / 1000, parsed.getStartTime().getTime() / 1000);
		assertEquals(session.getEndTime().getTime() / 1000, parsed.getEndTime().getTime() / 1000);
		assertEquals(125, parsed.getTotalTime());
		assertEquals(40, parsed.getTimePerModule());
		ProfileData expected = session.getProfileData();
		ProfileData actual = parsed.getProfileData();
		// Each getter is applied to both profiles, so one assertion covers every listed field.
		for (Function<ProfileData, Object> field : List.<Function<ProfileData, Object>>of(ProfileData::getProfilePath,
				ProfileData::getFirmwareInformation, ProfileData::getHardwareVersion, ProfileData::getFlashPolicy,
				ProfileData::shouldResetSettings, ProfileData::getProfileDescription, ProfileData::getBootloaderVersion,
				ProfileData::getFileSystemSummary, ProfileData::getPreScriptCommand, ProfileData::getPostScriptCommand))
			assertEquals(field.apply(expected), field.apply(actual));
		// The file system path is expected to be null after parsing, unlike the summary compared
		// above.
		assertNull(actual.getFileSystemPath());
		assertEquals(settings(expected.getProfileSettings()), settings(actual.getProfileSettings()));
		assertEquals(records(session.getRegistry()), records(parsed.getRegistry()));
	}

	@Test
	void aRecordIndexThatIsNoNumberGivesNoSessionAndTheError() throws Exception {
		TestHost.context();
		File file = File.createTempFile("session", ".csv");
		// The header is followed by one record whose index is A instead of a number.
		Files.writeString(file.toPath(), CSVRecorder.PROGRAMMING_REGISTRY_TABLE_HEADER + "\r\nA,Success,"
				+ TimeUtils.DATE_FORMAT.format(new Date()) + ",Board 1 - Slot 1,00:10,0013A20040000001,\"ok\"\r\n");

		assertNull(SessionParser.parseSession(file));
		// The parse error text follows a fixed prefix.
		assertEquals("The session file could not be read: For input string: \"A\"", SessionParser.getErrorMessage());
	}

	@Test
	void exportsTheSessionAsCsvAndAsPdfUnderTheLogo() throws Exception {
		ProgrammingSession session = session();
		registries().forEach(session::addRegistry);
		session.endSession(125, 40);
		File csv = File.createTempFile("report", ".csv");
		File pdf = File.createTempFile("report", ".pdf");

		// Both exports return null when they succeed.
		assertNull(CSVRecorder.exportSession(session, csv));
		assertNull(SessionExporter.exportPDF(session, pdf));

		assertEquals(records(session.getRegistry()), records(SessionParser.parseSession(csv).getRegistry()));
		try (PDDocument document = PDDocument.load(pdf)) {
			String text = new PDFTextStripper().getText(document);
			// An image object on the first page shows the logo was drawn.
			assertTrue(document.getPage(0).getResources().getXObjectNames().iterator().hasNext(), "the logo");
			assertTrue(text.contains("Profile: " + session.getProfileData().getProfilePath()));
			// Two of three records succeeded; 2 of 3 shows as 66 %, so the percentage is cut
			// rather than rounded.
			assertTrue(text.contains("Successes: 2 (66 %)"));
			assertTrue(text.contains("NI (Node Identifier) | COORDINATOR"));
			for (ProgrammingRegistry registry : session.getRegistry())
				assertTrue(text.contains(registry.getUniqueAddress()), registry.getUniqueAddress());
		}
	}

	@Test
	void theDeviceListHoldsTheProgrammedDevicesOnly() throws Exception {
		ProgrammingSession session = session();
		registries().forEach(session::addRegistry);
		File list = File.createTempFile("devices", ".csv");

		assertNull(SessionExporter.writeDeviceList(session, list));

		// Only the SUCCESS records, numbers 1 and 3, are listed; each address is split into two
		// 8-digit groups after two groups of zeros, so 0013A20040000001 becomes
		// 00000000-00000000-0013A200-40000001.
		assertEquals(List.of("Device ID", "00000000-00000000-0013A200-40000001", "00000000-00000000-0013A200-40000003"),
				Files.readAllLines(list.toPath()));
	}

	@Test
	void theExitDialogAnswersSaveExitOrCancel() throws Exception {
		assertEquals(CloseAppResult.SAVE, closeDialog("Save"));
		assertEquals(CloseAppResult.EXIT, closeDialog("Exit without saving"));
		assertEquals(CloseAppResult.CANCEL, closeDialog("Cancel"));
		// A null label matches no button, so the dialog is only closed and its result is CANCEL.
		assertEquals(CloseAppResult.CANCEL, closeDialog(null));
	}

	/**
	 * Loads the dialog, shows it, fires the button whose text equals the label and closes the
	 * stage, all on the FX thread; the result is then read from the controller.
	 */
	private static CloseAppResult closeDialog(String button) throws Exception {
		TestHost.context();
		FXMLLoader loader = new FXMLLoader(SessionReportsTest.class.getResource("/com/pelviza/xbmp/app/view/CloseAppDialogLayout.fxml"),
				XBMPAddon.getBundle());
		Stage[] stage = new Stage[1];
		TestHost.onFX(() -> {
			try {
				Parent root = loader.load();
				stage[0] = new Stage();
				stage[0].setScene(new Scene(root));
				stage[0].show();
				for (Node node : root.lookupAll(".button")) {
					if (((Button) node).getText().equals(button))
						((Button) node).fire();
				}
				stage[0].close();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertFalse(stage[0].isShowing());
		return ((CloseAppDialogController) loader.getController()).getDialogResult();
	}

	private static ProgrammingSession session() throws Exception {
		TestHost.context();
		ProgrammingSession session = new ProgrammingSession(
				ZIPProfileParser.parseProfile(TestHost.profile("zigbee").getPath(), XBMPAddon.PROFILE_TEMP_DIR));
		session.startSession();
		return session;
	}

	/**
	 * All three records share one date; the first and third succeed and the second has a hardware
	 * mismatch.
	 */
	private static List<ProgrammingRegistry> registries() {
		Date date = new Date();
		return List.of(
				new ProgrammingRegistry(1, "0013A20040000001", date, ProgrammingStatus.SUCCESS, "00:41", "Board 1 - Slot 1", "0x50",
						"Programmed successfully###Firmware 1009 flashed; 11 settings written"),
				new ProgrammingRegistry(2, "0013A20040000002", date, ProgrammingStatus.ERROR, "00:05", "Board 1 - Slot 2", "0x54",
						"The module hardware 0x54 does not match the profile hardware 0x50"),
				new ProgrammingRegistry(3, "0013A20040000003", date, ProgrammingStatus.SUCCESS, "01:02", "Board 2 - Slot 6", "0x50",
						"Programmed successfully"));
	}

	/**
	 * Each setting becomes command|name|value so the lists compare by their values.
	 */
	private static List<String> settings(List<AbstractXBeeSetting> settings) {
		return settings.stream().map(s -> s.getATCommand() + "|" + s.getName() + "|" + s.getCurrentValue()).collect(Collectors.toList());
	}

	/**
	 * Joins seven fields of each record with |, so two lists match only when every record matches
	 * in all of them.
	 */
	private static List<String> records(List<ProgrammingRegistry> records) {
		return records.stream().map(r -> String.join("|", String.valueOf(r.getIndex()), r.getStatus().name(),
				r.getDateString(), r.getSocket(), r.getElapsed(), r.getUniqueAddress(), r.getDetails())).collect(Collectors.toList());
	}

	/**
	 * Returns an empty string for a missing or unreadable file, so the waitFor conditions keep
	 * polling instead of throwing.
	 */
	private static String read(File file) {
		try {
			return file.isFile() ? Files.readString(file.toPath()) : "";
		} catch (Exception e) {
			return "";
		}
	}
}
