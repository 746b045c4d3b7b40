/*
 * Builds the parts of a file browser on a TreeTableView: a name column that shows each file with a
 * folder or plain-file icon, a size column with centred text, and tree items that read a
 * directory's contents only when first asked. Both columns take the File held by each TreeItem, so
 * the rows must carry File values, as createNode's items do.
 */
package com.pelviza.xbmp.app.utils;

import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xctung.firmware.utils.FileUtils;

import java.io.File;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.ImageView;
import javafx.util.Callback;

public class FileSystemViewUtils {
	
	/**
	 * Adds the name column to the tree table view.
	 * 
	 * @param tableView The tree table view.
	 */
	public static void addNameColumn(TreeTableView tableView) {
		TreeTableColumn<File, File> nameColumn = new TreeTableColumn<File, File>(
				XBMPAddon.getBundle().getString("profile.file_system.file_name"));
		nameColumn.setMinWidth(250);
		// Preferred widths split the table 70/30 but never drop below the minimums. At width 1000
		// the columns get 700 and 300; at width 300 the name column stays at 250 instead of 210.
		nameColumn.prefWidthProperty().bind(tableView.widthProperty().multiply(.7));
		nameColumn.setCellValueFactory(features -> {
			File file = features.getValue().getValue();
			return new ReadOnlyObjectWrapper<File>(file);
		});
		nameColumn.setCellFactory(new Callback<TreeTableColumn<File, File>, TreeTableCell<File, File>>() {
			@Override
			public TreeTableCell<File, File> call(TreeTableColumn<File, File> arg) {
				return new TreeTableCell<File, File>() {
					@Override
					protected void updateItem(File item, boolean empty) {
						super.updateItem(item, empty);
						// Cells are reused while scrolling, so an empty cell must clear the icon
						// and name left from its earlier file.
						if (empty) {
							setGraphic(null);
							setText(null);
						} else {
							if (item.isDirectory())
								setGraphic(new ImageView(ImagesBundle.getImage(ImagesBundle.FS_FOLDER)));
							else
								setGraphic(new ImageView(ImagesBundle.getImage(ImagesBundle.FS_FILE_PLAIN)));
							setText(item.getName());
						}
					}
				};
			}
		});
		tableView.getColumns().add(nameColumn);
	}
	
	/**
	 * Adds the size column to the tree table view.
	 * 
	 * @param tableView The tree table view.
	 */
	public static void addSizeColumn(TreeTableView tableView) {
		TreeTableColumn<File, String> sizeColumn = new TreeTableColumn<File, String>(
				XBMPAddon.getBundle().getString("profile.file_system.file_size"));
		sizeColumn.setMinWidth(100);
		sizeColumn.prefWidthProperty().bind(tableView.widthProperty().multiply(.3));
		sizeColumn.setCellValueFactory(features -> {
			File file = features.getValue().getValue();
			return new SimpleStringProperty(FileUtils.getFileSizeString(file));
		});
		// Alignment of cell content.
		sizeColumn.setCellFactory(new Callback<TreeTableColumn<File, String>, TreeTableCell<File, String>>() {
			@Override
			public TreeTableCell<File, String> call(TreeTableColumn<File, String> arg) {
				TreeTableCell<File, String> cell = new TreeTableCell<File, String>() {
					@Override
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						if (empty) {
							setGraphic(null);
							setText(null);
						}
						else
							setText(item);
					}
				};
				cell.setAlignment(Pos.CENTER);
				return cell;
			}
		});
		tableView.getColumns().add(sizeColumn);
	}
	
	/**
	 * Creates a tree item with given file.
	 * 
	 * @param file The file to add to the tree item.
	 * @return The tree item with given file associated to it.
	 */
	public static TreeItem<File> createNode(final File file) {
		// Overriding getChildren and isLeaf makes the tree lazy: no directory is listed until its
		// item is asked for children.
		TreeItem<File> node = new TreeItem<File>(file) {
			private boolean isLeaf;
			// Both flags keep the first answer, so files added or removed later are not shown in
			// an item that was already built.
			private boolean isFirstTimeChildren = true;
			private boolean isFirstTimeLeaf = true;
			
			@Override
			public ObservableList<TreeItem<File>> getChildren() {
				if (isFirstTimeChildren) {
					isFirstTimeChildren = false;
					super.getChildren().setAll(buildChildren(this));
				}
				return super.getChildren();
			}
			
			@Override
			public boolean isLeaf() {
				if (isFirstTimeLeaf) {
					isFirstTimeLeaf = false;
					File f = getValue();
					// Anything that is not a regular file, including a directory or a missing
					// path, is treated as a branch that may have children.
					isLeaf = f.isFile();
				}
				return isLeaf;
			}
			
			private ObservableList<TreeItem<File>> buildChildren(TreeItem<File> node) {
				File f = node.getValue();
				if (f != null && !f.isFile()) {
					// listFiles gives null when the path is not a readable directory, which falls
					// through to an empty list. Each child is wrapped by createNode, so its own
					// contents also wait until asked for.
					File children[] = f.listFiles();
					if (children != null) {
						ObservableList<TreeItem<File>> childrenArray = FXCollections.observableArrayList();

						for (File c : children) {
							childrenArray.add(createNode(c));
						}
						return childrenArray;
					}
				}
				return FXCollections.emptyObservableList();
			}		
		};
		return node;
	}
}
