package com.cysalix.rflow.ui.common.component;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import javax.swing.tree.TreeNode;

/**
 * Pre-order depth-first traversal of a Swing tree, starting with the given node; children are
 * visited in index order.
 */
public class TreeIterator implements Iterator<TreeNode> {
	private Deque<TreeNode> stack = new ArrayDeque<TreeNode>();

	public TreeIterator(TreeNode start) {
		// A null start throws here, since ArrayDeque holds no nulls.
		stack.add(start);
	}

	@Override
	public boolean hasNext() {
		return !stack.isEmpty();
	}

	@Override
	public TreeNode next() {
		// Calling next after hasNext returns false throws NoSuchElementException. A node's
		// children are read only when that node is returned.
		TreeNode result = stack.removeLast();
		// Pushing in reverse order puts child 0 on top, so it is returned next.
		for (int i = result.getChildCount() - 1; i >= 0; i--) {
			stack.addLast(result.getChildAt(i));
		}
		return result;
	}
}
