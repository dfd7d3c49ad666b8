package com.cysalix.rflow.flow;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Scroll bars drive the viewer by translating its layout transform instead of moving a component
 * inside a viewport.
 */
public class FlowViewerScrollPane extends JPanel {

	private FlowViewer viewer;
	private JScrollBar horizontalScrollBar;
	private JScrollBar verticalScrollBar;
	private JComponent corner;
	private boolean scrollBarsMayControlAdjusting = true;
	private JPanel south;

	public FlowViewerScrollPane(FlowViewer viewer) {
		super(new BorderLayout());
		this.viewer = viewer;
		this.setOpaque(false);
		addComponentListener(new ResizeListener());
		Dimension d = viewer.getGraphLayout().getCurrentSize();
		verticalScrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, d.height, 0,
				d.height);
		horizontalScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, d.width,
				0, d.width);
		verticalScrollBar.addAdjustmentListener(new VerticalAdjustmentListenerImpl());
		horizontalScrollBar.addAdjustmentListener(new HorizontalAdjustmentListenerImpl());
		verticalScrollBar.setUnitIncrement(20);
		horizontalScrollBar.setUnitIncrement(20);
		// Listen for ChangeEvents fired by knowledge of the graph layout having
		// changed.
		viewer.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				FlowViewer viewer = (FlowViewer) evt.getSource();
				setScrollBars(viewer);
			}
		});

		this.add(viewer);
		this.add(verticalScrollBar, BorderLayout.EAST);
		south = new JPanel(new BorderLayout());
		south.add(horizontalScrollBar);
		setCorner(new JPanel());
		this.add(south, BorderLayout.SOUTH);
	}

	class HorizontalAdjustmentListenerImpl implements AdjustmentListener {
		/**
		 * Bar values are turned into deltas. Going from 100 to 120 translates the layout by -20,
		 * so content moves left as the bar moves right.
		 */
		int previous = 0;
		public void adjustmentValueChanged(AdjustmentEvent e) {
			int hval = e.getValue();
			float dh = previous - hval;
			previous = hval;
			if (dh == 0) return;
			if (scrollBarsMayControlAdjusting) {
				AffineTransform at = AffineTransform.getTranslateInstance(dh,
						0.0);
				viewer.getLayoutTransformer().preConcatenate(at);
			}
		}
	}

	class VerticalAdjustmentListenerImpl implements AdjustmentListener {
		int previous = 0;
		public void adjustmentValueChanged(AdjustmentEvent e) {
			JScrollBar sb = (JScrollBar) e.getSource();
			BoundedRangeModel m = sb.getModel();
			int vval = m.getValue();
			float dv = previous - vval;
			previous = vval;
			if (dv == 0) return;
			if (scrollBarsMayControlAdjusting) {
				AffineTransform at = AffineTransform.getTranslateInstance(0.0,
						dv);
				viewer.getLayoutTransformer().preConcatenate(at);
			}
		}
	}

	/**
	 * Sets the scroll bars knobs to sizes representing the current visible
	 * portion of the Layout.
	 */
	private void setScrollBars(FlowViewer viewer) {
		// Get the current size of the entire Graph in layout coords.
		Rectangle rect = viewer.getGraphLayout().getLayoutSize();
		Point temp = rect.getLocation();
		// Get the upper left location of the graph.
		Point2D upperLeft = viewer.transform(new Point2D.Float(temp.x, temp.y));
		// Set the temp point to be the diagonal of the graph.
		temp.translate(rect.width, rect.height);
		// Get the lower right location of the graph in transformed coords.
		Point2D lowerRight = viewer.transform(new Point2D.Float(temp.x,
				temp.y));
		// Set the layout rectangle to these 2 points.
		Rectangle layoutRect = new Rectangle();
		// The layout bounds are mapped into view coordinates, so the range follows both zoom and
		// pan.
		layoutRect.setFrameFromDiagonal(upperLeft, lowerRight);

		// If the graph's width is not empty, grow it in all directions by
		// 50 pixels.
		if (rect.width > 0)
			layoutRect.grow(50, 50);
		Rectangle viewRect = viewer.getBounds();
		// Set the sb range of values to be between the topLeft ofthe layout
		// rectangle and the
		// topLeft of the viewport
		// and
		// bottomRight of the layout to
		// bottomRight of the viewport

		Rectangle2D union = layoutRect.createUnion(viewRect);

		// setValues fires adjustment events. Clearing the flag stops them from translating the
		// layout again while the range is being set.
		scrollBarsMayControlAdjusting = false;
		horizontalScrollBar.setValues((int) viewRect.getMinX(),
				(int) viewRect.getWidth(), (int) union.getMinX(), (int) union
						.getMaxX());
		verticalScrollBar.setValues((int) viewRect.getMinY(), (int) viewRect
				.getHeight(), (int) union.getMinY(), (int) union.getMaxY());
		// A bar is shown only when the content reaches beyond the view in that direction. The
		// corner is shown only when both bars are.
		boolean hVisible = (viewRect.getWidth() < union.getWidth());
		boolean vVisible = (viewRect.getHeight() < union.getHeight());
		south.setVisible(hVisible);
		corner.setVisible(hVisible && vVisible);
		verticalScrollBar.setVisible(vVisible);
		scrollBarsMayControlAdjusting = true;
	}

	protected class ResizeListener extends ComponentAdapter {
      public void componentHidden(ComponentEvent e) {}

      public void componentResized(ComponentEvent e) {
         setScrollBars(viewer);
      }

      public void componentShown(ComponentEvent e) {}
   }

	public JComponent getCorner() {
		return corner;
	}

	/**
	 * Sized to the vertical bar's width and the horizontal bar's height so that it fills the gap
	 * where the bars meet.
	 */
	public void setCorner(JComponent corner) {
		this.corner = corner;
		corner.setPreferredSize(new Dimension(verticalScrollBar
				.getPreferredSize().width, horizontalScrollBar
				.getPreferredSize().height));
		south.add(this.corner, BorderLayout.EAST);
	}

	public Dimension getPreferredSize() {
		return viewer.getPreferredSize();
	}
}
