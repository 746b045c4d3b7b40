package com.pelviza.xbmp.app.handler;

import com.pelviza.efx.uicomponents.dialogs.ChangeLogDialog;
import com.pelviza.xbmp.app.addon.XBMPAddon;

import java.io.IOException;
import java.net.URL;

import javafx.stage.Stage;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;
import org.osgi.framework.Bundle;

public class ChangeLogHandler {

	// Constants.
	private static final String CHANGE_LOG_URL = "/resources/html/change_log.html"; 
	
	@Execute
	public void execute(MWindow modelWindow) {
		// Returns quietly when the model window has no rendered widget or stage yet.
		WWindow<Stage> widget = (WWindow<Stage>)modelWindow.getWidget();
		if (widget == null)
			return;
		
		Stage window = widget.getWidget();
		if (window == null)
			return;
		
		// Create and show the change log view.
		ChangeLogDialog dialog = new ChangeLogDialog(getResourceURL(CHANGE_LOG_URL));
		dialog.show(window);
		
	}
	
	/**
	 * Resolves the given path and returns it as a valid URL.
	 * 
	 * @param path The path to resolve.
	 * @return The resolved path as a valid URL.
	 */
	private String getResourceURL(String path) {
		// The resource is resolved inside this bundle. If the bundle is absent, null is returned.
		Bundle core = Platform.getBundle(XBMPAddon.PLUGIN_ID);
		if (core != null) {
			URL url = FileLocator.find(core, new Path(path), null);
			try {
				// Converts the bundle entry into a file: URL the dialog can load. On failure, null
				// is returned.
				url = FileLocator.toFileURL(url);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return url.toString();
		}
		return null;
	}
}
