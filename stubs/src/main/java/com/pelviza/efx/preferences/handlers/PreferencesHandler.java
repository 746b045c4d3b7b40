/*
 * Stand-in for the maker's preferences library (com.pelviza.efx.preferences): the handler that opens the
 * preferences dialog.
 */
package com.pelviza.efx.preferences.handlers;

import com.pelviza.efx.preferences.view.PreferencesDialog;

import java.io.IOException;

import javafx.stage.Stage;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;

/**
 * Opens the preferences dialog.
 */
public class PreferencesHandler {

	@Execute
	@SuppressWarnings("unchecked")
	public void execute(MWindow window) throws IOException {
		WWindow<Stage> widget = (WWindow<Stage>) window.getWidget();
		new PreferencesDialog(widget == null ? null : widget.getWidget()).show();
	}
}
