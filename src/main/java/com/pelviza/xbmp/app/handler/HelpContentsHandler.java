/*
 * Opens the online help page in the system's default browser through the AWT Desktop API. When
 * that fails, it logs the error and shows an error dialog that includes the page address.
 */
package com.pelviza.xbmp.app.handler;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbmp.app.addon.XBMPAddon;

import java.awt.Desktop;
import java.net.URI;
import java.text.MessageFormat;

import org.eclipse.e4.core.di.annotations.Execute;

public class HelpContentsHandler {

	// Constants.
	private static final String XBMP_DOC_PAGE = "https://docs.example/xbmp/default.htm";

	public static final String XBMP_DRIVERS_DOC_PAGE = "https://docs.example/xbmp/default.htm#tasks/t_install_usb_drivers_cell_modems.htm"; 

	@Execute
	public void execute() {
		// Help contents are web-based, launch the default browser.
		if(Desktop.isDesktopSupported()){
			try {
				// Open browser and navigate to the documents page.
				Desktop.getDesktop().browse(new URI(XBMP_DOC_PAGE));
			} catch (Exception e) {
				AppLogger.logError(e.getMessage(), e, XBMPAddon.class);
				XBMPAddon.openError(XBMPAddon.getBundle().getString("error.opening_doc_title"), 
						MessageFormat.format(XBMPAddon.getBundle().getString("error.opening_doc"), XBMP_DOC_PAGE));
			} 
		}else{
			AppLogger.logError("Error opening help contents, desktop not supported", XBMPAddon.class);
			XBMPAddon.openError(XBMPAddon.getBundle().getString("error.opening_doc_title"), 
					MessageFormat.format(XBMPAddon.getBundle().getString("error.opening_doc"), XBMP_DOC_PAGE));
		}
	}
}
