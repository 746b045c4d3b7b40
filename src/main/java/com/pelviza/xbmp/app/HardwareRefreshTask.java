package com.pelviza.xbmp.app;

import javafx.concurrent.Task;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Task that checks for attached hardware every 5 seconds.
 */
public class HardwareRefreshTask extends Task<Void> {

	private static final int REFRESH_PERIOD = 5000; //millis

	private IEclipseContext eclipseContext;

	/**
	 * Constructs a new <code>HardwareRefreshTask</code> with the provided
	 * context.
	 * 
	 * @param context
	 *            The Eclipse context.
	 */
	public HardwareRefreshTask(IEclipseContext context) {
		this.eclipseContext = context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javafx.concurrent.Task#call()
	 */
	@Override
	protected Void call() throws Exception {

		// The slots manager is published into the context by a separate startup thread, so it may
		// not exist yet. Poll once per period until it appears.
		XBeeSlotsManager xbeeSlotsManager = eclipseContext.get(XBeeSlotsManager.class);
		while (!isCancelled()) {
			if (xbeeSlotsManager == null) {
				Thread.sleep(REFRESH_PERIOD);
				xbeeSlotsManager = eclipseContext.get(XBeeSlotsManager.class);
				continue;
			}
			xbeeSlotsManager.refreshHardware(null);
			if (isCancelled())
				return null;
			Thread.sleep(REFRESH_PERIOD);
			// A cancel during the sleep interrupts it, and the task then ends through
			// InterruptedException rather than this check.
			if (isCancelled())
				return null;
		}
		return null;
	}

}
