package com.pelviza.xbmp.app.models;

import com.pelviza.xbmp.app.EventConstants;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Base for session recorders: it subscribes to process events when constructed and forwards them
 * to the abstract hooks only while recording is on.
 */
public abstract class AbstractSessionRecorder implements EventHandler {

	// Variables.
	protected IEclipseContext eclipseContext;
	protected IEventBroker eventBroker;
	private boolean recording = false;
	protected String errorMessage = null;

	/**
	 * Default constructor. Creates a new instance of {@link AbstractSessionRecorder}.
	 *
	 * @param eclipseContext - The Eclipse context to obtain registered objects.
	 */
	protected AbstractSessionRecorder(IEclipseContext eclipseContext) {
		this.eclipseContext = eclipseContext;
		// The constructor subscribes at once, so the context must already hold an IEventBroker.
		this.eventBroker = eclipseContext.get(IEventBroker.class);

		// This registers the instance before any subclass constructor has run; events arriving
		// that early are dropped because recording starts out false.
		subscribeEvents();
	}

	/**
	 * Subscribes this session recorder to relevant events.
	 */
	private void subscribeEvents() {
		eventBroker.subscribe(EventConstants.TOPIC_START_PROCESS, this);
		eventBroker.subscribe(EventConstants.TOPIC_TASK_FINISHED, this);
		eventBroker.subscribe(EventConstants.TOPIC_STOP_PROCESS, this);
		eventBroker.subscribe(EventConstants.TOPIC_STOP_SERVICES, this);
	}

	@Override
	public void handleEvent(Event event) {
		// Events received while not recording are dropped, including a START_PROCESS that comes
		// before startRecording.
		if (!recording)
			return;

		switch (event.getTopic()) {
		case EventConstants.TOPIC_START_PROCESS:
			processStarted();
			break;
		case EventConstants.TOPIC_TASK_FINISHED:
			// A missing "REGISTRY" property reaches the subclass as null.
			saveProgrammingRegistry((ProgrammingRegistry)event.getProperty(EventConstants.TOPIC_PROPERTY_REGISTRY));
			break;
		case EventConstants.TOPIC_STOP_PROCESS:
		// Both topics end the recording in the same way.
		case EventConstants.TOPIC_STOP_SERVICES:
			processStopped();
			break;
		}
	}

	/**
	 * Starts this recorder.
	 *
	 * Will create all the needed files / streams / connections and start threads if applicable.
	 *
	 * @return {@code true} if the recording was started correctly, {@code false} otherwise.
	 *
	 * @see #processStarted()
	 * @see #processStopped()
	 * @see #saveProgrammingRegistry(ProgrammingRegistry)
	 */
	public abstract boolean startRecording();

	/**
	 * This event indicates the start of the process that this recorder will be capturing and registering information about.
	 *
	 * @see #startRecording()
	 * @see #processStopped()
	 * @see #saveProgrammingRegistry(ProgrammingRegistry)
	 */
	protected abstract void processStarted();

	/**
	 * This event indicates the end of the process that this recorder was capturing and registering information about.
	 *
	 * @see #startRecording()
	 * @see #processStarted()
	 * @see #saveProgrammingRegistry(ProgrammingRegistry)
	 */
	protected abstract void processStopped();

	/**
	 * Saves the provided {@link ProgrammingRegistry} in this recorder if applicable.
	 *
	 * @param registry - The {@link ProgrammingRegistry} to be saved.
	 *
	 * @see #processStarted()
	 * @see #processStopped()
	 * @see #startRecording()
	 */
	protected abstract void saveProgrammingRegistry(ProgrammingRegistry registry);

	/**
	 * Sets whether or not this recorder is currently recording.
	 *
	 * @param recording - {@code true} if the recorder is recording, {@code false} otherwise.
	 *
	 * @see #isRecording()
	 */
	protected void setRecording(boolean recording) {
		this.recording = recording;
	}

	/**
	 * Returns whether or not this recorder is recording.
	 *
	 * @return {@code true} if the recorder is recording, {@code false} otherwise.
	 *
	 * @see #setRecording(boolean)
	 */
	protected boolean isRecording() {
		return recording;
	}

	/**
	 * Sets the last error message in this recorder.
	 *
	 * @param errorMessage - The last error message of this recorder or {@code null} if there is no error.
	 *
	 * @see #getErrorMessage()
	 * @see #startRecording()
	 */
	protected void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Returns the last error message registered by this recorder.
	 *
	 * @return The last error message of this recorder, or {@code null} if the recorder doesn't have any error.
	 *
	 * @see #setErrorMessage(String)
	 * @see #startRecording()
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

}
