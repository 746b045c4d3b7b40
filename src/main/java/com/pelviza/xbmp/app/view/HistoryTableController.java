package com.pelviza.xbmp.app.view;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.models.ProgrammingStatus;
import com.pelviza.xbmp.app.models.ProgrammingTask;
import com.pelviza.xbmp.app.models.SearchFilter;
import com.pelviza.xbmp.app.models.XBeeSlot;
import com.pelviza.xbmp.app.utils.FilterUtils;
import com.pelviza.xbmp.app.utils.ImagesBundle;
import com.pelviza.xbmp.app.utils.TimeUtils;
import javafx.scene.control.skin.TableHeaderRow;

import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

/**
 * <p>Provides the mechanisms to work with the history table, referred to the tasks table view.</p>
 * 
 */
@SuppressWarnings("restriction")
public class HistoryTableController {
	
	private static final int COLUMN_WIDTH_INDEX = 2;
	private static final int COLUMN_WIDTH_STATUS = 10;
	private static final int COLUMN_WIDTH_DATE = 14;
	private static final int COLUMN_WIDTH_SOCKET = 9;
	private static final int COLUMN_WIDTH_ADDR = 14;
	private static final int COLUMN_WIDTH_PROGRESS = 18;
	private static final int COLUMN_WIDTH_ELAPSED = 5;
	private static final int COLUMN_WIDTH_DETAILS = 28;
	
	private static final double SCROLL_MAX_VALUE = 1;
	private static final double SCROLL_ALMOST_MAX_VALUE = 0.99999999999;
	
	private static final String SEARCH_BASIC_PATTERN_STRING = "(.*:){1}(.*)";
	private static final Pattern SEARCH_BASIC_PATTERN = Pattern.compile(SEARCH_BASIC_PATTERN_STRING, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private static final Pattern SEARCH_PREFIX_PATTERN = SearchFilter.getSearchPrefixPattern();
	private static final String PROGRESS_BAR_ERROR = "ERROR";
	private static final String PROGRESS_BAR_SUCCESS = "SUCCESS";
	
	private static final String PROGRESS_BAR_OK_STYLE = "task-progress-bar";
	private static final String PROGRESS_BAR_ERROR_STYLE = "task-progress-bar-error";
	
	@FXML
	private Button clearCompletedButton;
	@FXML
	private ImageView lockImageView;
	@FXML
	private Tooltip lockTooltip;
	@FXML
	private TextField searchTextField;
	
	@FXML
	private TableView<ProgrammingTask> tasksTableView;
	
	@FXML
	private TableColumn<ProgrammingTask, Long> indexTableColumn;
	@FXML
	private TableColumn<ProgrammingTask, ProgrammingStatus> statusTableColumn;
	@FXML
	private TableColumn<ProgrammingTask, String> dateTableColumn;
	@FXML
	private TableColumn<ProgrammingTask, String> socketTableColumn;
	@FXML
	private TableColumn<ProgrammingTask, String> progressTableColumn;
	@FXML
	private TableColumn<ProgrammingTask, String> elapsedTableColumn;
	@FXML
	private TableColumn<ProgrammingTask, String> addressTableColumn;
	@FXML
	private TableColumn<ProgrammingTask, String> detailsTableColumn;
	
	@FXML
	private AnchorPane tablePane;
	
	private SimpleBooleanProperty anyTaskFinished = new SimpleBooleanProperty(false);
	private SimpleBooleanProperty scrollLocked = new SimpleBooleanProperty(false);
	private ScrollBar vScrollBar;
	
	// Data lists.
	private ObservableList<ProgrammingTask> observableData = FXCollections.observableArrayList();
	
	@FXML
	private void initialize() {
		AnchorPane.setBottomAnchor(tablePane, 0.0);
		AnchorPane.setTopAnchor(tablePane, 0.0);
		AnchorPane.setLeftAnchor(tablePane, 0.0);
		AnchorPane.setRightAnchor(tablePane, 0.0);
		
		// Set columns binding and listeners.
		indexTableColumn.maxWidthProperty()
		.bind(tasksTableView.widthProperty().multiply(COLUMN_WIDTH_INDEX));
		statusTableColumn.maxWidthProperty()
		.bind(tasksTableView.widthProperty().multiply(COLUMN_WIDTH_STATUS));
		dateTableColumn.maxWidthProperty()
		.bind(tasksTableView.widthProperty().multiply(COLUMN_WIDTH_DATE));
		socketTableColumn.maxWidthProperty()
		.bind(tasksTableView.widthProperty().multiply(COLUMN_WIDTH_SOCKET));
		progressTableColumn.maxWidthProperty()
		.bind(tasksTableView.widthProperty().multiply(COLUMN_WIDTH_PROGRESS));
		elapsedTableColumn.maxWidthProperty()
		.bind(tasksTableView.widthProperty().multiply(COLUMN_WIDTH_ELAPSED));
		addressTableColumn.maxWidthProperty()
		.bind(tasksTableView.widthProperty().multiply(COLUMN_WIDTH_ADDR));
		detailsTableColumn.maxWidthProperty()
		.bind(tasksTableView.widthProperty().multiply(COLUMN_WIDTH_DETAILS));
		
		// Prevent the user from reordering the columns.
		tasksTableView.skinProperty().addListener((obs, oldSkin, newSkin) -> {
			// The header row exists only once the skin is built, which is why this runs in the
			// skin listener. Any attempt to start reordering is switched straight back to false.
			final TableHeaderRow header = (TableHeaderRow) tasksTableView.lookup("TableHeaderRow");
			header.reorderingProperty().addListener((obsReordering, oldVal, newVal) -> {
				header.setReordering(false);
			});
		});
		     
		// Associate a property-name to the table-columns and configure the display.
		indexTableColumn.setCellValueFactory(x -> x.getValue().indexProperty().asObject());
		statusTableColumn.setCellValueFactory(x -> x.getValue().statusProperty());
		dateTableColumn.setCellValueFactory(x -> x.getValue().dateProperty());
		socketTableColumn.setCellValueFactory(x -> x.getValue().socketProperty());
		progressTableColumn.setCellValueFactory(x -> x.getValue().progressBarProperty());
		elapsedTableColumn.setCellValueFactory(x -> x.getValue().elapsedProperty());
		addressTableColumn.setCellValueFactory(x -> x.getValue().uniqueAddressProperty());
		detailsTableColumn.setCellValueFactory(x -> x.getValue().detailsProperty());
		
		// Column display configuration.
		configureStatusColumnDisplay();
		configureProgressColumnDisplay();
		configureDetailsColumnDisplay();
		
		// Custom comparators.
		statusTableColumn.setComparator(new StatusComparator());
		dateTableColumn.setComparator(new DateComparator());
		elapsedTableColumn.setComparator(new ElapsedComparator());
		
		// Disable buttons under certain circumstances.
		clearCompletedButton.disableProperty().bind(anyTaskFinished.not());
		
		// Configure search field.
		bindSearchBoxToItems();
		
		Platform.runLater(new Runnable() {
            @Override
            public void run() {
            	// The lookup is deferred until the table has been laid out, when the scroll bar
            	// node exists. next() throws if no vertical scroll bar is found. vScrollBar stays
            	// null until this runs.
            	vScrollBar = (ScrollBar) tasksTableView.lookupAll(".scroll-bar:vertical").iterator().next();
            }
        });
	}
	
	/**
	 * Configures the 'status' column display. Sets the cell content to display a status icon and text.
	 */
	private void configureStatusColumnDisplay() {
		statusTableColumn.setCellFactory(new Callback<TableColumn<ProgrammingTask, ProgrammingStatus>, TableCell<ProgrammingTask, ProgrammingStatus>>() {
			@Override
			public TableCell<ProgrammingTask, ProgrammingStatus> call(TableColumn<ProgrammingTask, ProgrammingStatus> column) {
				
				// Create container and controls.
				final ImageView icon = new ImageView();			// Image with the status icon.
				final Text statusText = new Text();				// Label with the status text.
				final HBox hBox = new HBox();
				
				// Configure elements.
				icon.setFitHeight(16);
				icon.setFitWidth(16);
				hBox.setSpacing(5);
				hBox.getChildren().add(icon);
				hBox.getChildren().add(statusText);
				hBox.setAlignment(Pos.CENTER_LEFT);
				hBox.setPrefWidth(90);
				// This centers the fixed 90-pixel box in the column. With a 130-pixel column it
				// shifts by (130 - 90) / 2 = 20, and the int cast drops half pixels.
				hBox.translateXProperty().bind(Bindings.createIntegerBinding(() -> 
					(int) (statusTableColumn.widthProperty().get() - hBox.prefWidthProperty().get())/2, 
					statusTableColumn.widthProperty(), hBox.prefWidthProperty()));

				return new TableCell<ProgrammingTask, ProgrammingStatus>() {
					@Override
					public void updateItem(ProgrammingStatus status, boolean empty) {
						super.updateItem(status, empty);
						
						setAlignment(Pos.CENTER);
						if (empty) {
							setText(null);
							setGraphic(null);
						} else {
							// When the cell is not empty, status must be non-null, or
							// getImagePath() throws.
							icon.setImage(ImagesBundle.getImage(status.getImagePath()));
							statusText.setText(status.getDescription());
							icon.setVisible(true);
							setGraphic(hBox);
							setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
						}
					}
				};
			}
		});
	}
	
	/**
	 * Configures the 'progress' column display. Sets the cell content to display a progress bar and associated label.
	 */
	private void configureProgressColumnDisplay() {
		progressTableColumn.setCellFactory(new Callback<TableColumn<ProgrammingTask, String>, TableCell<ProgrammingTask, String>>() {
			@Override
			public TableCell<ProgrammingTask, String> call(TableColumn<ProgrammingTask, String> column) {
				// Create container and controls.
				final ProgressBar progressBar = new ProgressBar();
				final Text progressText = new Text();
				final HBox hBox = new HBox();
				
				// Configure elements.
				hBox.setSpacing(5.0);
				hBox.setPadding(new Insets(2,0,0,2));
				hBox.getChildren().add(progressBar);
				hBox.getChildren().add(progressText);
				progressBar.getStylesheets().add(XBMPAddon.DEFAULT_STYLESHEET);
				// The bar is 50 pixels narrower than the column, leaving room for the percent text
				// beside it.
				progressBar.prefWidthProperty().bind(progressTableColumn.widthProperty().subtract(50));
				
				return new TableCell<ProgrammingTask, String>() {
					@Override
					public void updateItem(String progress, boolean empty) {
						super.updateItem(progress, empty);
						if (empty) {
							setText(null);
							setGraphic(null);
						} else {
							// The value has the form "<progress>#<state>".
							double progressValue = Double.parseDouble(progress.substring(0,progress.indexOf("#")));
							progress = progress.substring(progress.indexOf("#")+1);
							// The value must contain '#', or substring throws. For "0.426#ERROR"
							// the bar gets 0.426 and the text shows "42%", because the cast to int
							// drops the fraction.
							int progressPercent = (int) (progressValue*100);
							// A percent of -1 or -2 means the progress is in an indeterminate state.
							if(progressPercent == XBeeSlotController.PROGRESS_UNDEFINED||progressPercent == XBeeSlotController.PROGRESS_UNDEFINED_WHITE){
								// The cast truncates toward zero, so any value from -0.01 down to
								// just above -0.03 lands on -1 or -2. This path returns before the
								// text and graphic are set.
								progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
								return;
							}
							// A SUCCESS state always shows a full bar and "100%", whatever number
							// came before the '#'.
							if(progress.equals(PROGRESS_BAR_SUCCESS)){
								progressValue = 1.0;
								progressPercent = 100;
							}
							if(progress.equals(PROGRESS_BAR_ERROR)){
								// Cells are reused across rows, so the other style class is
								// removed first. This keeps exactly one of the two classes on the
								// bar.
								progressBar.getStyleClass().remove(PROGRESS_BAR_OK_STYLE);
								if(!progressBar.getStyleClass().contains(PROGRESS_BAR_ERROR_STYLE)){
									progressBar.getStyleClass().add(PROGRESS_BAR_ERROR_STYLE);
								}
							}else{
								progressBar.getStyleClass().remove(PROGRESS_BAR_ERROR_STYLE);
								if(!progressBar.getStyleClass().contains(PROGRESS_BAR_OK_STYLE)){
									progressBar.getStyleClass().add(PROGRESS_BAR_OK_STYLE);
								}
							}
							progressBar.setProgress(progressValue);
							progressText.setText(progressPercent + "%");
							setGraphic(hBox);
							setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
						}
					}
				};
			}
		});
	}
	
	/**
	 * Configures the 'details' column display. Sets the cell content to display a label and optionally a image with
	 * a tooltip.
	 */
	private void configureDetailsColumnDisplay() {
		detailsTableColumn.setCellFactory(new Callback<TableColumn<ProgrammingTask, String>, TableCell<ProgrammingTask, String>>() {
			@Override
			public TableCell<ProgrammingTask, String> call(TableColumn<ProgrammingTask, String> column) {
				
				// Create container and controls.
				final ImageView infoImage = new ImageView(ImagesBundle.getImage(ImagesBundle.INFO_IMAGE));
				final Tooltip tooltip = new Tooltip();
				final Tooltip showDetailsTooltip = new Tooltip();
				final Text detailsText = new Text();
				final HBox hBoxtext = new HBox();
				final HBox hBoxImage = new HBox();
				
				// Configure elements.
				hBoxImage.setSpacing(5);
				hBoxImage.setPadding(new Insets(0,0,0,0));
				hBoxImage.getChildren().add(hBoxtext);
				HBox.setHgrow(hBoxtext, Priority.ALWAYS);
				hBoxImage.setAlignment(Pos.CENTER_RIGHT);
				hBoxImage.setMaxWidth(Double.MAX_VALUE);
				hBoxtext.setPadding(new Insets(0,0,0,0));
				hBoxtext.getChildren().add(detailsText);
				HBox.setHgrow(detailsText, Priority.ALWAYS);
				hBoxtext.setAlignment(Pos.CENTER);
				hBoxtext.setMaxWidth(Double.MAX_VALUE);
				detailsText.setTextAlignment(TextAlignment.CENTER);
				detailsText.maxWidth(Double.MAX_VALUE);
				infoImage.setCursor(Cursor.HAND);
				infoImage.setOnMouseEntered(event -> {
					infoImage.setImage(ImagesBundle.getImage(ImagesBundle.INFO_HOVER_IMAGE));
				});
				infoImage.setOnMouseExited(event -> {
					infoImage.setImage(ImagesBundle.getImage(ImagesBundle.INFO_IMAGE));
				});
				hBoxImage.getChildren().add(infoImage);
				HBox.setHgrow(infoImage, Priority.NEVER);
				// The hover tooltip follows the cell text, so it always shows the current row's
				// details.
				tooltip.textProperty().bind(detailsText.textProperty());
				tooltip.setWrapText(true);
				tooltip.setMaxWidth(200);
		        Tooltip.install(detailsText, tooltip);
				showDetailsTooltip.setText(XBMPAddon.getBundle().getString(
						"general.get_more_info"));
				showDetailsTooltip.setWrapText(true);
				showDetailsTooltip.setMaxWidth(200);
				Tooltip.install(infoImage, showDetailsTooltip);
				
				return new TableCell<ProgrammingTask, String>() {
					@Override
					public void updateItem(String fullDetails, boolean empty) {
						super.updateItem(fullDetails, empty);
						if (empty) {
							setText(null);
							setGraphic(null);
						} else {
							// Detect if there are several lines to show.
							// They are separated by "###"
							// The first part are the detail to show in the table
							// The second part (if it exist) is the complete detail to show when the user click on the info image
							String details;
							String extendedDetails;
							// Only the first "###" splits the text. For "Timeout###line1###line2"
							// the cell shows "Timeout" and the dialog gets "line1###line2".
							if(fullDetails.contains(XBMPAddon.DETAILS_SEPARATOR)){	// If we have to parts
								details = fullDetails.substring(0,fullDetails.indexOf(XBMPAddon.DETAILS_SEPARATOR));	// First part are the basic details for the table column
								extendedDetails = fullDetails.substring(fullDetails.indexOf(XBMPAddon.DETAILS_SEPARATOR)+XBMPAddon.DETAILS_SEPARATOR.length());	// Second part are the whole details
							}else{	// if we have only one part
								details = fullDetails;			// this could be the basic progess details or the whole meessage
								extendedDetails = "";
							}						
							// Should we show the info image?
							boolean showImage = extendedDetails.length() > 0;
							// Turning managed off as well means the hidden image takes no space,
							// and the text gets the full width.
							infoImage.setVisible(showImage);
							infoImage.setManaged(showImage);
							// Prepare the detailing.
							if (showImage) {
								// The handler is replaced on every update because the cell is
								// reused. The click then opens this row's text, not the text of an
								// earlier row.
								infoImage.setOnMouseClicked(null);
								infoImage.setOnMouseClicked((e) -> {
									Platform.runLater(new Runnable() {
										@Override
										public void run() {
											XBMPAddon.openInformationWithDetails(
													XBMPAddon.getBundle().getString("general.details"),
													details, extendedDetails);
										}
									});
								});
							}
							// Set details as text.
							detailsText.setText(details);
							setGraphic(hBoxImage);
							setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
						}
					}
				};
			}
		});
	}
	
	
	/**
	 * <p>Adds the programming task to the table observable list.</p>
	 * 
	 * @param task Programming task to add.
	 * 
	 * @see ProgrammingTask
	 */
	public void addProgrammingTask(ProgrammingTask task) {
		// Check scroll bar location position
		// If is not 1 and you lock it you will not scroll down if the scroll
		// bar is at the end
		AppLogger.logDebug("Set scroll position to almost the maximim value.", getClass());
		// vScrollBar is only touched while the scroll is locked, which needs a handleLock call
		// first. When a locked bar sits exactly at its maximum, it is moved just below it before
		// the row is added.
		if (scrollLocked.get() && vScrollBar.getValue() == SCROLL_MAX_VALUE)
			vScrollBar.setValue(SCROLL_ALMOST_MAX_VALUE);
		AppLogger.logDebug(String.format("[%s] Add programming task to history table.",
					task.getXBeeSlot().toString()), getClass());
		observableData.add(task);
		// Register programming task status changes listener.
		task.statusProperty().addListener(new ChangeListener<ProgrammingStatus>() {
			@Override
			public void changed(ObservableValue<? extends ProgrammingStatus> obs, ProgrammingStatus oldStatus, 
					ProgrammingStatus newStatus) {
				// Only SUCCESS and ERROR raise the flag. It is lowered only by
				// clearCompletedTasks, not when tasks change in other ways.
				if (newStatus == ProgrammingStatus.SUCCESS || newStatus == ProgrammingStatus.ERROR) {
					synchronized (anyTaskFinished) {
						// This shares a lock with the clearing loop, so the flag cannot be raised
						// between the removal and the reset.
						anyTaskFinished.set(true);
					}
				}
			}
		});
		// If the scroll is not locked move to the bottom if we have received a new task.
		if (!scrollLocked.get())
			tasksTableView.scrollTo(tasksTableView.getItems().size()-1);
	}
	
	/**
	 * <p>Returns the table observable list with programming tasks data.</p>
	 * 
	 * @return an ObservableList with the table data.
	 */
	public ObservableList<ProgrammingTask> getProgrammingTasksList() {
		return observableData;
	}

	/**
	 * Handle the 'clear completed' button action.
	 */
	@FXML
	private void handleClearCompleted() {
		clearCompletedTasks(false);
	}
	
	/**
	 * <p>Deletes all programming tasks in the history table with 'finished' status.</p>
	 * 
	 * @param forced Whether to perform the action forced or ask the user to confirm it.
	 */
	public void clearCompletedTasks(boolean forced) {
		// Check if there are finished tasks.
		if (!anyTaskFinished.get()) {
			// Without the flag this returns before any dialog, even when forced is true.
			return;
		}
		// If not forced, ask confirmation.
		if (forced || XBMPAddon.openQuestion(XBMPAddon.getBundle().getString("question.clear_completed_tasks_title"), 
				XBMPAddon.getBundle().getString("question.clear_completed_tasks_message"))) {
			synchronized (anyTaskFinished) {
				// This iterates the source list, not the table's sorted and filtered view, so
				// finished tasks hidden by the search are removed too.
				Iterator<ProgrammingTask> iterator = getProgrammingTasksList().iterator();
				while (iterator.hasNext()) {
					ProgrammingTask task = iterator.next();
					if (task.isTaskFinished())
						iterator.remove();
				}
				// If the scroll is not locked move to the bottom.
				if (!scrollLocked.get())
					tasksTableView.scrollTo(tasksTableView.getItems().size()-1);
				// The flag is lowered even though tasks that are still running remain; it rises
				// again when one of them finishes.
				anyTaskFinished.set(false);
			}
			AppLogger.logDebug("Cleared completed tasks.", getClass());
		}
	}
	
	/**
	 * Changes the scroll lock behavior.
	 */
	@FXML 
	public void handleLock(){
		// The icon and tooltip show the action the next click will take: the unlock image while
		// locked, the lock image while free.
		if (scrollLocked.get()) {
			lockImageView.setImage(ImagesBundle.getImage(ImagesBundle.LOCKED_IMAGE));
			lockTooltip.setText(XBMPAddon.getBundle().getString("tooltip.lock"));
			scrollLocked.set(false);
			AppLogger.logDebug("Scroll unlocked.", getClass());
		} else {
			lockImageView.setImage(ImagesBundle.getImage(ImagesBundle.UNLOCKED_IMAGE));
			lockTooltip.setText(XBMPAddon.getBundle().getString("tooltip.unlock"));
			scrollLocked.set(true);
			AppLogger.logDebug("Scroll locked.", getClass());
		}
	}

	/**
	 * Binds the table search field with the table items.
	 */
	private void bindSearchBoxToItems() {
		
		// The filter starts by accepting every task, so the table is full until something is
		// typed.
		FilteredList<ProgrammingTask> filteredData = new FilteredList<>(observableData, x -> true);
		
		searchTextField.textProperty().addListener((obs, oldValue, newValue) -> {
			// A new predicate is built on every keystroke and captures that text. The filtered
			// list then re-checks every task.
			filteredData.setPredicate(x -> taskMatchesPredicate(x, newValue));
		});
		
		SortedList<ProgrammingTask> sortedData = new SortedList<>(filteredData);
		// Header clicks sort only this view; observableData keeps insertion order. scrollTo on
		// getItems() therefore means the last row of the current sort.
		sortedData.comparatorProperty().bind(tasksTableView.comparatorProperty());
		tasksTableView.setItems(sortedData);
	}
	
	/**
	 * Checks if the specified programming task matches the search text. 
	 * 
	 * @param task The programming task to check.
	 * @param searchText The search text to check.
	 * 
	 * @return {@code true} if the programming task matches the search text, {@code false} otherwise.
	 * 
	 * @see ProgrammingTask
	 */
	private boolean taskMatchesPredicate(ProgrammingTask task, String searchText) {
		
		// If no text is in the search box all tasks are valid.
		if(searchText == null || searchText.isEmpty())
			return true;
		
		// Split the search text into "<filter>:" and the text to search.
		Matcher matcher = SEARCH_BASIC_PATTERN.matcher(searchText);
		// Text without any ':' is searched as an address. For example "0013A2" is matched as the
		// ADDR prefix followed by "0013A2".
		if (!matcher.matches()) { // If no match, we assume an address filter and prepend its prefix
			matcher = SEARCH_BASIC_PATTERN.matcher(SearchFilter.ADDR.getPrefix() + searchText);
			if (!matcher.matches()) // No match, no filter possible
				return false;
		}
		
		// Preprocess search text and filters
		String filterName = "";				// by default no filter
		String filterString = "";			// by default the entire pattern	
		if(matcher.groupCount() > 0) {		// Check if we have a filter defined or not
			// The first group is greedy, so it runs up to the last ':'. For "status:err" the
			// groups are "status:" and "err". This pattern always has two groups, so both checks
			// pass.
			filterName = matcher.group(1); 	// The first group holds the filter, including the ':'
		}
		if(matcher.groupCount() > 1) {		// Check if we have a name or only the filter
			filterString = matcher.group(2);// The second group holds the text after the ':'
		}
		
		// For "board:3" the text becomes "board 3", the prefix without ':' plus a space and the
		// number. Text that is not an integer is searched as typed.
		if(filterName.toUpperCase().equals(SearchFilter.BOARD.getPrefix()) || filterName.toUpperCase().equals(SearchFilter.SLOT.getPrefix())){	// Check if filter belongs to Board or slot
			try{
				Integer integer = Integer.valueOf(filterString);	// Parse the filterString... if we have an integer
				if(integer != null)									// Yes, we have an integer
					filterString = filterName.substring(0, filterName.length()-1) + " " + filterString;		// search for the prefix without ':' followed by a space and the number
			}catch (NumberFormatException e) {
				// NO integer
			}
		}
		
		// Status is a special filter as the status name has an asterisk appended to it
		if(filterName.toUpperCase().equals(SearchFilter.STATUS.getPrefix())) {
			// The '*' also means a bare "status:" still yields a non-empty search string.
			filterString += "*";			// We append an * to the filter string
		}
		
		Matcher filterMatcher = SEARCH_PREFIX_PATTERN.matcher(filterName);  // Use the prefix pattern
		SearchFilter filter = getAttributeToSearch(filterName);
		// All three must hold. An unknown prefix or an empty search text such as "board:" matches
		// no task.
		boolean validFilter = filterMatcher.matches() && filter != SearchFilter.UNKNOWN && !filterString.isEmpty();
		if(validFilter){
			// Case sensitivity comes from the filter, not from the search text.
			Pattern pattern = FilterUtils.createPattern(filterString, false, filter.isCaseSensitive(), false);
			if(filterTaskWithPattern(pattern, task, filter))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the search filter for the given prefix.
	 * 
	 * @param prefix The filter prefix.
	 * 
	 * @return the corresponding filter.
	 * 
	 * @see SearchFilter
	 */
	private SearchFilter getAttributeToSearch(String prefix){
		for(SearchFilter filter : SearchFilter.values()){
			// Case is ignored here, while the board, slot and status checks above compare the
			// upper-cased name.
			if(prefix.equalsIgnoreCase(filter.getPrefix())){
				return filter;
			}
		}
		return SearchFilter.UNKNOWN;
	}
	
	/**
	 * Returns the search string for the given task regarding the filter.
	 * 
	 * @param task The task to get the search string from.
	 * @param filter The filter to get the search string.
	 * 
	 * @return the search string.
	 * 
	 * @see ProgrammingTask
	 * @see SearchFilter
	 */
	private String getSearchString(ProgrammingTask task ,SearchFilter filter){
		String searchString = "";
		switch(filter){
		case ADDR: 
			searchString = task.getUniqueAddress();
			break;
		case BOARD:  
			// The socket is expected as "<board>-<slot>"; the board is the part before the first
			// '-'.
			searchString = task.getSocket().split("-")[0].trim();	// Get the board from the Task // [board #-slot #]
			break;
		case SLOT:   
			// A socket with no '-' throws here, because index 1 does not exist.
			searchString = task.getSocket().split("-")[1].trim();	// Get the SLot from the Task // [board #-slot #]
			break;
		case STATUS: 
			searchString = task.getStatus().getDescription();  
			break;
		// Other filters search an empty string.
		default: break;
		}
		return searchString;
	}
	
	private boolean filterTaskWithPattern(Pattern pattern, ProgrammingTask task, SearchFilter filter) {
		// Get the search string.
		String searchString = getSearchString(task, filter);
		// Compare the search string with the pattern.
		if (filter.stringMatches(searchString, pattern))
			return true;
		return false;
	}
	
	/**
	 * This orders statuses by their numeric ID. A null on either side counts as equal.
	 */
	public class StatusComparator implements Comparator<ProgrammingStatus> {
		
		@Override
		public int compare(ProgrammingStatus s1, ProgrammingStatus s2) {
			if (s1 == null || s2 == null)
				return 0;
			// The order follows getStatusID(), not the text shown in the cell.
			if (s1.getStatusID() < s2.getStatusID())
				return -1;
			if (s1.getStatusID() > s2.getStatusID())
				return 1;
			return 0;
		}
	}
	
	/**
	 * This sorts the date text by the time it stands for, not alphabetically.
	 */
	public class DateComparator implements Comparator<String> {
		
		@Override
		public int compare(String s1, String s2) {
			Date d1;
			Date d2;
			try {
				// Both strings must follow TimeUtils.DATE_FORMAT. If either one fails to parse,
				// the error is logged and the pair counts as equal.
				d1 = TimeUtils.DATE_FORMAT.parse(s1);
				d2 = TimeUtils.DATE_FORMAT.parse(s2);
				return d1.compareTo(d2);
			} catch (ParseException e) {
				AppLogger.logError(e.getMessage(), e, getClass());
				return 0;
			}
		}
	}
	
	/**
	 * This sorts "minutes:seconds" text by total seconds.
	 */
	public class ElapsedComparator implements Comparator<String> {
		
		@Override
		public int compare(String s1, String s2) {
			if (s1 != null && s2 != null) {
				String[] s1Split = s1.split(":");
				String[] s2Split = s2.split(":");
				if (s1Split.length == 2 && s2Split.length == 2) {
					int s1Int = 0;
					int s2Int = 0;
					try {
						// "2:05" gives 125 and "10:00" gives 600, so "10:00" sorts after "2:05",
						// unlike plain string order. Nulls, other shapes and non-numeric parts
						// count as equal.
						s1Int = Integer.parseInt(s1Split[0])*60+Integer.parseInt(s1Split[1]);
						s2Int = Integer.parseInt(s2Split[0])*60+Integer.parseInt(s2Split[1]);
					} catch(NumberFormatException e) {
						AppLogger.logError(e.getMessage(), e, getClass());
						return 0;
					}
					if (s1Int < s2Int)
						return -1;
					if (s1Int > s2Int)
						return 1;
					return 0;
				}
			}
			return 0;
		}
	}
	
	public class SocketComparator implements Comparator<XBeeSlot> {

		@Override
		public int compare(XBeeSlot socket1, XBeeSlot socket2) {
			if (socket1 != null && socket1.getXBeeBoard() != null && socket2 != null && socket2.getXBeeBoard() != null) {
				if (socket1.getXBeeBoard().getBoardIndex() < socket2.getXBeeBoard().getBoardIndex())
					return -1;
				if (socket1.getXBeeBoard().getBoardIndex() > socket2.getXBeeBoard().getBoardIndex())
					return 1; 
				if (socket1.getSlotIndex() < socket2.getSlotIndex())
					return -1;
				if (socket1.getSlotIndex() > socket2.getSlotIndex())
					return 1;
				return 0;
			}
			return 0;
		}
	}
}
