/*
 * Stand-in for the native launcher of the JavaFX e4 product: runs Equinox (EclipseStarter) with the
 * application of the product, shuts the framework down when the application ends and exits with its
 * exit code (23 asks the script stubs/xbmp for a restart).
 */
package xbmp.stubs.launcher;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * The launcher main class.
 */
public class Launcher {

	private static final int EXIT_ERROR = 13;

	private Launcher() {
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> properties = new HashMap<>();
		properties.put(EclipseStarter.PROP_NOSHUTDOWN, "false"); //$NON-NLS-1$
		properties.put("osgi.compatibility.bootdelegation", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		EclipseStarter.setInitialProperties(properties);
		Object result = EclipseStarter.run(args, null);
		System.exit(result instanceof Integer ? (Integer) result : EXIT_ERROR);
	}
}
