package com.pelviza.xbmp.app.handler;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.models.ProgrammingSession;
import com.pelviza.xbmp.app.utils.SessionExporter;

import javafx.stage.Stage;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;

/**
 * Command handler class of the 'exports the devices list to an CSV file compatible for Digi Remote Manager'
 * 
 * @see SessionExporter#exportDeviceListForDrm
 */
public class ExportDrmHandler {
	
	/**
	 * Exports the devices list of the current session for Digi Remote Manager.
	 * 
	 * @param evBroker The event broker.
	 * @param window The window that contains this handler.
	 */
	@Execute
	public void execute(IEventBroker evBroker, MWindow window) {
		// window widget
		WWindow windowWidget = (WWindow)window.getWidget();
		// A missing widget, stage or session ends the command silently, with no export and no
		// message.
		if (windowWidget == null) return;
		
		// stage
		Stage stage = (Stage)windowWidget.getWidget();
		if(stage == null) return;
		
		// get the session from add-on
		ProgrammingSession session = XBMPAddon.getSession();
		if (session == null) return;
        
        SessionExporter.exportDeviceListForDrm(session, stage);
	}
	
	@CanExecute
	public boolean canExecute() {
		ProgrammingSession session = XBMPAddon.getSession();
		// Enabled only when a session exists, has finished, uses the cellular protocol and no
		// other process is running; any other state disables the command.
		if (session != null && session.isFinished() && !XBMPAddon.isProcessRunning() &&
				(session.getXBeeProtocol() == XBeeProtocol.CELLULAR))
			return true;
		return false;
	}
	
}
