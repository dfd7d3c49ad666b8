/*
 * Wraps a FlowViewer in a panel with its own horizontal and vertical scroll bars that pan the
 * viewer by translating its layout transformer. Moving either bar turns the change in value into a
 * translation of the transformer. Viewer change events and resizes rebuild both bar ranges from
 * the painted area, mapped through the viewer transform and joined with the visible bounds. A flag
 * stops the adjustment listeners from panning while those ranges are rewritten. The mouse wheel
 * drives the vertical bar, or the horizontal bar when Shift is held.
 */
package com.cysalix.rflow.ui.flow;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FlowViewerScrollPane extends JPanel {
	private FlowViewer viewer;

	private JScrollBar horizontalScrollBar;
	private JScrollBar verticalScrollBar;
	private JComponent corner;
	/**
	 * Only setScrollBars clears this, and only while it resets the bar values, so those resets do
	 * not pan the view.
	 */
	private boolean scrollBarsMayControlAdjusting = true;
	private JPanel south;

	public FlowViewerScrollPane(FlowViewer viewer) {
		super(new BorderLayout());
		this.viewer = viewer;
		setOpaque(false);

		addComponentListener(new ResizeListener());

		// scroll

		Dimension size = new Dimension(100, 100);
		verticalScrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, size.height,
				0, size.height) {

			@Override
			public void setValue(int value) {

				// Raising the maximum stops the model from clamping a move past the current range.
				// With maximum 100 and extent 100, setValue(40) raises the maximum to 140, so the
				// value stays 40 and the listener sees the full step.
				if (value + getModel().getExtent() > getMaximum()) {
					setMaximum(value + getModel().getExtent());
				}

				super.setValue(value);
			}
		};

		horizontalScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0,
				size.width, 0, size.width) {

			@Override
			public void setValue(int value) {
				if (value + getModel().getExtent() > getMaximum()) {
					setMaximum(value + getModel().getExtent());
				}

				super.setValue(value);
			}
		};

		verticalScrollBar.addAdjustmentListener(new VerticalAdjustmentListenerImpl());
		horizontalScrollBar.addAdjustmentListener(new HorizontalAdjustmentListenerImpl());
		verticalScrollBar.setUnitIncrement(40);
		horizontalScrollBar.setUnitIncrement(40);
		verticalScrollBar.setBlockIncrement(80);
		horizontalScrollBar.setBlockIncrement(80);

		viewer.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				FlowViewer viewer = (FlowViewer) e.getSource();
				setScrollBars(viewer);
			}

		});

		add(viewer);
		add(verticalScrollBar, BorderLayout.EAST);
		south = new JPanel(new BorderLayout());
		south.add(horizontalScrollBar);
		setCorner(new JPanel());
		add(south, BorderLayout.SOUTH);

		viewer.addMouseWheelListener(new MouseHandler());
	}

	class HorizontalAdjustmentListenerImpl implements AdjustmentListener {
		/**
		 * Last value seen. The delta is previous minus new, so moving the bar from 0 to 40
		 * translates the content by -40, shifting it left.
		 */
		int previous;

		HorizontalAdjustmentListenerImpl() {
			previous = 0;
		}

		public void adjustmentValueChanged(AdjustmentEvent e) {
			int value = e.getValue();
			float change = previous - value;
			previous = value;
			// previous is updated even when the flag is off, so after setScrollBars resets the
			// bar, the next user move is measured from the reset value.
			if (change != 0
					&& FlowViewerScrollPane.this.scrollBarsMayControlAdjusting) {

				AffineTransform transform = AffineTransform
						.getTranslateInstance(change, 0);

				// preConcatenate applies the shift after the existing layout transform, so it
				// moves the content in screen pixels whatever the zoom.
				viewer.getLayoutTransformer().preConcatenate(transform);

			}
		}
	}

	class VerticalAdjustmentListenerImpl implements AdjustmentListener {
		int previous;

		VerticalAdjustmentListenerImpl() {
			previous = 0;
		}

		public void adjustmentValueChanged(AdjustmentEvent e) {
			int value = ((JScrollBar) e.getSource()).getModel().getValue();
			float change = previous - value;
			previous = value;
			if (change != 0
					&& FlowViewerScrollPane.this.scrollBarsMayControlAdjusting) {

				AffineTransform transform = AffineTransform
						.getTranslateInstance(0, change);

				viewer.getLayoutTransformer()
						.preConcatenate(transform);

			}
		}
	}

	/**
	 * Each bar spans the union of the transformed content box and the visible area, with the
	 * visible area's origin as value and its size as extent. Content panned off to the left or top
	 * gives a minimum below zero.
	 */
	private void setScrollBars(FlowViewer viewer) {
		Rectangle viewerBounds = viewer.getPaintedArea();
		Point vPoint = viewerBounds.getLocation();
		Point2D newPoint = viewer.transform(new Point2D.Float(vPoint.x,
				vPoint.y));
		vPoint.translate(viewerBounds.width, viewerBounds.height);
		Point2D newPoint2 = viewer.transform(new Point2D.Float(vPoint.x,
				vPoint.y));
		Rectangle transformedRect = new Rectangle();
		transformedRect.setFrameFromDiagonal(newPoint, newPoint2);

		// 描画領域がある場合は周囲に余白をとる
		if (viewerBounds.width > 0) {
			transformedRect.grow(20, 20);
		}

		Rectangle2D viewBounds = viewer.getBounds();
		// Removes the scroll bar thickness so the extent matches the area the viewer can actually
		// show.
		viewBounds.setRect(viewBounds.getX(), viewBounds.getY(),
				viewBounds.getWidth() - this.verticalScrollBar.getWidth(),
				viewBounds.getHeight() - this.horizontalScrollBar.getHeight());
		Rectangle2D combinedRectangle = transformedRect
				.createUnion(viewBounds);
		// setValues fires adjustment events. With the flag off, those events only update previous
		// and do not translate the view.
		scrollBarsMayControlAdjusting = false;

		horizontalScrollBar
				.setValues((int) viewBounds.getMinX(), (int) viewBounds
						.getWidth(), (int) combinedRectangle.getMinX(),
						(int) combinedRectangle.getMaxX());
		verticalScrollBar
				.setValues((int) viewBounds.getMinY(), (int) viewBounds
						.getHeight(), (int) combinedRectangle.getMinY(),
						(int) combinedRectangle.getMaxY());

		scrollBarsMayControlAdjusting = true;

	}

	protected class ResizeListener extends ComponentAdapter {

		public void componentHidden(final ComponentEvent e) {
		}

		public void componentResized(final ComponentEvent e) {
			// A block step of 90% of the viewer size leaves some overlap between pages. A height
			// of 500 gives a step of 450.
			verticalScrollBar.setBlockIncrement((int) (viewer.getSize().height * 0.9));
			horizontalScrollBar.setBlockIncrement((int) (viewer.getSize().width * 0.9));
			setScrollBars(viewer);
		}

		public void componentShown(final ComponentEvent e) {
		}
	}

	public JComponent getCorner() {
		return corner;
	}

	/**
	 * Sized to the scroll bar thickness so it fills the square at the end of the horizontal bar.
	 * It needs south to exist, which is why the constructor creates south first.
	 */
	public void setCorner(JComponent corner) {
		this.corner = corner;
		this.corner.setPreferredSize(new Dimension(
				verticalScrollBar.getPreferredSize().width, horizontalScrollBar
						.getPreferredSize().height));
		south.add(this.corner, BorderLayout.EAST);
	}

    @Override
    public Dimension getPreferredSize() {
    	// Only the viewer's size is reported. The space taken by the scroll bars is not added.
    	return viewer.getPreferredSize();
    }

    private class MouseHandler implements MouseWheelListener {

		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			JScrollBar scrollBar =
					e.isShiftDown() ? horizontalScrollBar : verticalScrollBar;
			// A wheel rotation of -2 with the unit increment of 40 gives -80. The new value goes
			// through the overridden setValue, so it can grow the range.
			int value = scrollBar.getUnitIncrement()
					* e.getWheelRotation();
			scrollBar.setValue(scrollBar.getValue() + value);
		}

    }

}
// vim:tabstop=2:shiftwidth=2:softtabstop=0:noexpandtab
