/*
 * Selects the list row under the pointer once the pointer has stayed on that row for 200 ms.
 * Motion records the target row and restarts a single-shot Swing timer, whose firing selects the
 * target. Selection changes copy the selected row into the target, and leaving the list stops the
 * timer. install must be called before any events arrive; uninstall detaches every listener and
 * resets the target.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputListener;

public class ListRollOverSelectionHandler implements MouseInputListener, ActionListener, ListSelectionListener, HierarchyListener {
	private Timer timer;
	private JList<?> list;
	private int targetIndex = -1;
	/**
	 * Set on construction and whenever the list stops showing, so the first motion event
	 * afterwards is always dropped.
	 */
	private boolean ignoreMove = true;

	public ListRollOverSelectionHandler() {
		// Single-shot, with this handler receiving the timer's action event.
		this.timer = new Timer(200, this);
		this.timer.setRepeats(false);
	}

	public void install(JList<?> list) {
		this.list = list;
		list.addMouseListener(this);
		list.addMouseMotionListener(this);
		list.addListSelectionListener(this);
		list.addHierarchyListener(this);
	}

	public void uninstall() {
		if (this.list != null) {
			this.list.removeMouseListener(this);
			this.list.removeMouseMotionListener(this);
			this.list.removeListSelectionListener(this);
			this.list.removeHierarchyListener(this);
			this.timer.stop();
			this.targetIndex = -1;
			this.list = null;
		}
	}

	@Override
	public void mouseDragged(MouseEvent event) {
	}

	@Override
	public void mouseMoved(MouseEvent event) {
		if (ignoreMove) {
			ignoreMove = false;
			return;
		}

		int index = this.list.locationToIndex(event.getPoint());
		if (index < 0) {
			return;
		}

		// Restarts only when the row changes, so small moves within one row do not delay the
		// selection.
		if (index != this.targetIndex) {
			this.targetIndex = index;
			this.timer.stop();
			this.timer.start();
		}
	}

	@Override
	public void mouseClicked(MouseEvent event) {
	}

	@Override
	public void mousePressed(MouseEvent event) {
	}

	@Override
	public void mouseReleased(MouseEvent event) {
	}

	@Override
	public void mouseEntered(MouseEvent event) {
	}

	@Override
	public void mouseExited(MouseEvent event) {
		this.timer.stop();
		this.targetIndex = -1;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Target is -1 after the pointer leaves, so nothing is selected then.
		if (this.targetIndex >= 0) {
			this.list.setSelectedIndex(this.targetIndex);
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent event) {
		if (event.getValueIsAdjusting()) {
			return;
		}
		// Keeps the target equal to the current selection, so hovering over the selected row
		// starts no timer.
		this.targetIndex = this.list.getSelectedIndex();
	}

	@Override
	public void hierarchyChanged(HierarchyEvent e) {
		// Only changes in showing state matter here.
		if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0) {
			return;
		}

		Component component = e.getComponent();
		if (component == null) {
			return;
		}

		if (!component.isShowing()) {
			ignoreMove = true;
		}
	}
}
