package com.cysalix.rflow.core.flow.task;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.resource.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class NodeTaskGroup extends NodeTask {
	/**
	 * Backs every tree method. getTaskEntrys returns this same list, so edits made through it skip
	 * the parent-link updates done by insert and remove.
	 */
	private ArrayList<NodeTask> taskEntrys = new ArrayList<NodeTask>();
	private FlowNode node;
	/**
	 * Set by NodeTaskPack.stepIn on groups it generates, so that step can climb back out through
	 * this entry's own parent. The copy constructor does not carry it over.
	 */
	private NodeTaskEntry baseTaskEntry;

	public NodeTaskGroup() {
		super();
	}

	/**
	 * Deep copy: each child is copied and reparented to the new group.
	 */
	private NodeTaskGroup(NodeTaskGroup org) {
		super(org);
		for (NodeTask childTask : org.taskEntrys) {
			NodeTask childCopy = childTask.copy();
			childCopy.setParent(this);
			this.taskEntrys.add(childCopy);
		}
		node = org.node;
	}

	@Override
	public FlowNode getNode() {
		return node;
	}

	public void setNode(FlowNode node) {
		this.node = node;
	}

	@Override
	public NodeTask copy() {
		return new NodeTaskGroup(this);
	}

	public NodeTaskEntry getBaseTaskEntry() {
		return baseTaskEntry;
	}

	public void setBaseTaskEntry(NodeTaskEntry baseTaskEntry) {
		this.baseTaskEntry = baseTaskEntry;
	}

	/**
	 * New group titled with the localized default text.
	 */
	public static NodeTaskGroup createNewTaskGroup() {
		NodeTaskGroup group = new NodeTaskGroup();
		group.getProperty().setTitle(Messages.getString("Explorer.task.new_group"));
		return group;
	}

	public List<NodeTask> getTaskEntrys() {
		return taskEntrys;
	}

	@Override
	public NodeTaskEntry[] getChildEntrys() {
		List<NodeTaskEntry> childEntrys = new ArrayList<NodeTaskEntry>();
		getChildEntrys(this, childEntrys);
		return childEntrys.toArray(new NodeTaskEntry[childEntrys.size()]);
	}

	/**
	 * Depth-first walk in list order. For example, [A, [B, C], D] yields A, B, C, D.
	 */
	private void getChildEntrys(NodeTaskGroup group, List<NodeTaskEntry> childEntrys) {
		for (NodeTask task : group.getTaskEntrys()) {
			if (task instanceof NodeTaskEntry)
				childEntrys.add((NodeTaskEntry) task);
			else if (task instanceof NodeTaskGroup)
				getChildEntrys((NodeTaskGroup) task, childEntrys);
		}
	}

	//
	// implements Mutable Tree Node interface
	//
	@Override
	public void insert(MutableTreeNode child, int index) {
		// Accepts only NodeTask children; anything else throws IllegalArgumentException. The index
		// follows List.add rules, so an index past the size throws IndexOutOfBoundsException.
		if (child instanceof NodeTask) {
			child.setParent(this);
			taskEntrys.add(index, (NodeTask) child);
		} else {
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void remove(int index) {
		taskEntrys.get(index).setParent(null);
		taskEntrys.remove(index);
	}

	@Override
	public void remove(MutableTreeNode node) {
		// Clears the parent link even when the node is not in this group.
		node.setParent(null);
		taskEntrys.remove(node);
	}

	@Override
	public Enumeration<? extends TreeNode> children() {
		return Collections.enumeration(taskEntrys);
	}

	@Override
	public boolean getAllowsChildren() {
		return true;
	}

	@Override
	public TreeNode getChildAt(int childIndex) {
		return taskEntrys.get(childIndex);
	}

	@Override
	public int getChildCount() {
		return taskEntrys.size();
	}

	@Override
	public int getIndex(TreeNode node) {
		// NodeTask does not override equals, so the lookup is by identity; it returns -1 when the
		// node is absent.
		return taskEntrys.indexOf(node);
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

}
