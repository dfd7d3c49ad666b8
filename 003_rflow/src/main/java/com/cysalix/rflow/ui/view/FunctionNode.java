/*
 * A tree node that either holds a function string, which makes it a leaf, or acts as a folder that
 * may carry an appearance group. Title, function, source and group are optional, and the shorter
 * constructors pass null for those left out. getGroupBelongTo walks up the parent chain to find
 * the nearest group. copy duplicates only the node's own data, not its place in a tree.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.node.group.AppearanceGroup;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Represents groups and its relation between outside data, like files.
 *
 */
@SuppressWarnings("serial")
public class FunctionNode extends DefaultMutableTreeNode {

	private String function;
	private String source;
	private AppearanceGroup group;

	public FunctionNode(String title) {
		this(title, null, null, null);
	}

	public FunctionNode(String title, AppearanceGroup group) {
		this(title, null, null, group);
	}

	public FunctionNode(String title, String function) {
		this(title, function, null);
	}

	public FunctionNode(String title, String function, String source) {
		this(title, function, source, null);
	}

	public FunctionNode(String title, String function, String source,
			AppearanceGroup group) {
		super(title);
		this.function = function;
		this.source = source;
		this.group = group;
	}

	/**
	 * Builds a detached node: setData copies the title, function, source and group, but no parent
	 * or children are carried over.
	 */
	private FunctionNode(FunctionNode node) {
		setData(node);
	}

	@Override
	public boolean getAllowsChildren() {
		return !hasFunction();
	}

	@Override
	public boolean isLeaf() {
		return hasFunction();
	}

	/**
	 * Replaces all four values, including overwriting them with null when the source node lacks
	 * them.
	 */
	public void setData(FunctionNode node) {
		setUserObject(node.getTitle());
		function = node.getFunction();
		source = node.getSource();
		group = node.getGroup();
	}

	public String getTitle() {
		return getUserObject().toString();
	}

	public boolean hasFunction() {
		if (function != null) {
			return true;
		}
		return false;
	}

	public String getFunction() {
		if (hasFunction()) {
			return function;
		}
		return null;
	}

	public boolean hasSource() {
		if (source != null) {
			return true;
		}
		return false;
	}

	public String getSource() {
		if (hasSource()) {
			return source;
		}
		return null;
	}

	public boolean hasGroup() {
		if (group != null) {
			return true;
		}
		return false;
	}

	public AppearanceGroup getGroup() {
		return group;
	}

	public AppearanceGroup getGroupBelongTo() {
		return getGroupBelongTo(this);
	}

	/**
	 * Returns this node's own group if it has one, otherwise asks each ancestor in turn; for
	 * example, a leaf under a grouped folder gets that folder's group. Every ancestor must be a
	 * FunctionNode or the cast fails.
	 */
	private AppearanceGroup getGroupBelongTo(FunctionNode node) {
		AppearanceGroup group = node.getGroup();
		if (group != null) {
			return group;
		}

		// Recursive calling
		FunctionNode parent = (FunctionNode) node.getParent();
		// if the root node has no group, return null.
		if (parent == null) {
			return null;
		}
		return getGroupBelongTo(parent);
	}

	public FunctionNode copy() {
		return new FunctionNode(this);
	}

	@Override
	public int hashCode() {
		return getTitle().hashCode();
	}
}
