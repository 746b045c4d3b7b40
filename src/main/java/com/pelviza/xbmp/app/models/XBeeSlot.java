package com.pelviza.xbmp.app.models;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeJavaFTD2XXSerialPort;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbmp.app.EventConstants;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * This class represents an XBee slot in an {@link XBeeBoard}.
 * 
 * <p>An XBee slot holds information about the /dev/ttyXXX port associated to
 * the XBee board, as well as identification details such as slot index and
 * the associated board object.</p>
 * 
 * <p>It also controls whether the XBee module inserted in the slot is fully
 * connected; meaning successfully recognized by the port.<br/>
 * An XBee device should only be programmed when it is fully inserted and 
 * connected.</p>
 *
 */
public class XBeeSlot {
    
    // Constants.
    private static final int TIME_CONNECT_TIMEOUT = 10000; // 10 seconds -> if an XBee module has not been recognized before, 
                                                          // it needs to appear before this timeout to consider it is
                                                          // inserted and connected.
    private static final int TIME_CONNECT_REQUIRED = 4000; // 4 seconds -> time needed by an XBee module to be in the CD pin.
    /**
     * Polling step of the insertion debounce: TIME_CONNECT_REQUIRED / TIME_CONNECT_POLLING = 4000
     * / 100 = 40 polls in a row with CD set, all within the 10000 ms timeout.
     */
    private static final int TIME_CONNECT_POLLING = 100; 
        
    // Variables.
    private int slotIndex; // slot index of the XBee board.
    private XBeeBoard xbeeBoard;
    private XBeeJavaFTD2XXSerialPort slotPort;
    private String ledsPortName;
    
    /**
     * Written by the caller's thread and read by the listener thread. Clearing it ends the
     * listener loop after its current sleep.
     */
    private volatile boolean listeningForPresence = false;
    private volatile boolean xbeeModuleInserted = false;
    /**
     * The running presence listener; a listener that a later start replaced ends its loop.
     */
    private volatile Thread presenceListener;
    private boolean isBeingProgrammed = false;
    private boolean retriesNeeded = false;
    
    /**
     * Masks start at slot-local index 1 and are shifted two bits per slot in the constructor, so
     * each slot owns one adjacent success/error bit pair.
     */
    private byte successLEDBitMask = 0x01;
    private byte errorLEDBitMask = 0x02;
    
    private IEventBroker eventBroker; 
    
    /**
     * Constructor for the {@code XBeeSlot} class.
     * 
     * @param slotIndex The XBee slot index.
     * @param xbeeBoard The associated XBee board.
     * @param eventBroker The event broker used to notify insertions and removals.
     */
    public XBeeSlot(final int slotIndex, final XBeeBoard xbeeBoard, final IEventBroker eventBroker) {
        this.slotIndex = slotIndex;
        this.xbeeBoard = xbeeBoard;
        this.eventBroker = eventBroker;
        
        // Indices above 3 fold back by 3, so slots 1 and 4, 2 and 5, and 3 and 6 share LED bit
        // positions.
        int localIndex = slotIndex;
        if (localIndex > 3)
            localIndex -= 3;
        
        // Example: slot 2 or 5 gives success 0x04 and error 0x08. Slot 3 or 6 gives 0x10 and 0x20.
        // The cast keeps only the low eight bits.
        successLEDBitMask = (byte) (successLEDBitMask << ((localIndex - 1) * 2));
        errorLEDBitMask = (byte) (errorLEDBitMask << ((localIndex - 1) * 2));
    }
    
    /**
     * Returns the slot index of the XBee board.
     * 
     * @return The slot index of the XBee board.
     * 
     * @see XBeeBoard#getBoardIndex()
     */
    public int getSlotIndex() {
        return slotIndex;
    }

    /**
     * Sets the slot index of the XBee board.
     * 
     * @param slotIndex The slot index of the XBee board.
     */
    public void setSlotIndex(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    /**
     * Returns the associated XBee board to this slot.
     * 
     * @return The associated XBee board.
     */
    public XBeeBoard getXBeeBoard() {
        return xbeeBoard;
    }

    /**
     * Sets the associated XBee board to this slot.
     * 
     * @param xbeeBoard The new associated XBee board to this slot.
     */
    public void setXBeeBoard(XBeeBoard xbeeBoard) {
        this.xbeeBoard = xbeeBoard;
    }

    /**
     * Returns the serial port connected to this XBee slot.
     * 
     * @return The XBee port.
     */
    public XBeeJavaFTD2XXSerialPort getSlotPort() {
        return slotPort;
    }

    /**
     * Sets the XBee slot port and opens it.
     * 
     * @param slotPort The new connection port for this slot.
     * 
     * @throws NullPointerException If {@code slotPort == null}.
     */
    public void setSlotPort(XBeeJavaFTD2XXSerialPort slotPort) {
        // The port is stored before connecting. A failed connect is only logged, so the slot keeps
        // a port that may not be open.
        this.slotPort = slotPort;
        
        // Open the port.
        try {
            this.slotPort.connect();
        } catch (XBeeException e) {
            AppLogger.logError(e.getMessage(), e, getClass());
        }
    }
    
    /**
     * Returns the XBee slot LEDs serial port name.
     * 
     * @return The XBee LEDs serial port name.
     * 
     * @see #getSlotPort()
     */
    public String getLEDsPortName() {
        return ledsPortName;
    }

    /**
     * Sets the XBee slot LEDs serial port name.
     * 
     * @param ledsPortName The XBee LEDs serial port name.
     * 
     * @see #getSlotPort()
     */
    public void setLEDsPortName(String ledsPortName) {
        this.ledsPortName = ledsPortName;
    }

    /**
     * Returns the success LED bit mask for this slot.
     * 
     * @return The success LED bit mask for this slot.
     */
    public byte getSuccessLEDBitMask() {
        return successLEDBitMask;
    }

    /**
     * Returns the error LED bit mask for this slot.
     * 
     * @return The error LED bit mask for this slot.
     */
    public byte getErrorLEDBitMask() {
        return errorLEDBitMask;
    }
    
    /**
     * Starts listening for possible XBee module insertions or reinsertions in this slot of the board.
     */
    public void startListeningForXBeePresence() {
        // Check if already listening to avoid opening multiple threads.
        if (listeningForPresence)
            return;
        
        // toString() dereferences xbeeBoard, so a board must be set before listening starts.
        AppLogger.logDebug(String.format("[%s] Start listening for XBee presence.", toString()), getClass());
        
        // Set before the thread starts, so a second call made meanwhile returns early instead of
        // starting another listener.
        listeningForPresence = true;
        
        // Create a new thread in charge of listening for XBee presence.
        presenceListener = new Thread() {
            @Override
            public void run() {
                // Check if an XBee module is currently inserted in the slot.
                xbeeModuleInserted = getSlotPort().isCD();

                while (listeningForPresence && presenceListener == this) {
                    // Needs slotPort set first. Only a transition from not inserted to CD set
                    // starts the debounce.
                    if (slotPort.isConnected() && getSlotPort().isCD() && !xbeeModuleInserted) { // SLOT CONNECTED
                        // XBee inserted and/or reinserted.
                        int detectedTime = 0;
                        // The deadline is wall-clock based, so the wait ends after at most about
                        // 10 seconds even if CD keeps toggling.
                        long timeOut = System.currentTimeMillis() + TIME_CONNECT_TIMEOUT;
                        // Wait until the XBee module has been inserted during the required time to consider it is fully connected.
                        // If the timeout expires without the detected time reaching the required one, it is not considered inserted.
                        while (slotPort.isConnected() && xbeeModuleInserted == false && System.currentTimeMillis() < timeOut) {
                            // Interrupts are ignored here and the wait goes on, so interrupting
                            // the thread does not cut the debounce short.
                            try { Thread.sleep(TIME_CONNECT_POLLING); }
                            catch (InterruptedException e) { }
                            
                            // Only add the polling time to the count if it is still in.
                            if (getSlotPort().isCD()) {
                                detectedTime += TIME_CONNECT_POLLING;
                            }
                            // If removed, reset the detected time and continue.
                            else {
                                // A CD drop restarts the count, so the 4000 ms must be continuous,
                                // not cumulative.
                                detectedTime = 0;
                            }
                            
                            // Check if the inserted time has reached the needed one to consider it has been inserted.
                            if (detectedTime >= TIME_CONNECT_REQUIRED)
                                xbeeModuleInserted = true;
                        }

                        // If the timeout expires first, nothing is sent and the flag stays false.
                        // The next outer pass with CD set then starts a fresh debounce.
                        if (slotPort.isConnected() && xbeeModuleInserted) {
                            Map<String, Object> data = new HashMap<>();
                            data.put(EventConstants.TOPIC_PROPERTY_XBEE_SLOT, XBeeSlot.this);
                            // IEventBroker.send delivers synchronously, so slow handlers delay
                            // further presence polling of this slot.
                            eventBroker.send(EventConstants.TOPIC_XBEE_INSERTED, data);                    
                        }
                    } else if (slotPort.isConnected() && !getSlotPort().isCD() && xbeeModuleInserted) {
                        // XBee module has been removed.
                        Map<String, Object> data = new HashMap<>();
                        data.put(EventConstants.TOPIC_PROPERTY_XBEE_SLOT, XBeeSlot.this);
                        // Removal is reported on the first poll without CD, with no debounce,
                        // unlike insertion.
                        eventBroker.send(EventConstants.TOPIC_XBEE_REMOVED, data);
                        
                        xbeeModuleInserted = false;
                    }
                    
                    // Pause between presence checks. It also bounds how late a stop request takes
                    // effect.
                    try { Thread.sleep(300); }
                    catch (InterruptedException e) { AppLogger.logError(e.getMessage(), e, getClass()); }
                }
            }
        };
        presenceListener.start();
    }
    
    /**
     * Stops the listening for the XBee presence in this slot.
     */
    public void stopListeningXBeePresence() {
        // Returns without waiting for the listener thread to finish its current sleep and exit.
        listeningForPresence = false;
    }
    
    /**
     * Returns whether the XBee module inserted in this slot of the board is 
     * fully connected and can be used for communication.
     * 
     * <p>An XBee device should only be programmed when it is fully inserted 
     * and connected.</p>
     * 
     * @return {@code true} if an XBee module is inserted in this slot of the 
     *          board, {@code false} otherwise.
     */
    public boolean isXBeeModuleInserted() {
        return xbeeModuleInserted;
    }
    
    /**
     * Returns whether this slot is being programmed.
     * 
     * @return {@code true} if this slot is being programmed, {@code false} 
     *          otherwise.
     */
    public boolean isBeingProgrammed() {
        return isBeingProgrammed;
    }
    
    /**
     * Sets whether this slot is being programmed.
     * 
     * @param isBeingProgrammed {@code true} if this slot is being programmed, {@code false} otherwise.
     */
    public void setBeingProgrammed(boolean isBeingProgrammed) {
        this.isBeingProgrammed = isBeingProgrammed;
    }
    
    /**
     * Sets whether we need more retries for the XBee module programming.
     * 
     * @param retriesNeeded {@code true} if we need more retries, {@code false} otherwise.
     */
    public void setRetriesNeeded(boolean retriesNeeded) {
        this.retriesNeeded = retriesNeeded;
    }
    
    /**
     * Returns whether we need more retries for the XBee module programming.
     * 
     * @return {@code true} if we need more retries, {@code false} otherwise.
     */
    public boolean retriesNeeded() {
        return retriesNeeded;
    }
    
    /**
     * Returns a {@code String} describing the slot.
     * 
     * @return Slot description.
     */
    @Override
    public String toString() {
        // Produces "board, slot", for example "1, 2". It throws if no board is set.
        return new StringBuilder().append(xbeeBoard.getBoardIndex()).append(", ").append(slotIndex).toString();
    }
}
