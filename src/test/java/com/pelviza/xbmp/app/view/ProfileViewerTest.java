/*
 * Checks the profile setting rows and the profile viewer for the zigbee and cellular test
 * profiles. commands registers ViewerHandler for two command ids, so pressing a special function
 * button stores the command parameters in received. session parses a profile and makes it the
 * addon session, after which the rows and views are loaded from FXML with the addon bundle.
 */
package com.pelviza.xbmp.app.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xbmp.app.TestHost;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.functions.BluetoothAuthenticationSpecialFunction;
import com.pelviza.xbmp.app.handler.BluetoothAuthenticationHandler;
import com.pelviza.xbmp.app.models.ProgrammingSession;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeSettingButton;
import com.pelviza.xctung.firmware.tools.ZIPProfileParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.junit.jupiter.api.Test;

/**
 * The profile viewer, its settings and its special functions.
 */
class ProfileViewerTest {

	private static final String PARAMETERS = "com.pelviza.xbmp.app.commandParameters.";
	/**
	 * Static so the handler instances registered with the commands and the tests share one map.
	 */
	private static final Map<String, String> received = new HashMap<>();

	/**
	 * Stands for the viewer handlers of the special function commands.
	 */
	public static class ViewerHandler {
		/**
		 * Every parameter is optional, so a command sent without one of them injects null and
		 * overwrites the old value.
		 */
		@Execute
		public void execute(@Optional @Named(PARAMETERS + "salt") String salt, @Optional @Named(PARAMETERS + "verifier") String verifier,
				@Optional @Named(PARAMETERS + "publicKey") String publicKey) {
			received.put("salt", salt);
			received.put("verifier", verifier);
			received.put("publicKey", publicKey);
		}
	}

	@Test
	void theSpecialFunctionsRunTheirCommandWithTheValuesOfTheProfile() throws Exception {
		ProgrammingSession session = session("zigbee");
		commands();

		// Function 1 sends the salt and verifier from the profile and function 2 sends the public
		// key.
		press(button(session, 1), session.getXBeeProfile());
		assertEquals("1F2E3D4C", received.get("salt"));
		assertEquals("0A0B0C0D1A1B1C1D2A2B2C2D3A3B3C3D", received.get("verifier"));
		press(button(session, 2), session.getXBeeProfile());
		assertEquals("03B4F1A2C3D4E5F60718293A4B5C6D7E8F90A1B2C3D4E5F60718293A4B5C6D7E8F", received.get("publicKey"));

		// The real handler replaces the recording one here; the next call to commands or session
		// puts the recording one back.
		TestHost.command("com.pelviza.xbmp.app.commands.openBluetoothAuth", new BluetoothAuthenticationHandler(), PARAMETERS + "salt", PARAMETERS + "verifier");
		// Leaving out the $S setting runs the function for a profile without a salt, which still
		// has to open the viewer window.
		List<AbstractXBeeSetting> withoutSalt = session.getXBeeFirmware().getAtSettings().stream()
				.filter(s -> !"$S".equals(s.getATCommand())).collect(Collectors.toList());
		Stage[] viewer = new Stage[1];
		TestHost.onFX(() -> {
			new BluetoothAuthenticationSpecialFunction().runFunction(withoutSalt);
			// The viewer is found among the open windows by its title.
			Window.getWindows().stream().filter(w -> w instanceof Stage && "Bluetooth authentication".equals(((Stage) w).getTitle()))
					.findFirst().ifPresent(w -> viewer[0] = (Stage) w);
		});
		assertNotNull(viewer[0], "the viewer of a profile without a salt");
		TestHost.onFX(viewer[0]::close);
	}

	@Test
	void profileSettingsAreTheOnesTheProfileSetsAndTheSpecialFunctionsItUses() throws Exception {
		ProgrammingSession zigbee = session("zigbee");
		XBeeProfile profile = zigbee.getXBeeProfile();
		commands();

		// ID is set by the zigbee profile and SC is not, and the function 1 button counts as a
		// profile setting too.
		assertTrue(setting(setting(zigbee, "ID"), profile).isProfileSetting());
		assertFalse(setting(setting(zigbee, "SC"), profile).isProfileSetting());
		assertTrue(setting(button(zigbee, 1), profile).isProfileSetting());
		assertFalse(new BluetoothAuthenticationSpecialFunction().isProfileSetting(session("cellular").getXBeeProfile()));
	}

	@Test
	void theViewerShowsTheProfileItsFileSystemAndItsScripts() throws Exception {
		Map<String, Object> zigbee = viewer(session("zigbee"));
		assertEquals("XB3-24 - Zigbee 3.0 TH - 1009", ((Label) zigbee.get("firmwareVersionLabel")).getText());
		assertEquals("Only if the version differs", ((Label) zigbee.get("flashPolicyLabel")).getText());
		assertEquals(5, ((VBox) zigbee.get("profileSettingsBox")).getChildren().size());
		assertEquals(5, ((VBox) zigbee.get("settingsBox")).getChildren().size());
		assertFalse(((Tab) zigbee.get("fileSystemTab")).isDisabled());
		assertFalse(((Tab) zigbee.get("scriptsTab")).isDisabled());
		assertEquals("sh pre.sh", ((TextField) zigbee.get("preScriptText")).getText());

		Map<String, Object> cellular = viewer(session("cellular"));
		assertEquals("20.00.522", ((Label) cellular.get("modemLabel")).getText());
		assertTrue(((Tab) cellular.get("fileSystemTab")).isDisabled());
		assertTrue(((Tab) cellular.get("scriptsTab")).isDisabled());
	}

	private static ProgrammingSession session(String profile) throws Exception {
		// commands runs first so the recording handler is in place whatever the previous test
		// registered.
		commands();
		ProgrammingSession session = new ProgrammingSession(
				ZIPProfileParser.parseProfile(TestHost.profile(profile).getPath(), XBMPAddon.PROFILE_TEMP_DIR));
		XBMPAddon.setSession(session);
		return session;
	}

	private static void commands() throws Exception {
		TestHost.command("com.pelviza.xbmp.app.commands.openBluetoothAuth", new ViewerHandler(), PARAMETERS + "salt", PARAMETERS + "verifier");
		TestHost.command("com.pelviza.xbmp.app.commands.openFsPublicKey", new ViewerHandler(), PARAMETERS + "publicKey");
	}

	private static AbstractXBeeSetting button(ProgrammingSession session, int function) {
		return session.getXBeeFirmware().getAtSettings().stream()
				.filter(s -> s instanceof XBeeSettingButton && ((XBeeSettingButton) s).getFunctionNumber() == function).findFirst().get();
	}

	private static AbstractXBeeSetting setting(ProgrammingSession session, String command) {
		return session.getXBeeFirmware().getAtSettings().stream().filter(s -> command.equals(s.getATCommand())).findFirst().get();
	}

	private static void press(AbstractXBeeSetting button, XBeeProfile profile) throws Exception {
		ProfileSettingController controller = setting(button, profile);
		// Cleared first, so received holds only what this press sends.
		received.clear();
		TestHost.onFX(controller::handleSpecialFunctionPressed);
	}

	/**
	 * Loads one setting row and passes the setting and profile to its controller on the FX thread.
	 */
	private static ProfileSettingController setting(AbstractXBeeSetting setting, XBeeProfile profile) throws Exception {
		FXMLLoader loader = loader("ProfileSetting.fxml");
		TestHost.onFX(() -> ((ProfileSettingController) loader.getController()).setSetting(setting, profile));
		return loader.getController();
	}

	/**
	 * Loaded right after session() made a session the addon session; the namespace maps fx:id
	 * names to the loaded nodes.
	 */
	private static Map<String, Object> viewer(ProgrammingSession session) throws Exception {
		return loader("ProfileViewer.fxml").getNamespace();
	}

	private static FXMLLoader loader(String fxml) throws Exception {
		TestHost.context();
		FXMLLoader loader = new FXMLLoader(ProfileViewerTest.class.getResource("/com/pelviza/xbmp/app/view/" + fxml), XBMPAddon.getBundle());
		// Loading runs on the FX thread, and a checked exception is rethrown unchecked because the
		// lambda can't throw it.
		TestHost.onFX(() -> {
			try {
				loader.load();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return loader;
	}
}
