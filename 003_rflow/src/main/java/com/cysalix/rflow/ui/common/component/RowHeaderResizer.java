/*
 * Resizes a scroll pane's row header by dragging: install adds one listener to the upper-left
 * corner, a press in the corner's last 3 pixels starts a drag, and dragging sets the row header's
 * preferred width, never below 10 pixels.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.MouseInputAdapter;

/**
 * Lets the user widen or narrow the row header of a scroll pane by dragging the right edge of its
 * upper-left corner.
 */
public class RowHeaderResizer extends MouseInputAdapter {

	private static final int EDGE = 3;
	private static final int MIN_WIDTH = 10;

	private JScrollPane scrollPane;
	/**
	 * Negative when no drag is under way; otherwise the distance from the press point to the
	 * corner's right edge.
	 */
	private int dragOffset = -1;

	private RowHeaderResizer(JScrollPane scrollPane) {
		this.scrollPane = scrollPane;
	}

	/**
	 * Call after the row header view and the upper-left corner are set.
	 */
	public static void install(JScrollPane scrollPane) {
		Component corner = scrollPane.getCorner(JScrollPane.UPPER_LEFT_CORNER);
		RowHeaderResizer resizer = new RowHeaderResizer(scrollPane);
		corner.addMouseListener(resizer);
		corner.addMouseMotionListener(resizer);
	}

	private boolean isOnEdge(MouseEvent e) {
		return e.getX() >= e.getComponent().getWidth() - EDGE;
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		e.getComponent().setCursor(isOnEdge(e) ? Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR) : null);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// During a drag the resize cursor stays, even when the pointer leaves the corner.
		if (dragOffset < 0) {
			e.getComponent().setCursor(null);
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		dragOffset = isOnEdge(e) ? e.getComponent().getWidth() - e.getX() : -1;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		dragOffset = -1;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		JViewport rowHeader = scrollPane.getRowHeader();
		if (dragOffset < 0 || rowHeader == null) {
			return;
		}
		// Adding the offset keeps the edge where it was grabbed: a 60-pixel corner pressed at x 58
		// gives offset 2, and dragging to x 80 makes the width 82.
		int width = Math.max(MIN_WIDTH, e.getX() + dragOffset);
		rowHeader.setPreferredSize(new Dimension(width, rowHeader.getPreferredSize().height));
		scrollPane.revalidate();
	}
}
