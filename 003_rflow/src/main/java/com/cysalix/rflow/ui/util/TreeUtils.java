/*
 * Small static helpers for Swing trees: sibling checks over nodes or paths, reading a single
 * selection, and building a TreePath by walking parent links upward.
 */
package com.cysalix.rflow.ui.util;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.ArrayUtils;

public class TreeUtils {

	/**
	 * Empty or single-element arrays count as siblings. Otherwise every node's parent is compared
	 * by equals against the first node's parent.
	 */
	public static boolean isSiblings(TreeNode[] nodes) {
		if (nodes.length < 2) {
			return true;
		}
		int i = 0;
		TreeNode firstParent = nodes[i++].getParent();
		while (i < nodes.length) {
			if (!firstParent.equals(nodes[i++].getParent())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A path of count 1 is a root with no parent path, so it can never be a sibling and makes the
	 * result false. This check only happens once there are at least two paths.
	 */
	public static boolean isSiblings(TreePath[] treePaths) {
		if (treePaths.length < 2) {
			return true;
		}
		int i = 0;
		if (treePaths[0].getPathCount() == 1) {
			return false;
		}
		Object firstParent = treePaths[i++].getParentPath().getLastPathComponent();
		while (i < treePaths.length) {
			if (treePaths[i].getPathCount() == 1) {
				return false;
			}
			if (!firstParent.equals(treePaths[i++].getParentPath().getLastPathComponent())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns null both when nothing is selected and when more than one path is selected.
	 */
	public static TreePath getSelectedPath(JTree tree) {
		TreePath[] selectionPaths = tree.getSelectionPaths();
		if (ArrayUtils.isEmpty(selectionPaths)) {
			return null;
		}
		if (selectionPaths.length > 1) {
			return null;
		}
		return selectionPaths[0];
	}

	public static Object getSelectedNode(JTree tree) {
		TreePath path = getSelectedPath(tree);
		if (path == null) {
			return null;
		}
		return path.getLastPathComponent();
	}

	public static TreePath getPath(TreeNode node) {
		return getPath(node, null);
	}

	/**
	 * Prepends each ancestor so the array runs from top to node. It stops after adding root when
	 * root is met; otherwise it climbs to the node with no parent.
	 */
	public static TreePath getPath(TreeNode node, TreeNode root) {
		Deque<TreeNode> pathDeque = new ArrayDeque<TreeNode>();
		while (node != null) {
			pathDeque.addFirst(node);
			if (root != null && root.equals(node)) {
				break;
			}
			node = node.getParent();
		}
		return new TreePath(pathDeque.toArray(new TreeNode[pathDeque.size()]));
	}
}
