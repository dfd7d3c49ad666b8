/*
 * Leaf task that points at one flow node, with an optional start node. The entry reports itself as
 * its only child entry, so callers can treat entries and groups alike. It refuses children: insert
 * and remove do nothing, the child count is 0 and getIndex gives -1. A copy shares the same
 * FlowNode references and gets its own property map.
 */
package com.cysalix.rflow.core.flow.task;

import com.cysalix.rflow.core.flow.FlowNode;

import java.util.Collections;
import java.util.Enumeration;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class NodeTaskEntry extends NodeTask {
	private FlowNode node = null;
	private FlowNode startNode = null;

	public NodeTaskEntry(FlowNode node) {
		this(node, null);
	}

	/**
	 * node must not be null, because its title seeds this task's title.
	 */
	public NodeTaskEntry(FlowNode node, FlowNode startNode) {
		super();
		this.node = node;
		this.startNode = startNode;
		this.getProperty().setTitle(node.getTitle());
	}

	private NodeTaskEntry(NodeTaskEntry org) {
		super(org);
		this.node = org.node;
		this.startNode = org.startNode;
	}

	@Override
	public FlowNode getNode() {
		return node;
	}

	/**
	 * Package-private, so only code in this package can repoint an entry.
	 */
	void setFlowNode(FlowNode node) {
		this.node = node;
	}

	public FlowNode getStartNode() {
		return startNode;
	}

	void setStartNode(FlowNode startNode) {
		this.startNode = startNode;
	}

	/**
	 * True when the start node is the node itself, or when there is no start node and the node has
	 * no previous node. For example, a null start on a node with a predecessor gives false.
	 */
	public boolean isSingleNode() {
		if (node == startNode)
			return true;
		if (startNode == null)
			return node.getPreviousNode() == null;
		return false;
	}

	@Override
	public NodeTaskEntry[] getChildEntrys() {
		return new NodeTaskEntry[] { this };
	}

	@Override
	public NodeTask copy() {
		return new NodeTaskEntry(this);
	}

	//
	// implements Mutable Tree Node interface
	//
	@Override
	public void insert(MutableTreeNode child, int index) {
	}

	@Override
	public void remove(int index) {
	}

	@Override
	public void remove(MutableTreeNode node) {
	}

	@Override
	public Enumeration<? extends TreeNode> children() {
		return Collections.emptyEnumeration();
	}

	@Override
	public boolean getAllowsChildren() {
		return false;
	}

	@Override
	public TreeNode getChildAt(int childIndex) {
		return null;
	}

	@Override
	public int getChildCount() {
		return 0;
	}

	@Override
	public int getIndex(TreeNode node) {
		return -1;
	}

	@Override
	public boolean isLeaf() {
		return true;
	}
}
