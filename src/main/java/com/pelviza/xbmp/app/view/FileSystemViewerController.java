package com.pelviza.xbmp.app.view;

import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.utils.FileSystemViewUtils;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;

/**
 * Controller class for the file system viewer dialog.
 *
 */
public class FileSystemViewerController {

	// Variables.
	private File fileSystemRoot;
	
	// FXML elements.
	@FXML private TreeTableView<File> fileSystemTreeTableView;
	@FXML private Label fileSystemSummaryLabel;
	
	/**
	 * Returns the root of the file system.
	 * 
	 * @return The root of the file system.
	 */
	public File getFileSystemRoot() {
		return fileSystemRoot;
	}
	
	/**
	 * Sets the given root directory as the file system root.
	 * 
	 * @param fsRoot The File Object which represents the root directory of
	 *            the file system.
	 */
	public void setFileSystemRoot(File fsRoot) {
		fileSystemRoot = fsRoot;
	}
	
	/**
	 * Initializes this controller elements and sets the needed control listeners.
	 */
	public void initializeControls() {
		
		// Set the root for the tree table view that represents the file system.
		TreeItem<File> fsItem = FileSystemViewUtils.createNode(fileSystemRoot);
		// setFileSystemRoot must be called first. The tree is built from whatever root is set at
		// this moment.
		fileSystemTreeTableView.setRoot(fsItem);
		
		// Add some columns to the file system tree table view.
		FileSystemViewUtils.addNameColumn(fileSystemTreeTableView);
		FileSystemViewUtils.addSizeColumn(fileSystemTreeTableView);
		
		// Set some tree table view properties.
		fileSystemTreeTableView.setShowRoot(false);
		// With the root hidden, its children show as the top-level entries.
		fileSystemTreeTableView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		
		// Set the summary text in the label.
		fileSystemSummaryLabel.setWrapText(true);
		// Needs a current session with profile data. The text comes from there, not from the tree
		// root.
		fileSystemSummaryLabel.setText(XBMPAddon.getSession().getProfileData().getFileSystemSummary());
	}

}
