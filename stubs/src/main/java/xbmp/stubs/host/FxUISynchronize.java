/*
 * Part of the stand-in for the e(fx)clipse host: runs UI work on the JavaFX application thread, so the
 * events that other threads send reach the views there.
 */
package xbmp.stubs.host;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;

import org.eclipse.e4.ui.di.UISynchronize;

/**
 * UISynchronize on the JavaFX thread.
 */
public class FxUISynchronize extends UISynchronize {

	@Override
	public void syncExec(Runnable runnable) {
		runAndWait(runnable);
	}

	@Override
	public void asyncExec(Runnable runnable) {
		Platform.runLater(runnable);
	}

	@Override
	protected boolean isUIThread(Thread thread) {
		return Platform.isFxApplicationThread() && Thread.currentThread() == thread;
	}

	@Override
	protected void showBusyWhile(Runnable runnable) {
		runnable.run();
	}

	@Override
	protected boolean dispatchEvents() {
		return false;
	}

	/**
	 * Runs the given work on the JavaFX thread and waits for it.
	 *
	 * @param runnable The work.
	 */
	public static void runAndWait(Runnable runnable) {
		if (Platform.isFxApplicationThread()) {
			runnable.run();
			return;
		}
		FutureTask<Void> task = new FutureTask<>(runnable, null);
		Platform.runLater(task);
		try {
			task.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
		}
	}
}
