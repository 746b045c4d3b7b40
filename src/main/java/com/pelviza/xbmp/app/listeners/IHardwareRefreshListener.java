package com.pelviza.xbmp.app.listeners;

/**
 * Receives progress of a hardware refresh sub-process: processStarted and processFinished mark its
 * start and end, and the other calls report on it.
 */
public interface IHardwareRefreshListener {

	/**
	 * Notification fired when the sub-process starts.
	 */
	public void processStarted();

	/**
	 * Notification fired when the sub-process ends.
	 */
	public void processFinished();

	/**
	 * Notification fired when hardware task starts.
	 *
	 * @param task - The name of the task started.
	 */
	public void taskStarted(String task);

	/**
	 * Notification fired when hardware task progress is notified.
	 *
	 * @param progress - The new progress.
	 */
	public void updateProgress(int progress);

	/**
	 * Notifies an error in the retrieval process.
	 *
	 * @param errorMessage - The error message.
	 */
	public void showError(String errorMessage);
}
