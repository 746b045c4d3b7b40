package com.pelviza.xbmp.app.view;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbmp.app.XBeeSlotsManager;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.models.XBeeBoard;
import com.pelviza.xbmp.app.models.XBeeSlot;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * This class is in charge of managing XBee slots boards.
 */
public class XBeeBoardController implements Initializable {

	// Constants.
	private static final String FXML_XBEE_SLOT = "/com/pelviza/xbmp/app/view/XBeeSlot.fxml";

	// Variables.
	@FXML
	private HBox slotsBox;

	@FXML
	private Label boardIDLabel;

	private ResourceBundle resources;

	private List<XBeeSlot> xbeeSlots = new ArrayList<>();

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Kept for the board title pattern. setXBeeBoard therefore works only after the FXML has
		// been loaded.
		this.resources = resources;
	}

	/**
	 * Sets the specified XBee Board.
	 *
	 * @param board   The XBee Board to set.
	 * @param context The Eclipse context.
	 */
	public void setXBeeBoard(XBeeBoard board, IEclipseContext context) {
		// A null board leaves the view unchanged.
		if (board == null)
			return;

		// Set the board ID.
		boardIDLabel.setText(MessageFormat.format(resources.getString("board.title"), board.getBoardIndex(),
				board.getBoardPrefixID()));

		// Obtain the XBee slots controller.
		XBeeSlotsManager slotsManager = context.get(XBeeSlotsManager.class);
		// Without a slots manager in the context, the title is set but no slots are shown.
		if (slotsManager == null)
			return;

		// Add the XBee in the specified slot only if the slot belongs to this board.
		List<XBeeSlot> slots = slotsManager.getXBeeSlots();
		for (XBeeSlot xbeeSlot : slots) {
			// Slots belong to this board when the board prefix IDs are equal, not when the board
			// objects are the same.
			if (xbeeSlot.getXBeeBoard().getBoardPrefixID().equals(board.getBoardPrefixID()))
				addXBeeSlot(xbeeSlot, context);
		}
	}

	/**
	 * Loads the XBee slot view with the given parameters inside the XBee board.
	 *
	 * @param xbeeSlot The XBee Slot to set.
	 * @param context  The Eclipse context.
	 */
	private void addXBeeSlot(XBeeSlot xbeeSlot, IEclipseContext context) {
		try {
			// Instantiate the XBee slot FXML.
			FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_XBEE_SLOT));
			loader.setResources(XBMPAddon.getBundle());
			// A slot that fails to load is logged and skipped. It is not added to xbeeSlots, so
			// the list only holds slots that are shown.
			AnchorPane slotView = loader.load();
			// Instantiate the XBee slot controller and set its XBee slot.
			XBeeSlotController slotController = loader.getController();
			slotController.setEclipseContext(context);
			slotController.setSlot(xbeeSlot);
			// Add the Anchor Pane to the XBee board interface.
			slotsBox.getChildren().add(slotView);
			// Add the XBee slot to the list of managed slots.
			xbeeSlots.add(xbeeSlot);
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		}

	}

	/**
	 * Returns the list of managed XBee slots.
	 * 
	 * @return The list of managed XBee slots.
	 */
	public List<XBeeSlot> getXBeeSlotsList() {
		// Returns the internal list itself, so callers see later additions.
		return xbeeSlots;
	}
}
