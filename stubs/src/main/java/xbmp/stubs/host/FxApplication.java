/*
 * Stand-in for the e(fx)clipse JavaFX workbench host: the Equinox application that starts JavaFX, drives
 * the startup tracker (the StartupProgressTrackerService OSGi service) through its states, builds the
 * application context, loads the product's Application.e4xmi, runs the life cycle class and the model's
 * addons, shows each window (menu bar from the model, its part in a BorderPane), asks the window's
 * IWindowCloseHandler before closing and ends when the workbench closes. It renders no more of the
 * model than that.
 */
package xbmp.stubs.host;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.SplitPane;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.contributions.IContributionFactory;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.internal.workbench.DefaultLoggerProvider;
import org.eclipse.e4.ui.internal.workbench.E4Workbench;
import org.eclipse.e4.ui.internal.workbench.ModelServiceImpl;
import org.eclipse.e4.ui.internal.workbench.ReflectionContributionFactory;
import org.eclipse.e4.ui.internal.workbench.ResourceHandler;
import org.eclipse.e4.ui.internal.workbench.WorkbenchLogger;
import org.eclipse.e4.ui.model.application.MAddon;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.MApplicationElement;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.services.internal.events.EventBroker;
import org.eclipse.e4.ui.workbench.IModelResourceHandler;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.lifecycle.PostContextCreate;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.IWindowCloseHandler;
import org.eclipse.emf.common.util.URI;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.fx.ui.services.startup.StartupProgressTrackerService;
import org.eclipse.fx.ui.services.startup.StartupProgressTrackerService.DefaultProgressState;
import org.eclipse.fx.ui.services.startup.StartupProgressTrackerService.OSGiRV;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.wiring.BundleWiring;

/**
 * The JavaFX e4 application.
 */
@SuppressWarnings("restriction")
public class FxApplication implements IApplication {

	private static final String PRODUCT_XMI = "applicationXMI"; //$NON-NLS-1$
	private static final String PRODUCT_LIFE_CYCLE = "lifeCycleURI"; //$NON-NLS-1$

	private final CountDownLatch closed = new CountDownLatch(1);
	private final List<Stage> stages = new ArrayList<>();
	private StartupProgressTrackerService tracker;
	private E4Workbench workbench;

	@Override
	public Object start(IApplicationContext applicationContext) throws Exception {
		BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
		ServiceReference<StartupProgressTrackerService> reference = bundleContext
				.getServiceReference(StartupProgressTrackerService.class);
		tracker = reference == null ? null : bundleContext.getService(reference);
		if (tracker != null && tracker.applicationLaunched(applicationContext::applicationRunning) == OSGiRV.EXIT)
			return EXIT_OK;

		ClassLoader productLoader = applicationContext.getBrandingBundle().adapt(BundleWiring.class).getClassLoader();
		CountDownLatch started = new CountDownLatch(1);
		Platform.setImplicitExit(false);
		Platform.startup(started::countDown);
		started.await();
		FxUISynchronize.runAndWait(() -> {
			Thread.currentThread().setContextClassLoader(productLoader);
			report(DefaultProgressState.JAVAFX_INITIALIZED);
		});

		Location instanceLocation = org.eclipse.core.runtime.Platform.getInstanceLocation();
		if (instanceLocation == null || !instanceLocation.lock()) {
			FxUISynchronize.runAndWait(() -> report(DefaultProgressState.LOCATION_CHECK_FAILED));
			Platform.exit();
			return EXIT_OK;
		}
		try {
			FxUISynchronize.runAndWait(() -> startWorkbench(applicationContext));
			closed.await();
			return workbench.isRestart() ? EXIT_RESTART : EXIT_OK;
		} finally {
			Platform.exit();
			instanceLocation.release();
		}
	}

	@Override
	public void stop() {
		if (workbench != null)
			FxUISynchronize.runAndWait(workbench::close);
	}

	private void report(DefaultProgressState state) {
		if (tracker != null)
			tracker.stateReached(state);
	}

	/**
	 * Builds the workbench and shows its windows, on the JavaFX thread.
	 */
	private void startWorkbench(IApplicationContext applicationContext) {
		IEclipseContext serviceContext = E4Workbench.getServiceContext();
		serviceContext.set(IContributionFactory.class, new ReflectionContributionFactory());
		serviceContext.set(org.eclipse.core.runtime.IExtensionRegistry.class, RegistryFactory.getRegistry());
		if (serviceContext.get(ILoggerProvider.class) == null)
			serviceContext.set(ILoggerProvider.class, ContextInjectionFactory.make(DefaultLoggerProvider.class, serviceContext));

		IEclipseContext appContext = serviceContext.createChild("application"); //$NON-NLS-1$
		appContext.set(IWorkbench.APPLICATION_CONTEXT_KEY, appContext);
		appContext.set(Logger.class, ContextInjectionFactory.make(WorkbenchLogger.class, appContext));
		appContext.set(EModelService.class, ContextInjectionFactory.make(ModelServiceImpl.class, appContext));
		appContext.set(UISynchronize.class, new FxUISynchronize());
		appContext.set(IApplicationContext.class, applicationContext);
		appContext.set(EventBroker.class, (EventBroker) appContext.get(IEventBroker.class));
		ContextInjectionFactory.setDefault(appContext);
		IContributionFactory factory = appContext.get(IContributionFactory.class);

		String lifeCycleURI = applicationContext.getBrandingProperty(PRODUCT_LIFE_CYCLE);
		if (lifeCycleURI != null) {
			Object lifeCycle = factory.create(lifeCycleURI, appContext);
			ContextInjectionFactory.invoke(lifeCycle, PostContextCreate.class, appContext, null);
		}
		if (tracker != null) {
			ContextInjectionFactory.inject(tracker, appContext);
			report(DefaultProgressState.DI_SYSTEM_INITIALIZED);
		}

		MApplication application = loadModel(applicationContext, appContext, factory);
		application.setContext(appContext);
		appContext.set(MApplication.class, application);
		for (MAddon addon : application.getAddons()) {
			IEclipseContext addonContext = EclipseContextFactory.create();
			addonContext.set(MAddon.class, addon);
			addon.setObject(factory.create(addon.getContributionURI(), appContext, addonContext));
		}
		workbench = new E4Workbench(application, appContext);
		appContext.set(IPresentationEngine.class, new Engine());
		workbench.instantiateRenderer();

		for (MWindow window : application.getChildren()) {
			if (window.isToBeRendered())
				showWindow(window, appContext, factory);
		}
		report(DefaultProgressState.WORKBENCH_GUI_SHOWN);
		UIEvents.publishEvent(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE, application);
	}

	private static MApplication loadModel(IApplicationContext applicationContext, IEclipseContext appContext,
			IContributionFactory factory) {
		appContext.set(E4Workbench.INITIAL_WORKBENCH_MODEL_URI,
				URI.createPlatformPluginURI(applicationContext.getBrandingProperty(PRODUCT_XMI), true));
		// Persisting is always off and any saved state is cleared here, so every run starts from
		// the product's Application.e4xmi and no layout is kept between runs, unlike the e4
		// workbench, which keeps the model by default and takes these two settings from the
		// -persistState and -clearPersistedState arguments.
		appContext.set(IWorkbench.PERSIST_STATE, Boolean.FALSE);
		appContext.set(IWorkbench.CLEAR_PERSISTED_STATE, Boolean.TRUE);
		IModelResourceHandler handler = (IModelResourceHandler) factory
				.create("bundleclass://org.eclipse.e4.ui.workbench/" + ResourceHandler.class.getName(), appContext); //$NON-NLS-1$
		appContext.set(IModelResourceHandler.class, handler);
		return (MApplication) handler.loadMostRecentModel().getContents().get(0);
	}

	/**
	 * Shows a window: its menu bar, its parts, and the close button asking its close handler.
	 */
	@SuppressWarnings("unchecked")
	private void showWindow(MWindow window, IEclipseContext appContext, IContributionFactory factory) {
		IEclipseContext windowContext = E4Workbench.initializeContext(appContext, window);
		Stage stage = new Stage();
		stage.setTitle(window.getLocalizedLabel());
		if (window.getIconURI() != null)
			stage.getIcons().add(new Image(window.getIconURI()));
		BorderPane root = new BorderPane();
		if (window.getMainMenu() != null)
			root.setTop(new MenuRenderer(windowContext).createMenuBar(window.getMainMenu()));
		// Only the model's width and height are used, with 1024 by 768 when they are unset; the
		// window's x and y are never applied to the stage, whereas the e(fx)clipse window renderer
		// places the window at them.
		Scene scene = new Scene(root, window.getWidth() > 0 ? window.getWidth() : 1024, window.getHeight() > 0 ? window.getHeight() : 768);
		stage.setScene(scene);
		stages.add(stage);
		window.setWidget((WWindow<Stage>) () -> stage);
		stage.setOnCloseRequest(event -> {
			event.consume();
			IWindowCloseHandler closeHandler = windowContext.get(IWindowCloseHandler.class);
			if (closeHandler == null || closeHandler.close(window))
				workbench.close();
		});

		// All rendered parts found under the window are laid side by side in one SplitPane,
		// whatever stacks or sashes hold them, so part stacks show no tabs and sash weights and
		// orientation have no effect, unlike the e(fx)clipse renderers.
		List<Node> panes = new ArrayList<>();
		for (MPart part : parts(window, new ArrayList<>())) {
			IEclipseContext partContext = E4Workbench.initializeContext(windowContext, part);
			BorderPane pane = new BorderPane();
			partContext.set(BorderPane.class, pane);
			part.setWidget(pane);
			part.setObject(factory.create(part.getContributionURI(), partContext));
			partContext.activateBranch();
			panes.add(pane);
		}
		root.setCenter(panes.size() == 1 ? panes.get(0) : new SplitPane(panes.toArray(new Node[0])));
		windowContext.activate();
		stage.show();
	}

	@SuppressWarnings("unchecked")
	private static List<MPart> parts(MUIElement element, List<MPart> parts) {
		if (element instanceof MPart && element.isToBeRendered())
			parts.add((MPart) element);
		else if (element instanceof MElementContainer) {
			for (MUIElement child : ((MElementContainer<MUIElement>) element).getChildren())
				parts(child, parts);
		}
		return parts;
	}

	/**
	 * The presentation engine the workbench stops when it closes.
	 */
	private class Engine implements IPresentationEngine {

		@Override
		public Object createGui(MUIElement element, Object parentWidget, IEclipseContext parentContext) {
			return element.getWidget();
		}

		@Override
		public Object createGui(MUIElement element) {
			return element.getWidget();
		}

		@Override
		public void removeGui(MUIElement element) {
			// Elements are not rendered again.
		}

		@Override
		public void focusGui(MUIElement element) {
			// Windows take the focus when shown.
		}

		@Override
		public Object run(MApplicationElement uiRoot, IEclipseContext appContext) {
			return null;
		}

		@Override
		public void stop() {
			for (Stage stage : stages)
				stage.hide();
			closed.countDown();
		}
	}
}
