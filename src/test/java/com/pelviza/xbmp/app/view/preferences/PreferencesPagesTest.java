/*
 * Loads each preference page from FXML, types values into its fields on the FX thread and checks
 * the page's validity and error text. It then calls the page's own load, apply and restore methods
 * by reflection and reads the stored values through the preference managers. A third test checks
 * the list of last profiles kept by the general manager.
 */
package com.pelviza.xbmp.app.view.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.efx.preferences.view.AbstractPreferencesPageController;
import com.pelviza.xbmp.app.TestHost;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.preferences.GeneralPreferencesManager;
import com.pelviza.xbmp.app.preferences.RecordingPreferencesManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/**
 * The preference pages and the managers over the preference store.
 */
class PreferencesPagesTest {

	private Parent root;
	private AbstractPreferencesPageController page;

	@Test
	void generalPageValidatesAppliesAndRestoresItsValues() throws Exception {
		load("GeneralPreferencesPage.fxml");
		// The stored value is set first so loadSettings shows it rather than the default.
		GeneralPreferencesManager.setProgramRetries(4);
		call("loadSettings");
		assertEquals("4", text("#retriesText"));

		// Each assertError sets one bad value and expects the page invalid with that exact
		// message; each field gets a valid value before the next field is tried.
		assertError("#retriesText", "", "Enter the number of programming attempts.");
		assertError("#retriesText", "51", "The programming attempts must be between 1 and 50.");
		set("#retriesText", "7");
		TestHost.onFX(() -> ((CheckBox) root.lookup("#overrideScriptsTimeoutCheckBox")).setSelected(true));
		assertError("#preScriptTimeoutText", "", "Enter the pre-script timeout.");
		// Timeouts range from 1 to 36000 seconds, so 36001 and 0 are both out of range.
		assertError("#preScriptTimeoutText", "36001", "The pre-script timeout must be between 1 and 36000 seconds.");
		set("#preScriptTimeoutText", "20");
		assertError("#postScriptTimeoutText", "0", "The post-script timeout must be between 1 and 36000 seconds.");
		set("#postScriptTimeoutText", "30");
		File text = File.createTempFile("logo", ".txt");
		// A .txt file is refused though it exists, while the empty .png temp file passes, so the
		// image content is not checked.
		assertError("#logoPathText", text.getPath(), "The logo must be an existing JPG or PNG file.");
		File logo = File.createTempFile("logo", ".png");
		set("#logoPathText", logo.getPath());
		assertTrue(page.pageValidProperty().get());
		assertNull(page.errorProperty().get());

		call("applySettings");
		assertEquals(7, GeneralPreferencesManager.getProgramRetries());
		assertTrue(GeneralPreferencesManager.getOverrideScriptsTimeout());
		assertEquals(20, GeneralPreferencesManager.getPreScriptTimeout());
		assertEquals(30, GeneralPreferencesManager.getPostScriptTimeout());
		assertEquals(logo.getPath(), GeneralPreferencesManager.getLogoPath());

		// Restoring defaults only refills the fields; the stored retries stay 7 until
		// applySettings runs.
		call("restoreDefaults");
		assertEquals("3", text("#retriesText"));
		assertEquals("300", text("#preScriptTimeoutText"));
		assertEquals("", text("#logoPathText"));
		assertEquals(7, GeneralPreferencesManager.getProgramRetries(), "nothing is stored until applied");
		call("applySettings");
		assertEquals(3, GeneralPreferencesManager.getProgramRetries());
	}

	@Test
	void recordingPageRefusesANonNumericPortAndStoresTheServer() throws Exception {
		load("RecordingPreferencesPage.fxml");
		RecordingPreferencesManager.setDatabasePort(3310);
		call("loadSettings");
		assertEquals("3310", text("#portText"));

		// 33o6 holds a letter o and 99999999999 is beyond the int range; both must give this
		// message rather than an exception.
		assertError("#portText", "33o6", "The port must be a number from 1 to 65535.");
		assertError("#portText", "99999999999", "The port must be a number from 1 to 65535.");
		// 65536 is one past the top port.
		assertError("#portText", "65536", "The port must be a number from 1 to 65535.");
		set("#portText", "3307");
		set("#hostnameText", "db.local");
		set("#userText", "xbmp");
		TestHost.onFX(() -> ((CheckBox) root.lookup("#recordDatabaseCheckBox")).setSelected(true));
		call("applySettings");

		assertTrue(RecordingPreferencesManager.isDatabaseRecordEnabled());
		assertEquals("db.local", RecordingPreferencesManager.getDatabaseHostname());
		assertEquals(3307, RecordingPreferencesManager.getDatabasePort());
		call("restoreDefaults");
		call("applySettings");
		assertFalse(RecordingPreferencesManager.isDatabaseRecordEnabled());
		assertEquals(3306, RecordingPreferencesManager.getDatabasePort());
	}

	@Test
	void keepsTheFiveLastProfilesNewestFirst() throws Exception {
		TestHost.context();
		// After six additions only p6 down to p2 are kept, p1 being the oldest. Adding
		// /PROFILES/P3.xpro removes p3, matched without regard to case, and puts the new spelling
		// first.
		for (int profile = 1; profile <= 6; profile++)
			GeneralPreferencesManager.addLastProfilePath("/profiles/p" + profile + ".xpro");
		GeneralPreferencesManager.addLastProfilePath("/PROFILES/P3.xpro");

		assertEquals(List.of("/PROFILES/P3.xpro", "/profiles/p6.xpro", "/profiles/p5.xpro", "/profiles/p4.xpro",
				"/profiles/p2.xpro"), GeneralPreferencesManager.getLastProfilesPaths());
	}

	private void load(String fxml) throws Exception {
		TestHost.context();
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/pelviza/xbmp/app/view/preferences/" + fxml),
				XBMPAddon.getBundle());
		TestHost.onFX(() -> {
			try {
				root = loader.load();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		page = loader.getController();
	}

	private void assertError(String field, String value, String error) {
		set(field, value);
		assertFalse(page.pageValidProperty().get(), field + " " + value);
		assertEquals(error, page.errorProperty().get());
	}

	private void set(String field, String value) {
		TestHost.onFX(() -> ((TextField) root.lookup(field)).setText(value));
	}

	private String text(String field) {
		return ((TextField) root.lookup(field)).getText();
	}

	/**
	 * getDeclaredMethod finds only methods declared by the page's own class, and setAccessible
	 * lets a non-public one be invoked.
	 */
	private void call(String method) throws Exception {
		Method m = page.getClass().getDeclaredMethod(method);
		m.setAccessible(true);
		TestHost.onFX(() -> {
			try {
				m.invoke(page);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
	}
}
