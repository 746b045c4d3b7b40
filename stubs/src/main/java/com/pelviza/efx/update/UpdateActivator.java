/*
 * Stand-in for the maker's update library (com.pelviza.efx.update): creates the update manager a plug-in
 * contributes to the extension point xbmp.stubs.updateManager and checks for updates in the background.
 */
package com.pelviza.efx.update;

import java.io.File;

import javafx.stage.Stage;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;
import org.osgi.framework.Version;

/**
 * Starts the update service.
 */
public class UpdateActivator {

	public static final String EXTENSION_POINT = "xbmp.stubs.updateManager"; //$NON-NLS-1$

	private UpdateActivator() {
	}

	/**
	 * Creates the contributed update manager and starts a silent check.
	 *
	 * @param context The context of the main window.
	 */
	@SuppressWarnings("unchecked")
	public static void init(IEclipseContext context) {
		IConfigurationElement[] elements = RegistryFactory.getRegistry().getConfigurationElementsFor(EXTENSION_POINT);
		if (elements.length == 0)
			return;
		AbstractUpdateManager manager;
		try {
			manager = (AbstractUpdateManager) elements[0].createExecutableExtension("class"); //$NON-NLS-1$
		} catch (CoreException e) {
			System.err.println("Could not create the update manager: " + e.getMessage()); //$NON-NLS-1$
			return;
		}
		MWindow window = context.get(MWindow.class);
		WWindow<Stage> widget = window == null ? null : (WWindow<Stage>) window.getWidget();
		Version version = Platform.getProduct().getDefiningBundle().getVersion();
		AbstractUpdateManager.configure(widget == null ? null : widget.getWidget(), context.get(IWorkbench.class),
				version.getMajor() + "." + version.getMinor() + "." + version.getMicro(), //$NON-NLS-1$ //$NON-NLS-2$
				new File(Platform.getInstallLocation().getURL().getPath()));
		manager.start(true);
	}
}
