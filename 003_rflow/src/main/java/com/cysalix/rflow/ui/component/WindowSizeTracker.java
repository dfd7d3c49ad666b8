/*
 * Tracks whether the window holding a component is being resized. Hierarchy changes find the
 * enclosing Window and move the component listener onto it. Each resize sets the resizing flag and
 * requests an action from the DelayedExecutor, which was given this tracker as its Runnable. When
 * run is called, the flag clears and resizeFinished is invoked for subclasses.
 */
package com.cysalix.rflow.ui.component;

import com.cysalix.rflow.ui.common.util.DelayedExecutor;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

/**
 * Keeps track of the resizing state of the window the tracked component is
 * embedded into.
 */
public class WindowSizeTracker implements HierarchyListener, ComponentListener,
		Runnable {
	private Component component;
	private Window window;
	private boolean resizing;
	private DelayedExecutor delayedExecutor;

	/**
	 * Creates new tracker attached to <code>component</code>.
	 */
	public WindowSizeTracker(Component component) {
		this.component = component;
		delayedExecutor = new DelayedExecutor(this, 500L);

		// Within this class, setWindow is called only from hierarchyChanged, so without this
		// listener no window is ever tracked.
		component.addHierarchyListener(this);
	}

	public void setWindow(Window window) {
		// The previous window is detached first so that a tracker does not listen to two windows
		// at once.
		if (this.window != null) {
			this.window.removeComponentListener(this);
		}

		this.window = window;

		if (this.window != null) {
			this.window.addComponentListener(this);
		}
	}

	public synchronized boolean isResizing() {
		return resizing;
	}

	public synchronized void setResizing(boolean resizing) {
		this.resizing = resizing;

		if (!resizing) {
			// resizeFinished runs while this object's lock is held, and on every call with false,
			// even if the flag was already false.
			resizeFinished();
		}
	}

	/*
	 * Resizing is done. This method is invoked when the resizing state
	 * changes to false.
	 */
	protected void resizeFinished() {
	}

	public void run() {
		setResizing(false);
	}

	public void hierarchyChanged(HierarchyEvent he) {
		// Walks up the parent chain starting from the component itself; if no Window ancestor is
		// found, the listener is detached.
		for (Component p = this.component; p != null; p = p.getParent()) {
			if (p instanceof Window) {
				setWindow((Window) p);
				return;
			}
		}

		setWindow(null);
	}

	public void componentResized(ComponentEvent ce) {
		setResizing(true);
		delayedExecutor.requestAction();
	}

	public void componentMoved(ComponentEvent ce) {
	}

	public void componentShown(ComponentEvent ce) {
	}

	public void componentHidden(ComponentEvent ce) {
	}
}
