/*
 * Builds SwingX multi-split panes holding exactly two components, side by side or stacked, with a
 * divider between them and weights that share out the space. createSplitPane builds a two-leaf row
 * or column model, adds the components under the leaf names "left" and "right", and lays them out
 * by weight. The ratio helpers read back a child's share of its parent's size, and
 * installWeightChanger resets the weights on the first resize.
 */
package com.cysalix.rflow.ui.common.util;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;

import org.jdesktop.swingx.JXMultiSplitPane;
import org.jdesktop.swingx.MultiSplitLayout;

public class SwingXUtility {

	public static MultiSplitLayout createHorizontalSplitLayout(String front,
			String back, double frontWeaght, double backWeaght) {
		return createSimpleSplitLayout(true, front, back, frontWeaght,
				backWeaght);
	}

	public static MultiSplitLayout createVerticalSplitLayout(String front,
			String back, double frontWeaght, double backWeaght) {
		return createSimpleSplitLayout(false, front, back, frontWeaght,
				backWeaght);
	}

	private static MultiSplitLayout createSimpleSplitLayout(boolean horizontal,
			String front, String back, double frontWeaght, double backWeaght) {
		MultiSplitLayout layout = new MultiSplitLayout(true);
		MultiSplitLayout.Leaf leafFront = new MultiSplitLayout.Leaf(front);
		leafFront.setWeight(frontWeaght);
		MultiSplitLayout.Leaf tabTree = new MultiSplitLayout.Leaf(back);
		tabTree.setWeight(backWeaght);
		MultiSplitLayout.Node node;
		if (horizontal) {
			node = new MultiSplitLayout.RowSplit(
					leafFront, new MultiSplitLayout.Divider(), tabTree);
		} else {
			node = new MultiSplitLayout.ColSplit(
					leafFront, new MultiSplitLayout.Divider(), tabTree);
		}
		layout.setFloatingDividers(false);
		layout.setModel(node);
		layout.setLayoutMode(MultiSplitLayout.NO_MIN_SIZE_LAYOUT);
		return layout;
	}

	public static JXMultiSplitPane createHorizontalSplitPane(Component view, Component editor, double left, double right) {
		return createSplitPane(true, view, editor, left, right);
	}

	public static JXMultiSplitPane createVerticalSplitPane(Component view, Component editor, double top, double bottom) {
		return createSplitPane(false, view, editor, top, bottom);
	}

	public static JXMultiSplitPane createSplitPane(boolean horizontal, Component first, Component second, double firstW, double secondW) {
		// Both orientations use these names, so in a vertical pane "left" is the top component and
		// "right" the bottom.
		String keyFront = "left";
		String keyBack = "right";
		MultiSplitLayout layout =
				horizontal ? createHorizontalSplitLayout(keyFront, keyBack, firstW, secondW)
						: createVerticalSplitLayout(keyFront, keyBack, firstW, secondW);
		JXMultiSplitPane contentPanel = new JXMultiSplitPane(layout);
		contentPanel.setFocusable(false);
		// Each component is added under its leaf's name so the layout can place it in that leaf.
		contentPanel.add(first, keyFront);
		contentPanel.add(second, keyBack);
		layoutByWeight(contentPanel);
		return contentPanel;
	}

	public static void layoutByWeight(JXMultiSplitPane contentPane) {
		contentPane.getMultiSplitLayout().layoutByWeight(contentPane);
	}

	/**
	 * Returns the first child of a split, or null when the node is not a split or has no children.
	 */
	public static MultiSplitLayout.Node getFirstChild(MultiSplitLayout.Node parent) {
		if (!(parent instanceof MultiSplitLayout.Split)) {
			return null;
		}
		List<MultiSplitLayout.Node> children = ((MultiSplitLayout.Split)parent).getChildren();
		if (children.isEmpty()) {
			return null;
		}
		return children.get(0);
	}

	public static float getHorizontalRatio(JXMultiSplitPane content) {
		// For panes built here, the root's first child is the first leaf: in a 300-wide row whose
		// first leaf is 120 wide, this gives 0.4.
		return getHorizontalRatio(getFirstChild(content.getMultiSplitLayout().getModel()));
	}

	public static float getHorizontalRatio(MultiSplitLayout.Node child) {
		return (float)child.getBounds().width / (float)child.getParent().getBounds().width;
	}

	public static float getVerticalRatio(MultiSplitLayout.Node child) {
		return (float)child.getBounds().height / (float)child.getParent().getBounds().height;
	}

	/**
	 * Sets the two leaf weights once, on the first resize after installation, and then stops
	 * listening.
	 */
	public static void installWeightChanger(final JXMultiSplitPane splitPane, final double first, final double second) {
		splitPane.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				try {
					MultiSplitLayout.Split div = (MultiSplitLayout.Split)splitPane.getMultiSplitLayout().getModel();
					// Index 0 is the first leaf and index 2 the second; index 1 holds the divider
					// placed between them.
					MultiSplitLayout.Node left = div.getChildren().get(0);
					MultiSplitLayout.Node right = div.getChildren().get(2);
					left.setWeight(first);
					right.setWeight(second);
				} finally {
					// Removal in finally keeps the listener one-shot even when the cast or a get
					// throws because the model is not a three-child split.
					splitPane.removeComponentListener(this);
				}
			}
		});
	}

}
