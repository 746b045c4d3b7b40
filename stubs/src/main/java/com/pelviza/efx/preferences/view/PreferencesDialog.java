/*
 * Stand-in for the maker's preferences library (com.pelviza.efx.preferences): the preferences dialog. It
 * shows the pages that plug-ins contribute to the extension point xbmp.stubs.preferencePages, each an FXML
 * view whose controller extends AbstractPreferencesPageController, one page at a time.
 */
package com.pelviza.efx.preferences.view;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.RegistryFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleWiring;

/**
 * The preferences dialog.
 */
public class PreferencesDialog {

	public static final String EXTENSION_POINT = "xbmp.stubs.preferencePages"; //$NON-NLS-1$

	private final List<String> titles = new ArrayList<>();
	private final List<Parent> views = new ArrayList<>();
	private final List<AbstractPreferencesPageController> pages = new ArrayList<>();
	private final Stage stage = new Stage();

	/**
	 * Loads the contributed pages.
	 *
	 * @param owner The owner window.
	 * @throws IOException If a page view can't be loaded.
	 */
	public PreferencesDialog(Window owner) throws IOException {
		for (IConfigurationElement element : RegistryFactory.getRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			Bundle bundle = Platform.getBundle(element.getContributor().getName());
			ClassLoader loader = bundle.adapt(BundleWiring.class).getClassLoader();
			ResourceBundle resources = ResourceBundle.getBundle(element.getAttribute("resources"), Locale.getDefault(), loader); //$NON-NLS-1$
			String title = element.getAttribute("title"); //$NON-NLS-1$
			addPage(resources.containsKey(title) ? resources.getString(title) : title, bundle.getEntry(element.getAttribute("fxml")), //$NON-NLS-1$
					resources, loader);
		}
		stage.initOwner(owner);
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setTitle("Preferences"); //$NON-NLS-1$
		stage.setScene(new Scene(createLayout(), 640, 420));
	}

	/**
	 * Adds a page.
	 *
	 * @param title The page title.
	 * @param fxml The page view.
	 * @param resources The resources of the view.
	 * @param classLoader The class loader of the view's controller.
	 * @throws IOException If the view can't be loaded.
	 */
	private void addPage(String title, URL fxml, ResourceBundle resources, ClassLoader classLoader) throws IOException {
		FXMLLoader loader = new FXMLLoader(fxml, resources);
		loader.setClassLoader(classLoader);
		views.add(loader.load());
		AbstractPreferencesPageController page = loader.getController();
		page.loadSettings();
		page.validatePage();
		page.setDirty(false);
		pages.add(page);
		titles.add(title);
	}

	private Parent createLayout() {
		ListView<String> list = new ListView<>();
		list.getItems().setAll(titles);
		list.setPrefWidth(160);
		Label title = new Label();
		title.setStyle("-fx-font-weight: bold;"); //$NON-NLS-1$
		Label error = new Label();
		error.setStyle("-fx-text-fill: red;"); //$NON-NLS-1$
		BorderPane page = new BorderPane();
		VBox.setVgrow(page, Priority.ALWAYS);
		VBox center = new VBox(8, title, page, error);
		center.setPadding(new Insets(10));

		Button restore = new Button("Restore Defaults"); //$NON-NLS-1$
		Button apply = new Button("Apply"); //$NON-NLS-1$
		Button ok = new Button("OK"); //$NON-NLS-1$
		Button cancel = new Button("Cancel"); //$NON-NLS-1$
		ok.setDefaultButton(true);
		cancel.setCancelButton(true);
		BooleanBinding allValid = Bindings.createBooleanBinding(
				() -> pages.stream().allMatch(p -> p.pageValidProperty().get()),
				pages.stream().map(AbstractPreferencesPageController::pageValidProperty).toArray(javafx.beans.Observable[]::new));
		ok.disableProperty().bind(allValid.not());

		list.getSelectionModel().selectedIndexProperty().addListener((obs, oldIndex, newIndex) -> {
			int index = newIndex.intValue();
			if (index < 0)
				return;
			AbstractPreferencesPageController controller = pages.get(index);
			title.setText(titles.get(index));
			page.setCenter(views.get(index));
			error.textProperty().bind(controller.errorProperty());
			apply.disableProperty().bind(controller.pageValidProperty().not());
		});
		restore.setOnAction(e -> current(list).restoreDefaults());
		apply.setOnAction(e -> apply(current(list)));
		ok.setOnAction(e -> {
			pages.stream().filter(AbstractPreferencesPageController::isDirty).forEach(this::apply);
			stage.close();
		});
		cancel.setOnAction(e -> stage.close());
		if (!pages.isEmpty())
			list.getSelectionModel().select(0);

		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		HBox buttons = new HBox(8, restore, apply, spacer, ok, cancel);
		buttons.setPadding(new Insets(10));
		BorderPane root = new BorderPane(center, null, null, buttons, list);
		return root;
	}

	private AbstractPreferencesPageController current(ListView<String> list) {
		return pages.get(list.getSelectionModel().getSelectedIndex());
	}

	private void apply(AbstractPreferencesPageController page) {
		page.applySettings();
		page.setDirty(false);
	}

	/**
	 * Shows the dialog and waits until it is closed.
	 */
	public void show() {
		stage.showAndWait();
	}
}
