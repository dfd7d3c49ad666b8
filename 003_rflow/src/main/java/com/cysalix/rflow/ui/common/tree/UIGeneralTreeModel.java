/*
 * Swing TreeModel that presents a GeneralTreeModel through a UIGeneralTreeNode mirror built once
 * in the constructor, and relays the core model's change events to Swing listeners. The
 * constructor registers this object as an observer of the core model, and unloadModel deregisters
 * it. Each event's element path is translated by identity into the matching wrapper path, and
 * events with no such wrapper path are dropped. Wrappers are not rebuilt here, so listeners
 * receive events against the wrappers built at construction.
 */
package com.cysalix.rflow.ui.common.tree;

import com.cysalix.rflow.core.common.tree.GeneralTreeModel;
import com.cysalix.rflow.core.common.tree.GeneralTreeModelEvent;
import com.cysalix.rflow.core.common.tree.GeneralTreeModelEventHandler;
import com.cysalix.rflow.core.common.tree.GeneralTreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class UIGeneralTreeModel implements TreeModel, GeneralTreeModelEventHandler {
	private GeneralTreeModel model;
	private UIGeneralTreeNode root;
	/**
	 * The concurrent queue lets listeners be added or removed while an event is being dispatched,
	 * without a ConcurrentModificationException.
	 */
	private Queue<TreeModelListener> listeners = new ConcurrentLinkedQueue<>();

	public UIGeneralTreeModel(GeneralTreeModel model) {
		this(model, null);
	}

	public UIGeneralTreeModel(GeneralTreeModel model, Predicate<GeneralTreeNode> filter) {
		this.model = model;
		// The whole wrapper tree is built once here; the filter is not kept for later use.
		this.root = UIGeneralTreeNode.build(model.getRootNode(), filter);
		model.addObserver(this);
	}

	public GeneralTreeModel getModel() {
		return model;
	}

	public void unloadModel() {
		model.removeObserver(this);
	}

	@Override
	public Object getRoot() {
		return root;
	}

	@Override
	public Object getChild(Object parent, int index) {
		return ((UIGeneralTreeNode) parent).getChildAt(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return ((UIGeneralTreeNode) parent).getChildCount();

	}

	@Override
	public boolean isLeaf(Object node) {
		return ((UIGeneralTreeNode) node).isLeaf();
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return ((UIGeneralTreeNode) parent).getIndex((UIGeneralTreeNode) child);
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		listeners.add(l);

	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(l);
	}

	/**
	 * Walks down the wrapper tree matching elements by reference. An empty result means the input
	 * path was empty, had a different root, or reached a level with no shown wrapper, and every
	 * caller treats it as a reason to ignore the event.
	 */
	private UIGeneralTreeNode[] toUITreePath(GeneralTreeNode[] path) {
		if (path.length == 0) {
			return new UIGeneralTreeNode[0];
		} else {
			if (root.getElement() != path[0]) {
				return new UIGeneralTreeNode[0];
			} else {
				List<UIGeneralTreeNode> treePath = new ArrayList<>();
				treePath.add(root);
				UIGeneralTreeNode parent = root;
				for (int i = 1; i < path.length; i++) {
					boolean isFind = false;
					GeneralTreeNode element = path[i];
					for (int j = 0; j < parent.getChildCount(); j++) {
						UIGeneralTreeNode child = (UIGeneralTreeNode) parent.getChildAt(j);
						if (child.getElement() == element) {
							treePath.add(child);
							parent = child;
							isFind = true;
							break;
						}
					}
					if (!isFind) {
						return new UIGeneralTreeNode[0];
					}
				}
				return treePath.toArray(new UIGeneralTreeNode[treePath.size()]);
			}
		}
	}

	@Override
	public void treeNodesChanged(GeneralTreeModelEvent event) {
		UIGeneralTreeNode path[] = toUITreePath(event.getPath().getPathToRoot());
		if (path.length == 0) {
			return;
		}
		for (TreeModelListener l : listeners) {
			// The core event's child indices are passed on unchanged with null children, and each
			// listener receives its own event object.
			l.treeNodesChanged(new TreeModelEvent(this, path, event.getChildIndices(), null));
		}
	}

	@Override
	public void treeNodesInserted(GeneralTreeModelEvent event) {
		UIGeneralTreeNode path[] = toUITreePath(event.getPath().getPathToRoot());
		if (path.length == 0) {
			return;
		}
		for (TreeModelListener l : listeners) {
			// Inserted child indices are forwarded as the core model reports them, with null
			// children.
			l.treeNodesInserted(new TreeModelEvent(this, path, event.getChildIndices(), null));
		}
	}

	@Override
	public void treeNodesRemoved(GeneralTreeModelEvent event) {
		// A removal under a node that is not shown has no UI path and is not forwarded.
		UIGeneralTreeNode[] uiPath = toUITreePath(event.getPath().getPathToRoot());
		if (uiPath.length == 0) {
			return;
		}
		TreePath path = new TreePath(uiPath);
		UIGeneralTreeNode parent = (UIGeneralTreeNode) path.getLastPathComponent();
		// The element indices also count siblings that the filter hides, so each removed element
		// is looked up among the UI children, which are still present here; a hidden one is left
		// out.
		List<Integer> indices = new ArrayList<>();
		List<Object> children = new ArrayList<>();
		for (GeneralTreeNode element : event.getChildren()) {
			// A throwaway wrapper works as the search key because getIndex relies on indexOf,
			// which uses equals, and equals compares only elements.
			int index = parent.getIndex(new UIGeneralTreeNode(element));
			if (index >= 0) {
				indices.add(index);
				children.add(parent.getChildAt(index));
			}
		}
		// Unboxed into the int array that TreeModelEvent takes, in the order of
		// event.getChildren().
		int[] childIndices = indices.stream().mapToInt(Integer::intValue).toArray();
		for (TreeModelListener l : listeners) {
			l.treeNodesRemoved(new TreeModelEvent(this, path, childIndices, children.toArray()));
		}
	}

	@Override
	public void treeStructureChanged(GeneralTreeModelEvent event) {
		UIGeneralTreeNode path[] = toUITreePath(event.getPath().getPathToRoot());
		if (path.length == 0) {
			return;
		}
		for (TreeModelListener l : listeners) {
			// A structure change carries only the path, so listeners reload everything below it.
			l.treeStructureChanged(new TreeModelEvent(this, path));
		}
	}
}
