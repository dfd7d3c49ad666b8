/*
 * Builds a root with children "a", "hidden" and "c", wraps it in a UIGeneralTreeModel whose filter
 * hides "hidden", then removes "c" from the root node. In the underlying child list "c" sits at
 * index 2, but with "hidden" filtered out it is shown at index 1. The removal event must report
 * that shown index and carry a UIGeneralTreeNode that wraps "c".
 */
package com.cysalix.rflow.ui.common.tree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import com.cysalix.rflow.core.common.tree.AbstractGeneralTreeNode;
import com.cysalix.rflow.core.common.tree.GeneralTreeModel;
import com.cysalix.rflow.core.common.tree.GeneralTreeNode;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.junit.Test;

public class UIGeneralTreeModelTest {

	/**
	 * Every test node allows children and has a fixed name, which the filter matches against.
	 */
	private static GeneralTreeNode node(String name) {
		return new AbstractGeneralTreeNode() {
			@Override
			public boolean allowsChildren() {
				return true;
			}

			@Override
			public String getName() {
				return name;
			}
		};
	}

	@Test
	public void removalUnderAFilterIsReportedAtTheShownIndex() {
		GeneralTreeNode root = node("root");
		GeneralTreeNode c = node("c");
		root.addChild(node("a"));
		root.addChild(node("hidden"));
		root.addChild(c);
		UIGeneralTreeModel model = new UIGeneralTreeModel(new GeneralTreeModel(root),
				n -> !n.getName().equals("hidden"));
		// A one-element array lets the anonymous listener store the event for the assertions.
		TreeModelEvent[] removed = new TreeModelEvent[1];
		model.addTreeModelListener(new TreeModelListener() {
			public void treeNodesChanged(TreeModelEvent e) {}
			public void treeNodesInserted(TreeModelEvent e) {}
			public void treeNodesRemoved(TreeModelEvent e) { removed[0] = e; }
			public void treeStructureChanged(TreeModelEvent e) {}
		});

		// The child is removed through the root node, not the wrapper model, so the listener sees
		// an event only if the removal reaches the wrapper.
		root.removeChild(c);
		assertArrayEquals(new int[] { 1 }, removed[0].getChildIndices());
		assertSame(c, ((UIGeneralTreeNode) removed[0].getChildren()[0]).getElement());
	}
}
