/*
 * Part of the stand-in for the e(fx)clipse host: builds the JavaFX menu bar of a window from its e4 main
 * menu. Handled items run their command through the e4 command and handler services, direct items their
 * contribution; items are disabled where @CanExecute says so, checked each time a menu opens, and
 * dynamic contributions are asked for their items (@AboutToShow) at that moment too.
 */
package xbmp.stubs.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.contributions.IContributionFactory;
import org.eclipse.e4.ui.di.AboutToShow;
import org.eclipse.e4.ui.model.application.commands.MParameter;
import org.eclipse.e4.ui.model.application.ui.MUILabel;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MDynamicMenuContribution;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenu;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuSeparator;

/**
 * Renders e4 menus.
 */
class MenuRenderer {

	private final IEclipseContext context;

	MenuRenderer(IEclipseContext context) {
		this.context = context;
	}

	MenuBar createMenuBar(MMenu mainMenu) {
		MenuBar bar = new MenuBar();
		for (MMenuElement element : mainMenu.getChildren()) {
			if (element instanceof MMenu && element.isToBeRendered() && element.isVisible())
				bar.getMenus().add(createMenu((MMenu) element));
		}
		return bar;
	}

	private Menu createMenu(MMenu model) {
		Menu menu = new Menu();
		setLabel(menu, model);
		menu.getItems().setAll(createItems(model.getChildren()));
		menu.setOnShowing(e -> menu.getItems().setAll(createItems(model.getChildren())));
		return menu;
	}

	private List<MenuItem> createItems(List<MMenuElement> elements) {
		List<MenuItem> items = new ArrayList<>();
		for (MMenuElement element : new ArrayList<>(elements)) {
			if (!element.isToBeRendered() || !element.isVisible())
				continue;
			if (element instanceof MMenu)
				items.add(createMenu((MMenu) element));
			else if (element instanceof MMenuSeparator)
				items.add(new SeparatorMenuItem());
			else if (element instanceof MHandledMenuItem)
				items.add(createHandledItem((MHandledMenuItem) element));
			else if (element instanceof MDirectMenuItem)
				items.add(createDirectItem((MDirectMenuItem) element));
			else if (element instanceof MDynamicMenuContribution)
				items.addAll(createItems(contribute((MDynamicMenuContribution) element)));
		}
		return items;
	}

	private MenuItem createHandledItem(MHandledMenuItem model) {
		MenuItem item = createItem(model);
		Map<String, Object> parameters = new HashMap<>();
		for (MParameter parameter : model.getParameters())
			parameters.put(parameter.getName(), parameter.getValue());
		ParameterizedCommand command = context.get(ECommandService.class)
				.createCommand(model.getCommand().getElementId(), parameters);
		EHandlerService handlers = context.get(EHandlerService.class);
		item.setDisable(command == null || !handlers.canExecute(command));
		item.setOnAction(e -> handlers.executeHandler(command));
		return item;
	}

	private MenuItem createDirectItem(MDirectMenuItem model) {
		MenuItem item = createItem(model);
		Object handler = context.get(IContributionFactory.class).create(model.getContributionURI(), context);
		IEclipseContext local = EclipseContextFactory.create();
		local.set(MDirectMenuItem.class, model);
		local.set(MMenuItem.class, model);
		Object enabled = ContextInjectionFactory.invoke(handler, CanExecute.class, context, local, Boolean.TRUE);
		item.setDisable(!Boolean.TRUE.equals(enabled));
		item.setOnAction(e -> ContextInjectionFactory.invoke(handler, Execute.class, context, local, null));
		return item;
	}

	private List<MMenuElement> contribute(MDynamicMenuContribution model) {
		if (model.getObject() == null)
			model.setObject(context.get(IContributionFactory.class).create(model.getContributionURI(), context));
		List<MMenuElement> elements = new ArrayList<>();
		IEclipseContext local = EclipseContextFactory.create();
		local.set(List.class, elements);
		// Only the @AboutToShow method is called; the items it adds are replaced the next time the
		// menu opens, and @AboutToHide is never called, unlike e4, which calls it when the menu
		// closes.
		ContextInjectionFactory.invoke(model.getObject(), AboutToShow.class, context, local, null);
		return elements;
	}

	/**
	 * Every item becomes a plain MenuItem whatever the model item's type, so check and radio items
	 * show no selected state, unlike the e(fx)clipse menu renderer, which builds check and radio
	 * menu items for them.
	 */
	private MenuItem createItem(MMenuItem model) {
		MenuItem item = new MenuItem();
		setLabel(item, model);
		if (model.getIconURI() != null)
			item.setGraphic(new ImageView(new Image(model.getIconURI(), 16, 16, true, true, false)));
		return item;
	}

	/**
	 * Sets the label of an item; a '&' in it marks the mnemonic.
	 */
	private static void setLabel(MenuItem item, MUILabel model) {
		String label = model.getLocalizedLabel() != null ? model.getLocalizedLabel() : model.getLabel();
		label = label == null ? "" : label; //$NON-NLS-1$
		item.setMnemonicParsing(label.contains("&")); //$NON-NLS-1$
		item.setText(label.contains("&") ? label.replace("_", "__").replace("&", "_") : label); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
}
