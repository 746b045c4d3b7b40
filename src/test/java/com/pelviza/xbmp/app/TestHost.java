package com.pelviza.xbmp.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.preferences.XBMPPreferencesInitializer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;

import org.eclipse.core.commands.IParameter;
import org.eclipse.e4.core.commands.CommandServiceAddon;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UISynchronize;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

import xbmp.stubs.device.MultiProgrammer;
import xbmp.stubs.host.FxUISynchronize;

/**
 * Joins the project's classes in the test JVM as the host joins them in XBMP: JavaFX running, the
 * application context with the session variables that SplashService declares and the host's
 * UISynchronize, XBMPAddon's context, the
 * preference defaults of XBMPPreferencesInitializer, an event broker that delivers on the JavaFX
 * thread, and platform:/plugin URLs to the bundle's resources.
 */
public final class TestHost {

	private static IEclipseContext context;

	private TestHost() {
	}

	/**
	 * Returns the application context, setting the host up on the first call.
	 *
	 * @return The context.
	 */
	public static synchronized IEclipseContext context() throws Exception {
		if (context != null)
			return context;
		CountDownLatch started = new CountDownLatch(1);
		Platform.setImplicitExit(false);
		Platform.startup(started::countDown);
		started.await();
		context = EclipseContextFactory.create("test"); //$NON-NLS-1$
		context.set(IEventBroker.class, new Broker());
		context.set(UISynchronize.class, new FxUISynchronize());
		Map<String, Object> variables = new HashMap<>();
		variables.put(XBMPAddon.PROPERTY_SESSION, null);
		variables.put(XBMPAddon.PROPERTY_IS_RUNNING, Boolean.FALSE);
		variables.put(XBMPAddon.PROPERTY_MODULES_PROGRAMMED, Integer.valueOf(0));
		variables.put(XBMPAddon.PROPERTY_TEST_MODE, Boolean.FALSE);
		variables.put(XBMPAddon.PROPERTY_TEST_LOOPS, Integer.valueOf(-1));
		for (Map.Entry<String, Object> variable : variables.entrySet()) {
			context.set(variable.getKey(), variable.getValue());
			context.declareModifiable(variable.getKey());
		}
		Field field = XBMPAddon.class.getDeclaredField("eclipseContext"); //$NON-NLS-1$
		field.setAccessible(true);
		field.set(null, context);
		new XBMPPreferencesInitializer().initializeDefaultPreferences();
		URL.setURLStreamHandlerFactory(protocol -> !"platform".equals(protocol) ? null : new URLStreamHandler() { //$NON-NLS-1$
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				// platform:/plugin/<bundle>/<path>: the bundle's resources are on the class path here.
				String path = url.getPath().replaceFirst("^/plugin/[^/]+/", ""); //$NON-NLS-1$ //$NON-NLS-2$
				return TestHost.class.getClassLoader().getResource(path).openConnection();
			}
		});
		return context;
	}

	/**
	 * Returns the context with the e4 command and handler services of the model's command addon.
	 */
	public static IEclipseContext commands() throws Exception {
		if (context().get(ECommandService.class) == null)
			ContextInjectionFactory.make(CommandServiceAddon.class, context);
		return context;
	}

	/**
	 * Defines a command with optional parameters and activates its handler.
	 */
	@SuppressWarnings("restriction")
	public static void command(String id, Object handler, String... parameters) throws Exception {
		ECommandService commands = commands().get(ECommandService.class);
		IParameter[] definitions = new IParameter[parameters.length];
		for (int i = 0; i < parameters.length; i++)
			definitions[i] = new org.eclipse.e4.ui.internal.workbench.Parameter(parameters[i], parameters[i], null, null, true);
		commands.defineCommand(id, id, null, commands.defineCategory("test", "Test", null), definitions); //$NON-NLS-1$ //$NON-NLS-2$
		context.get(EHandlerService.class).activateHandler(id, handler);
	}

	/**
	 * Returns the event broker of the context.
	 */
	public static IEventBroker broker() throws Exception {
		return context().get(IEventBroker.class);
	}

	/**
	 * Runs the given work on the JavaFX thread and waits for it.
	 */
	public static void onFX(Runnable runnable) {
		FxUISynchronize.runAndWait(runnable);
	}

	/**
	 * Waits until the condition holds, failing after the given seconds.
	 */
	public static void waitFor(String what, long seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "Timed out waiting for " + what); //$NON-NLS-1$
			Thread.sleep(100);
		}
	}

	/**
	 * Points the simulated Multi Programmer at a new empty folder.
	 *
	 * @return The device folder.
	 */
	public static File newDevice() throws IOException {
		File folder = Files.createTempDirectory("xbmp-device").toFile(); //$NON-NLS-1$
		System.setProperty(MultiProgrammer.FOLDER_PROPERTY, folder.getPath());
		return folder;
	}

	/**
	 * Builds the *.xpro profile of one of the sample profiles.
	 *
	 * @param name The folder of the sample under samples/.
	 * @return The profile file.
	 */
	public static File profile(String name) throws IOException {
		Path source = new File("../samples", name).toPath(); //$NON-NLS-1$
		File profile = File.createTempFile(name, ".xpro"); //$NON-NLS-1$
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(profile.toPath()));
				Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				zip.putNextEntry(new ZipEntry(source.relativize(file).toString().replace('\\', '/')));
				zip.write(Files.readAllBytes(file));
				zip.closeEntry();
			}
		}
		return profile;
	}

	/**
	 * Records the events sent on the given topics.
	 */
	public static List<Event> record(String... topics) throws Exception {
		List<Event> events = new CopyOnWriteArrayList<>();
		for (String topic : topics)
			broker().subscribe(topic, events::add);
		return events;
	}

	/**
	 * An event broker delivering each event to the handlers of its topic on the JavaFX thread, as the
	 * e4 broker of the host does.
	 */
	private static class Broker implements IEventBroker {

		private final List<Object[]> subscriptions = new CopyOnWriteArrayList<>();

		@Override
		public boolean send(String topic, Object data) {
			Map<String, Object> properties = new HashMap<>();
			if (data instanceof Map)
				((Map<?, ?>) data).forEach((key, value) -> properties.put(key.toString(), value));
			Event event = new Event(topic, properties);
			List<EventHandler> handlers = new ArrayList<>();
			for (Object[] subscription : subscriptions) {
				String pattern = (String) subscription[0];
				if (pattern.equals(topic) || pattern.endsWith("*") && topic.startsWith(pattern.substring(0, pattern.length() - 1))) //$NON-NLS-1$
					handlers.add((EventHandler) subscription[1]);
			}
			for (EventHandler handler : handlers)
				onFX(() -> handler.handleEvent(event));
			return true;
		}

		@Override
		public boolean post(String topic, Object data) {
			new Thread(() -> send(topic, data)).start();
			return true;
		}

		@Override
		public boolean subscribe(String topic, EventHandler eventHandler) {
			subscriptions.add(new Object[] { topic, eventHandler });
			return true;
		}

		@Override
		public boolean subscribe(String topic, String filter, EventHandler eventHandler, boolean headless) {
			return subscribe(topic, eventHandler);
		}

		@Override
		public boolean unsubscribe(EventHandler eventHandler) {
			return subscriptions.removeIf(subscription -> subscription[1] == eventHandler);
		}
	}
}
