/*
 * Exposes to a tree only the children of each node that pass a predicate. Child count, child at
 * index and index of child are each recomputed per call by a linear scan over the node's real
 * children. With no predicate set, all three defer to DefaultTreeModel unchanged. Filtered
 * positions count accepted children only, so the three overrides must apply the same predicate to
 * stay consistent with one another.
 */
package com.cysalix.rflow.ui.common.component;

import com.google.common.base.Predicate;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class FilteredTreeModel<T extends TreeNode> extends DefaultTreeModel {
	private Predicate<T> filter;

	public FilteredTreeModel(TreeNode root) {
		super(root);
	}

	public FilteredTreeModel(TreeNode root, boolean asksAllowsChildren) {
		super(root, asksAllowsChildren);
	}

	private boolean isFilter() {
		return (filter != null);
	}

	/**
	 * Only stores the predicate and fires no model event; passing null switches filtering off.
	 */
	public void setFilter(Predicate<T> filter) {
		this.filter = filter;
	}

	@Override
	public Object getChild(Object parent, int index) {
		if (!isFilter()) {
			return super.getChild(parent, index);
		}

		// Starts at -1 so the first accepted child gets index 0; with children A (rejected), B, C,
		// index 1 returns C.
		int filteredCount = -1;
		TreeNode pNode = (TreeNode) parent;
		for (int i = 0; i < pNode.getChildCount(); i++) {
			TreeNode child = pNode.getChildAt(i);

			if (!filter.apply((T) child)) {
				continue;
			}

			if (++filteredCount == index) {
				return child;
			}
		}
		// Reached when index is at or past the number of accepted children.
		return null;
	}

	@Override
	public int getChildCount(Object parent) {
		if (!isFilter()) {
			return super.getChildCount(parent);
		}

		int filteredCount = 0;
		TreeNode pNode = (TreeNode) parent;
		for (int i = 0; i < pNode.getChildCount(); i++) {
			TreeNode child = pNode.getChildAt(i);

			if (filter.apply((T) child)) {
				filteredCount++;
			}
		}
		return filteredCount;
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (!isFilter()) {
			return super.getIndexOfChild(parent, child);
		}

		// Null arguments are only checked on the filtered path; the unfiltered path leaves them to
		// the superclass.
		if (parent == null || child == null) {
			return -1;
		}

		int index =-1;
		TreeNode pNode = (TreeNode) parent;
		for (int i = 0; i < pNode.getChildCount(); i++) {
			TreeNode childNode = pNode.getChildAt(i);

			if (!filter.apply((T) childNode)) {
				continue;
			}

			// Counts only accepted children, so a rejected child that equals the argument is never
			// matched.
			index++;
			if (child.equals(childNode)) {
				return index;
			}
		}

		return -1;
	}

}
