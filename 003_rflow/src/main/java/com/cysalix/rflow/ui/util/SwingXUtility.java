/*
 * Builds two-pane SwingX MultiSplitLayout models and split panes, and reads or moves their
 * divider. The pane factories go through the layout factories into createSimpleSplitLayout, which
 * builds a RowSplit or ColSplit of leaf, divider, leaf. The pane then adds the two components
 * under the leaf names. The ratio and divider helpers rely on that shape: a root Split whose
 * children are leaf at index 0, divider at index 1 and leaf at index 2.
 */
package com.cysalix.rflow.ui.util;

import com.cysalix.rflow.ui.common.component.MultiSplitPaneEx;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;

import org.jdesktop.swingx.JXMultiSplitPane;
import org.jdesktop.swingx.MultiSplitLayout;
import org.jdesktop.swingx.MultiSplitLayout.ColSplit;
import org.jdesktop.swingx.MultiSplitLayout.Divider;
import org.jdesktop.swingx.MultiSplitLayout.Leaf;
import org.jdesktop.swingx.MultiSplitLayout.Node;
import org.jdesktop.swingx.MultiSplitLayout.RowSplit;
import org.jdesktop.swingx.MultiSplitLayout.Split;

@SuppressWarnings("serial")
public class SwingXUtility {

	public static MultiSplitLayout createHorizontalSplitLayout(String left, String right, double weight) {
		return createSimpleSplitLayout(true, left, right, weight);
	}

	public static MultiSplitLayout createVerticalSplitLayout(String top, String bottom, double weight) {
		return createSimpleSplitLayout(false, top, bottom, weight);
	}
	
	private static MultiSplitLayout createSimpleSplitLayout(boolean horizontal, String leftOrTop, String rightOrBottom, double weight) {
		MultiSplitLayout msl = new MultiSplitLayout();
		Leaf l1 = new Leaf(leftOrTop);
		// The two weights always sum to 1, so a weight of 0.3 gives the first leaf 0.3 and the
		// second 0.7 of the space the weights share out.
		l1.setWeight(weight);
		Leaf l2 = new Leaf(rightOrBottom);
		l2.setWeight(1 - weight);
		Node model;
		if (horizontal) {
			model = new RowSplit(l1, new Divider(), l2);
		} else {
			model = new ColSplit(l1, new Divider(), l2);
		}
		msl.setFloatingDividers(false);
		msl.setModel(model);
		msl.setLayoutMode(2);
		return msl;
	}	

	public static JXMultiSplitPane createHorizontalSplitPane(Component left, Component right, double weight) {
		return createSplitPane(true, left, right, weight);
	}

	public static JXMultiSplitPane createVerticalSplitPane(Component top, Component bottom, double weight) {
		return createSplitPane(false, top, bottom, weight);
	}
	
	private static JXMultiSplitPane createSplitPane(boolean horizontal, Component leftOrTop, Component rightOrBottom, double weight) {
		// These names must match the Leaf names given to the layout, or the components are not
		// placed. Vertical panes use "left" and "right" too.
		String leftOrTopStr = "left";
		String rightOrBottomStr = "right";
		MultiSplitLayout multiSplitLayout;
		if (horizontal) {
			multiSplitLayout = createHorizontalSplitLayout(leftOrTopStr, rightOrBottomStr, weight);
		} else {
			multiSplitLayout = createVerticalSplitLayout(leftOrTopStr, rightOrBottomStr, weight);
		}
		MultiSplitPaneEx splitPane = new MultiSplitPaneEx(multiSplitLayout);
		splitPane.setFocusable(false);
		splitPane.add(leftOrTop, leftOrTopStr);
		splitPane.add(rightOrBottom, rightOrBottomStr);
		splitPane.setDividerSize(6);
		splitPane.setInitialSplit(weight);
		return splitPane;
	}
	
	@SuppressWarnings("unchecked")
	public static Node getFirstChild(Node parent) {
        if (parent instanceof MultiSplitLayout.Split) {
			List<Node> children = ((MultiSplitLayout.Split)parent).getChildren();
			if (!children.isEmpty()) {
				return children.get(0);
			}
        }
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public static Double getHorizontalRatio(JXMultiSplitPane splitPane) {
		Node modelNode = splitPane.getMultiSplitLayout().getModel();
		if (!(modelNode instanceof Split)) {
			return null;
		}
		List<Node> childNodes = ((Split)modelNode).getChildren();
		if (childNodes.size() < 3) {
			return null;
		}
		Rectangle bounds = modelNode.getBounds();
		Rectangle leftBounds = childNodes.get(0).getBounds();
		return ((double)leftBounds.width) / bounds.width;
	}
	
	/**
	 * Divides the node's width by its parent's width as a float, so the node must have a parent. A
	 * child 250 wide in a parent 1000 wide gives 0.25.
	 */
	public static float getHorizontalRatio(Node node) {
		return (float)node.getBounds().width / node.getParent().getBounds().width;
	}
	
	public static float getVerticalRatio(Node node) {
		return (float)node.getBounds().height / node.getParent().getBounds().height;
	}
	
	/**
	 * Adds a one-shot resize listener that overrides the leaf weights at indexes 0 and 2 on the
	 * first resize. The finally block removes the listener even if the cast or index lookup
	 * throws, so it never runs twice.
	 */
	public static void installWeightChanger(final JXMultiSplitPane splitPane, final double leftWeight, final double rightWeight) {
		splitPane.addComponentListener(new ComponentAdapter() {

			@Override
			public void componentResized(ComponentEvent e) {
				try {
					@SuppressWarnings("unchecked")
					Split split = (Split) splitPane.getMultiSplitLayout().getModel();
					split.getChildren().get(0).setWeight(leftWeight);
					split.getChildren().get(2).setWeight(rightWeight);
				} finally {
					splitPane.removeComponentListener(this);
				}
			}
		});
	}

	/**
	 * Moves the root divider, then revalidates and repaints so the new position shows.
	 */
	public static void setHorizontalSplit(JXMultiSplitPane splitPane, double splitRatio) {
		Split rootSplit = (Split) splitPane.getMultiSplitLayout().getModel();
		setSplit(rootSplit, splitRatio, true);
		splitPane.revalidate();
		splitPane.repaint();
	}

	@SuppressWarnings("unchecked")
	public static void setSplit(Split split, double splitRatio, boolean horizontal) {
		Node dividerNode = split.getChildren().get(1);
		Rectangle rootBounds = split.getBounds();
		Rectangle dividerBounds = dividerNode.getBounds();
		if (horizontal) {
			dividerBounds.x = rootBounds.x + (int)(rootBounds.width * splitRatio + 0.5);
		} else {
			dividerBounds.y = rootBounds.y + (int)(rootBounds.height * splitRatio + 0.5);
		}
		dividerNode.setBounds(dividerBounds);
	}
}
