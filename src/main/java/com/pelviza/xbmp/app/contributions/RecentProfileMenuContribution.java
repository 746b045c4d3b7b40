/*
 * Fills a dynamic menu with one direct menu item for each stored recent profile path, and the list
 * is rebuilt each time the menu is about to show. Each item's label carries its path. Its
 * contribution URI routes a click to LoadRecentProfileHandler, which reads that label back as the
 * profile to open.
 */
package com.pelviza.xbmp.app.contributions;

import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.preferences.GeneralPreferencesManager;
import com.pelviza.xbmp.app.utils.ImagesBundle;

import java.util.List;

import org.eclipse.e4.ui.di.AboutToShow;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class RecentProfileMenuContribution {

	// Constants.
	private static final String CONTRIBUTION_URI = "bundleclass://com.pelviza.xbmp.app/com.pelviza.xbmp.app.handler.LoadRecentProfileHandler";
	private static final String ICON_URI = XBMPAddon.CONTRIBUTOR_URI + "/" + ImagesBundle.MENU_PROFILE_CONTRIBUTION;

	@AboutToShow
	public void aboutToShow(List<MMenuElement> items, EModelService modelService) {
		// Add a menu item for each recent profile path stored in preferences.
		for (String path : GeneralPreferencesManager.getLastProfilesPaths()) {
			// add a new menu item and set its properties
			MDirectMenuItem dynamicItem = modelService.createModelElement(MDirectMenuItem.class);
			// The label is the only place the path is kept, and LoadRecentProfileHandler reads it
			// back as a file path, so it must stay the raw path.
			dynamicItem.setLabel(path);
			dynamicItem.setContributorURI(XBMPAddon.CONTRIBUTOR_URI);
			dynamicItem.setContributionURI(CONTRIBUTION_URI);
			dynamicItem.setIconURI(ICON_URI);
			items.add(dynamicItem);
		}
	}
}
