/*
 * Base of a task tree that Swing shows as MutableTreeNode: NodeTaskEntry is the leaf and
 * NodeTaskGroup the inner node. Every task carries a NodeTaskProperty map holding its title, main
 * flag and comment, and both the tree label (toString) and in-place editing (setUserObject) go
 * through that title. The parent link lives here, while the subclasses keep the child lists.
 * getMainTask searches the subtree for the task flagged as main.
 */
package com.cysalix.rflow.core.flow.task;

import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.flow.FlowNode;

import java.beans.PropertyChangeListener;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Enumeration;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public abstract class NodeTask implements MutableTreeNode {
	/**
	 * Replaced as a whole by setProperty; listeners are registered on this object, so keep it and
	 * the listeners together.
	 */
	private NodeTaskProperty property = new NodeTaskProperty();
	private MutableTreeNode parent = null;

	public NodeTask() {
		super();
	}

	/**
	 * Takes a copy of the property map with no listeners and leaves the parent null, so the copy
	 * is detached until a group inserts it.
	 */
	protected NodeTask(NodeTask org) {
		property = org.property.copy();
	}

	abstract public NodeTaskEntry[] getChildEntrys();

	abstract public NodeTask copy();

	abstract public FlowNode getNode();

	/**
	 * Looks only at the last entry in flattened order. It returns that entry's node when the entry
	 * has no start node, and null when there are no entries or the last one has a start node.
	 */
	public FlowNode getLastNode() {
		NodeTaskEntry[] childEntrys = getChildEntrys();
		NodeTaskEntry lastEntry = null;
		if (childEntrys.length > 0)
			lastEntry = childEntrys[childEntrys.length - 1];

		return lastEntry != null && lastEntry.getStartNode() == null ? lastEntry.getNode()
				: null;
	}

	public NodeTaskProperty getProperty() {
		return property;
	}

	/**
	 * Moves each listener from the old map to the new one, so observers keep getting title and
	 * main changes after the map is swapped.
	 */
	public void setProperty(NodeTaskProperty property) {
		PropertyChangeListener[] propertyChangeListeners = this.property
				.getPropertyChangeListeners();
		for (int i = 0; i < propertyChangeListeners.length; i++) {
			this.property.removePropertyChangeListener(propertyChangeListeners[i]);
			property.addPropertyChangeListener(propertyChangeListeners[i]);
		}
		this.property = property;
	}

	/**
	 * Breadth-first search, so this task is checked first and a main flag nearer the root wins
	 * over a deeper one; returns null when no task is flagged.
	 */
	public NodeTask getMainTask() {
		NodeTask mainTask = null;
		Deque<NodeTask> queue = new ArrayDeque<NodeTask>();
		queue.add(this);
		for (NodeTask t; !queue.isEmpty();) {
			t = queue.poll();
			if (t.getProperty().isMain()) {
				mainTask = t;
				break;
			}
			// Descends only through groups; entries report no children.
			if (t instanceof NodeTaskGroup)
				for (Enumeration<?> e = Utility.cast(t.children()); e.hasMoreElements();)
					queue.add((NodeTask) e.nextElement());
		}
		return mainTask;
	}

	@Override
	public String toString() {
		return getProperty().getTitle();
	}

	//
	// implements Mutable Tree Node interface
	//
	@Override
	public void removeFromParent() {
		if (parent != null)
			parent.remove(this);
	}

	@Override
	public void setParent(MutableTreeNode newParent) {
		parent = newParent;
	}

	@Override
	public TreeNode getParent() {
		return parent;
	}

	@Override
	public void setUserObject(Object object) {
		// Swing passes the edited value here; its toString becomes the title, and a title change
		// event fires only if the text differs.
		getProperty().setTitle(object.toString());
	}

}
