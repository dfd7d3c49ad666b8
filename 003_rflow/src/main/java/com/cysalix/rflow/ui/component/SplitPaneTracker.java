/*
 * Keeps mouse and key listeners on the nearest JXMultiSplitPane that encloses the given component,
 * or on the component itself if it is one. Each hierarchy change searches again and moves the
 * listeners, so they follow the component when it is re-parented. A mouse release or a typed
 * Escape on that pane calls the subclass's dragFinished. isDragging asks the pane whether a
 * divider is currently active.
 */
package com.cysalix.rflow.ui.component;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import org.jdesktop.swingx.JXMultiSplitPane;

public abstract class SplitPaneTracker implements HierarchyListener, MouseListener, KeyListener {
	private Component component;
	private JXMultiSplitPane multiSplitPane;

	public SplitPaneTracker(Component component) {
		this.component = component;
		component.addHierarchyListener(this);
	}

	/**
	 * The same-pane check matters because hierarchyChanged fires on many kinds of change; without
	 * it the listeners would be added again each time and dragFinished would run several times per
	 * release.
	 */
	private void setMultiSplitPane(JXMultiSplitPane multiSplitPane) {
		if (this.multiSplitPane == multiSplitPane) {
			return;
		}

		if (this.multiSplitPane != null) {
			this.multiSplitPane.removeMouseListener(this);
			this.multiSplitPane.removeKeyListener(this);
		}
		this.multiSplitPane = multiSplitPane;
		if (this.multiSplitPane != null) {
			this.multiSplitPane.addMouseListener(this);
			this.multiSplitPane.addKeyListener(this);
		}
	}

	public JXMultiSplitPane getMultiSplitPane() {
		return multiSplitPane;
	}

	public boolean isDragging() {
		return multiSplitPane != null && multiSplitPane.activeDivider() != null;
	}

	// To be overridden
	protected abstract void dragFinished();

	@Override
	public void hierarchyChanged(HierarchyEvent e) {
		// The walk starts at the component itself and stops at the first JXMultiSplitPane going
		// up, so the innermost enclosing pane wins; with none found, listeners are detached.
		for (Component p = this.component; p != null; p = p.getParent()) {
			if (p instanceof JXMultiSplitPane) {
				setMultiSplitPane((JXMultiSplitPane) p);
				return;
			}
		}
		setMultiSplitPane(null);
	}

	@Override
	public void keyTyped(KeyEvent e) {
		// Key-typed events carry no key code, only the typed character
		if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
			dragFinished();
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {}

	@Override
	public void keyReleased(KeyEvent e) {}

	@Override
	public void mouseClicked(MouseEvent e) {}

	@Override
	public void mousePressed(MouseEvent e) {}

	@Override
	public void mouseReleased(MouseEvent e) {
		// Runs on every release over the pane, whether or not a divider was actually moved.
		dragFinished();
	}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}

}
