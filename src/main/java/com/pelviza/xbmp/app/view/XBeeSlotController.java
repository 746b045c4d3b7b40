package com.pelviza.xbmp.app.view;

import com.pelviza.xbmp.app.EventConstants;
import com.pelviza.xbmp.app.XBeeSlotsManager;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.models.ProgrammingStatus;
import com.pelviza.xbmp.app.models.XBeeSlot;
import com.pelviza.xbmp.app.utils.ImagesBundle;

import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.shape.Rectangle;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * XBeeSlot view controller class.
 * <p>It manages the XBee slot component.</p>
 * 
 * @see XBeeSlot
 */
public class XBeeSlotController implements Initializable, EventHandler {

	// Constants.
	public static final int PROGRESS_UNDEFINED = -1;
	/**
	 * Negative values are sentinels rather than percentages. -1 shows the indeterminate indicator
	 * in its default style, and -2 shows it with the white style class. Neither one changes the
	 * progress bar.
	 */
	public static final int PROGRESS_UNDEFINED_WHITE = -2;

	// Styles.
	private static final String PROGRESS_UNDEFINED_WHITE_STYLE = "progress-indicator-white";
	
	@FXML
	private Label slotLabel;
	
	@FXML
	private Label statusLabel;
	
	@FXML
	private ImageView xbeeImage;
	
	@FXML
	private ImageView connectionImage;
	
	@FXML
	private ImageView statusImage;
	
	@FXML
	private Rectangle progressRectangle;
	
	@FXML
	private ProgressIndicator undefinedProgressIndicator;
	
	// Variables.
	private IEventBroker eventBroker;
	
	private double xbeeImageHeight;
	
	private XBeeSlot xbeeSlot;
	
	private XBeeSlotsManager xbeeSlotsManager;
	
	private boolean stopped = false;
	
	public XBeeSlotController() {
		
	}

	/*
	 * (non-Javadoc)
	 * @see javafx.fxml.Initializable#initialize(java.net.URL, java.util.ResourceBundle)
	 */
	@Override
	public void initialize(URL url, ResourceBundle bundle) {
		// The bar height is scaled against this cached image height, so the image view needs an
		// image set from FXML before initialize runs.
		xbeeImageHeight = xbeeImage.getImage().getHeight();
	}
	
	/**
	 * Sets the Eclipse context, subscribes to the process events and
	 * retrieves the XBee slots manager.
	 * 
	 * @param context The Eclipse context.
	 */
	public void setEclipseContext(IEclipseContext context) {
		// This must be called before any events arrive. The broker is kept because removeAndInsert
		// sends events through it later.
		eventBroker = context.get(IEventBroker.class);
		
		// Subscribe to events.
		eventBroker.subscribe(EventConstants.TOPIC_START_PROCESS, this);
		eventBroker.subscribe(EventConstants.TOPIC_STOP_PROCESS, this);
		eventBroker.subscribe(EventConstants.TOPIC_XBEE_INSERTED, this);
		eventBroker.subscribe(EventConstants.TOPIC_XBEE_REMOVED, this);
		eventBroker.subscribe(EventConstants.TOPIC_UPDATE_PROGRESS, this);
		eventBroker.subscribe(EventConstants.TOPIC_UPDATE_SUCCESS, this);
		eventBroker.subscribe(EventConstants.TOPIC_UPDATE_ERROR, this);
		
		xbeeSlotsManager = context.get(XBeeSlotsManager.class);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
	 */
	@Override
	public void handleEvent(Event event) {
		// START_PROCESS and STOP_PROCESS act on every slot controller. The other topics act only
		// when the event's XBEE_SLOT matches this slot.
		switch (event.getTopic()) {
		case EventConstants.TOPIC_START_PROCESS:
			// Start process is received.
			processStarted();
			break;
			
		case EventConstants.TOPIC_STOP_PROCESS:
			// Stop process is received.
			processStopped();
			break;
			
		case EventConstants.TOPIC_XBEE_INSERTED:
			// Check the XBee slot.
			if (isXBeeSlotfromEvent(event)) {
				// Run insertion actions.
				xbeeInserted();
			}
			break;
			
		case EventConstants.TOPIC_XBEE_REMOVED:
			// Check the XBee slot.
			if (isXBeeSlotfromEvent(event)) {
				// Run removal actions.
				xbeeRemoved();
			}
			break;
			
		case EventConstants.TOPIC_UPDATE_PROGRESS:
			// Check the XBee slot.
			if (isXBeeSlotfromEvent(event))
				// Update progress.
				updateProgress((Integer) event.getProperty(EventConstants.TOPIC_PROPERTY_PERCENTAGE));
			break;
			
		case EventConstants.TOPIC_UPDATE_SUCCESS:
			// Check the XBee slot.
			if (isXBeeSlotfromEvent(event))
				// Update success.
				updateSuccess();
			break;
			
		case EventConstants.TOPIC_UPDATE_ERROR:
			// Check the XBee slot.
			if (isXBeeSlotfromEvent(event))
				// Update error.
				updateError();
			break;
		}
	}
	
	/**
	 * Starts the programming process.
	 */
	private void processStarted() {
		// Clearing the flag lets progress updates reach the UI again after an earlier stop.
		stopped = false;
		if (xbeeSlot.isXBeeModuleInserted())
			startProgramming();
	}
	
	/**
	 * Stops the programming process.
	 */
	private void processStopped() {
		// While this flag is set, updateProgress ignores updates until the next START_PROCESS.
		// Only a slot that is still being programmed is marked as stopped.
		stopped = true;
		if (xbeeSlot.isBeingProgrammed()) {
			statusLabel.setText(XBMPAddon.getBundle().getString("slot.stopped"));
			statusImage.setImage(new Image(ImagesBundle.STATUS_ERROR));
		}
	}
	
	/**
	 * Module inserted. Updates the UI.
	 */
	private void xbeeInserted() {
		// Update status label.
		statusLabel.setText(XBMPAddon.getBundle().getString("slot.module_detected"));
		// If it exists, update the module status on the background.
		if (connectionImage != null)
			connectionImage.setImage(new Image(ImagesBundle.XBEE_CONNECTED));
		// Update status image.
		statusImage.setImage(new Image(ImagesBundle.STATUS_WAIT));
		// Start programming if the process is running.
		if (XBMPAddon.isProcessRunning())
			startProgramming();
	}
	
	/**
	 * Module removed. Updates the UI.
	 */
	private void xbeeRemoved() {
		// Update status label.
		statusLabel.setText(XBMPAddon.getBundle().getString("slot.no_module"));
		// Reset progress bar.
		progressRectangle.setHeight(0.0);
		// If it exists, update the module status on the background.
		if (connectionImage != null)
			connectionImage.setImage(new Image(ImagesBundle.XBEE_DISCONNECTED));
		// Update status image.
		statusImage.setImage(new Image(ImagesBundle.STATUS_WARNING));
		// Reset progress state and set IDLE.
		xbeeSlot.setBeingProgrammed(false);
		// Clearing the programming state here keeps this slot out of the in-progress count that
		// continueTest adds up.
		xbeeSlotsManager.setIDLE(xbeeSlot);
	}
	
	/**
	 * Update success. Updates the UI.
	 */
	private void updateSuccess() {
		// Update status label.
		statusLabel.setText(XBMPAddon.getBundle().getString("general.success"));
		// Update status image.
		statusImage.setImage(new Image(ProgrammingStatus.SUCCESS.getImagePath()));
		// Update LEDs.
		xbeeSlotsManager.setLEDSuccess(true, xbeeSlot);
		xbeeSlotsManager.setLEDError(false, xbeeSlot);
		// Hide undefined progress indicator.
		undefinedProgressIndicator.setVisible(false);
		// If test mode, handle a new programming cycle.
		if (XBMPAddon.isTestMode() && continueTest()) removeAndInsert();
	}
	
	/**
	 * Update error. Updates the UI.
	 */
	private void updateError() {
		// Update status label.
		statusLabel.setText(XBMPAddon.getBundle().getString("general.error"));
		// Update status image.
		statusImage.setImage(new Image(ProgrammingStatus.ERROR.getImagePath()));
		// Update LEDs.
		xbeeSlotsManager.setLEDSuccess(false, xbeeSlot);
		xbeeSlotsManager.setLEDError(true, xbeeSlot);
		// Hide undefined progress indicator.
		undefinedProgressIndicator.setVisible(false);
		// If test mode, handle a new programming cycle.
		if (XBMPAddon.isTestMode() && continueTest()) removeAndInsert();
	}
	
	/**
	 * Update progress. Updates the UI.
	 * 
	 * @param percentage The progress percentage.
	 */
	private void updateProgress(int percentage) {
		// After a stop, late progress events are dropped, so the bar and label keep their last
		// values.
		if (stopped) return;
		if (percentage == PROGRESS_UNDEFINED) {
			undefinedProgressIndicator.setVisible(true);
			// Every white style is removed so a -1 after one or more -2 shows the default look again.
			undefinedProgressIndicator.getStyleClass().removeAll(PROGRESS_UNDEFINED_WHITE_STYLE);
		} else if (percentage == PROGRESS_UNDEFINED_WHITE) {
			undefinedProgressIndicator.setVisible(true);
			undefinedProgressIndicator.getStyleClass().add(PROGRESS_UNDEFINED_WHITE_STYLE);
		} else {
			undefinedProgressIndicator.setVisible(false);
			// Update the progress bar.
			double height = percentage * xbeeImageHeight / 100.0;
			// The height is capped at the image height. With a height of 200: 50% gives 100, and
			// 120% gives 240, which is capped to 200.
			progressRectangle.setHeight(height > xbeeImageHeight ? xbeeImageHeight : height);
			
			// Update progress label.
			statusLabel.setText(MessageFormat.format(XBMPAddon.getBundle().getString("slot.programming"), percentage));
		}
	}
	
	/**
	 * Returns whether the XBee slot of this handler and the one contained in the
	 * provided event are the same or not.
	 * 
	 * @param event The event to check.
	 * 
	 * @return 
	 * <ul>
	 * <li><code>true</code> if the XBee slots are the same.</li>
	 * <li><code>false</code> otherwise.</li>
	 * </ul>
	 */
	private boolean isXBeeSlotfromEvent(Event event) {
		// Until setSlot is called, every slot-specific event is ignored.
		if (xbeeSlot == null) return false;
		// Slots are matched by their toString value, not by identity, so a different instance with
		// the same string also counts as this slot.
		if (!((XBeeSlot) event.getProperty(EventConstants.TOPIC_PROPERTY_XBEE_SLOT)).toString().equals(xbeeSlot.toString())) return false;
		return true;
	}
	
	/**
	 * Sets the provided XBee slot to the view.
	 * 
	 * <p>Updates the information with the XBee slot data.</p>
	 * 
	 * @param slot The XBee slot.
	 */
	public void setSlot(XBeeSlot slot) {
		// Set XBee slot.
		xbeeSlot = slot;
		// Set slot index.
		slotLabel.setText(MessageFormat.format(XBMPAddon.getBundle().getString("slot.slot"), String.valueOf(xbeeSlot.getSlotIndex())));
		// If an XBee module is inserted, update slot status.
		if (xbeeSlot.isXBeeModuleInserted())
			xbeeInserted();
	}
	
	/**
	 * Starts the programming of the corresponding XBee slot.
	 */
	private void startProgramming() {
		// Reset progress rectangle.
		progressRectangle.setHeight(0.0);
		// Update progress label.
		statusLabel.setText(MessageFormat.format(XBMPAddon.getBundle().getString("slot.programming"), 0));
		// Update status image.
		statusImage.setImage(new Image(ProgrammingStatus.IN_PROGRESS.getImagePath()));
		// Power the XBee.
		xbeeSlotsManager.powerXBeeSlot(xbeeSlot);
	}
	
	/**
	 * Removes and restarts the associated XBee module(s).
	 * <p><b>NOTE:</b> <i>This method is only used in test mode.</i></p>
	 */
	private void removeAndInsert() {
		// The work runs on a separate thread so the sleeps do not block the caller. nextInt(8000)
		// yields 0..7999, so each wait lasts 2000..9999 ms.
		Thread threadRemoveAndInsert = new Thread(new Runnable() {
			@Override
			public void run() {
				// Simulate removal.
				try { Thread.sleep(2000 + new Random().nextInt(8000)); } catch (InterruptedException e) {}
				// The check is repeated after each wait because test mode or the module count may
				// have changed while sleeping.
				if (XBMPAddon.isTestMode() && continueTest()) {
					Map<String, XBeeSlot> data = new HashMap<String, XBeeSlot>();
					data.put(EventConstants.TOPIC_PROPERTY_XBEE_SLOT, xbeeSlot);
					// The event carries this slot under XBEE_SLOT so that isXBeeSlotfromEvent
					// accepts it.
					eventBroker.send(EventConstants.TOPIC_XBEE_REMOVED, data);
					// Simulate insertion.
					try { Thread.sleep(2000 + new Random().nextInt(8000)); } catch (InterruptedException e) {}
					if (XBMPAddon.isTestMode() && continueTest()) {
						// The same map is reused for the insertion event, refilled with the same
						// slot.
						data.clear();
						data.put(EventConstants.TOPIC_PROPERTY_XBEE_SLOT, xbeeSlot);
						eventBroker.send(EventConstants.TOPIC_XBEE_INSERTED, data);
					}
				}
			}
		});
		threadRemoveAndInsert.start();
	}
	
	/**
	 * Determines whether the test modules can continue inserting more modules
	 * in a loop until reaching the cycles configured or not.
	 * <p>There is a module counter asociated with the test session to take
	 * account of the number of modules inserted.</p>
	 * 
	 * @return 
	 * <ul>
	 * <li><code>true</code> if the test can continue.</li>
	 * <li><code>false</code> otherwise.</li>
	 * </ul>
	 */
	private boolean continueTest() {
		// A loop count of -1 means the test repeats without limit.
		int testLoops = XBMPAddon.getTestLoops();
		// Check test infinite.
		if (testLoops == -1)
			return true;
		
		// Modules already in the session are counted together with slots still being programmed.
		// For example, with 10 loops, 8 recorded and 2 in progress, the total is 10, which is not
		// below 10, so the test stops.
		int totalModules = XBMPAddon.getSession().getNumberOfModules();
		// Add modules under revision.
		for (XBeeSlot slot : xbeeSlotsManager.getXBeeSlots())
			if (slot.isBeingProgrammed())
				totalModules += 1;
		
		// Check the total number of modules.
		if (totalModules < testLoops)
			return true;
		return false;
	}
}
