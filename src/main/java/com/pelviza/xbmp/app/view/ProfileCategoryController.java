package com.pelviza.xbmp.app.view;

import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeCategory;
import com.pelviza.xctung.firmware.models.XBeeProfile;

import java.util.ArrayList;

import javafx.fxml.FXML;
import javafx.scene.control.Accordion;
import javafx.scene.control.TitledPane;

/**
 * Controller class for the XBee category editor.
 * 
 * @see AbstractProfileSettingController
 *
 */
public class ProfileCategoryController extends AbstractProfileSettingController {
	
	// FXML elements.
	@FXML private TitledPane categoryPane;
	@FXML private Accordion categoryAcordion;
	
	// Variables.
	private ArrayList<ProfileCategoryController> xbeeCategories = new ArrayList<ProfileCategoryController>();

	/**
	 * Class constructor. Instantiates a new {@code ProfileCategoryController}.
	 */
	public ProfileCategoryController() {
		// Required empty public constructor.
	}

	/**
	 * Populates the category object into the UI of the category editor, calling internal
	 * {@code addCategory} and {@code addSetting} methods to show the sub-categories and
	 * settings.
	 * 
	 * @param category XBeeCategory to be added to the category editor.
	 * @param profile XBeeProfile that is under editing status.
	 * @param onlyProfileSetting {@code true} if only in-profile settings have to be
	 *                           displayed, {@code false} to display all settings.
	 * 
	 * @see XBeeCategory
	 * @see XBeeProfile
	 */
	public void populateCategory(XBeeCategory category, XBeeProfile profile,
			boolean onlyProfileSetting) {
		// Set the Category name.
		categoryPane.setText(category.getName());
		
		// Add all available visible categories.
		for (XBeeCategory tempCategory : category.getCategories()) {
			// Sub-categories are added before settings, so they come first in the box. Hidden
			// sub-categories are never loaded, so expand and collapse skip them.
			if (tempCategory.isVisible()) {
				ProfileCategoryController ctrl = addCategory(tempCategory, profile, onlyProfileSetting);
				// Entries only accumulate. Calling populateCategory again appends duplicates.
				xbeeCategories.add(ctrl);
			}
		}
		
		// Add all available visible settings.
		for (AbstractXBeeSetting tempSetting : category.getSettings())
			if (tempSetting.isVisible())
				addSetting(tempSetting, profile, onlyProfileSetting);
		
		// Runs after all children are added, so this pane opens inside its accordion.
		categoryAcordion.setExpandedPane(categoryPane);
	}
	
	/**
	 * Expands this category.
	 */
	public void expandCategory() {
		
		// Expand sub controller
		for(ProfileCategoryController controller: xbeeCategories) {
			// Recurses depth-first, expanding children before this pane.
			controller.expandCategory();
		}
		
		// Expand this controller
		categoryPane.setExpanded(true);		
	}
		
	/**
	 * Collapses this category.
	 */
	public void collapseCategory() {
		
		//Collapse sub controllers
		for(ProfileCategoryController controller: xbeeCategories) {
			// Recurses depth-first, collapsing children before this pane.
			controller.collapseCategory();
		}
		
		// Collapse this category.
		categoryPane.setExpanded(false);		
	}
	
}
