/*
 * Stand-in for the e(fx)clipse window widget: what the host puts as the widget of a rendered MWindow.
 */
package org.eclipse.fx.ui.workbench.renderers.base.widget;

/**
 * A rendered window.
 *
 * @param <N> The native window type, a JavaFX Stage here.
 */
public interface WWindow<N> {

	/**
	 * Returns the native window.
	 *
	 * @return The native window.
	 */
	N getWidget();
}
