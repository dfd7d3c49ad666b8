/*
 * Swing tree that shows a GeneralTreeNode hierarchy through a mirror of UIGeneralTreeNode wrappers
 * held in a DefaultTreeModel. setRoot builds the mirror with the current filter, so setFilter must
 * be called before setRoot or a refresh for the filter to apply. The refresh methods rebuild a
 * wrapper subtree from its elements and then report a structure change so the view redraws. The
 * first expansion of a lazy element reloads its children before its wrappers are rebuilt. F5
 * refreshes either the selection or the whole tree.
 */
package com.cysalix.rflow.ui.common.tree;

import com.cysalix.rflow.core.common.tree.GeneralTreeNode;
import com.cysalix.rflow.core.common.tree.LazyGeneralTreeNode;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.component.Actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class GeneralTree extends JTree implements TreeWillExpandListener {
	/**
	 * Action map installed on this tree by the constructor; it holds the F5 refresh action.
	 */
	protected ElementTreeActions actions = new ElementTreeActions();
	/**
	 * Used whenever wrappers are built or rebuilt; null keeps every child element.
	 */
	private Predicate<GeneralTreeNode> filter;

	public GeneralTree() {
		// Starts with no model; getRoot and the lookup methods have no root to read until setRoot
		// installs one.
		setModel(null);
		setEditable(true);
		addTreeWillExpandListener(this);
		setCellRenderer(new GeneralTreeCellRenderer());
		actions.installActions(this, false);
	}

	public void setRoot(GeneralTreeNode root, boolean showRoot) {
		UIGeneralTreeNode uiRoot = UIGeneralTreeNode.build(root, filter);
		// The true flag makes the model use each node's getAllowsChildren for leaf status, so an
		// empty element that allows children still shows as a folder.
		setModel(new DefaultTreeModel(uiRoot, true));
	}

	@Override
	public DefaultTreeModel getModel() {
		return (DefaultTreeModel) super.getModel();
	}

	public UIGeneralTreeNode getRoot() {
		return (UIGeneralTreeNode) getModel().getRoot();
	}

	public void setFilter(Predicate<GeneralTreeNode> filter) {
		this.filter = filter;
	}

	/**
	 * Matches display strings level by level, taking the first child whose display string equals
	 * each segment. For example, {"root","a","b"} yields the path root, a, b. A mismatch at any
	 * level, including the root, returns null, and an empty array throws because path[0] is read.
	 */
	public TreePath getTreePath(String[] path) {
		UIGeneralTreeNode parent = (UIGeneralTreeNode) getModel().getRoot();
		List<UIGeneralTreeNode> treePath = new ArrayList<>();
		if (!parent.getElement().getDisplayString().equals(path[0])) {
			return null;
		}
		treePath.add(parent);
		for (int i = 1; i < path.length; i++) {
			boolean isFind = false;
			String dispName = path[i];
			for (int j = 0; j < parent.getChildCount(); j++) {
				UIGeneralTreeNode child = (UIGeneralTreeNode) parent.getChildAt(j);
				if (child.getElement().getDisplayString().equals(dispName)) {
					treePath.add(child);
					parent = child;
					isFind = true;
					break;
				}
			}
			if (!isFind) {
				return null;
			}
		}
		return new TreePath(treePath.toArray(new UIGeneralTreeNode[0]));
	}

	public UIGeneralTreeNode getUINode(GeneralTreeNode node) {
		TreePath path = getUINodePath(node);
		if (path == null) {
			return null;
		} else {
			return (UIGeneralTreeNode) path.getLastPathComponent();
		}
	}

	/**
	 * Maps an element to its wrapper path by walking down from the model root and matching each
	 * entry of getPathToRoot with equals. It returns null as soon as a level has no matching shown
	 * child, for instance one hidden by the filter.
	 */
	public TreePath getUINodePath(GeneralTreeNode node) {
		GeneralTreeNode path[] = node.getPathToRoot();
		UIGeneralTreeNode uiPath[] = new UIGeneralTreeNode[path.length];
		for (int i = 0; i < uiPath.length; i++) {
			if (i == 0) {
				uiPath[i] = (UIGeneralTreeNode) getModel().getRoot();
			} else {
				UIGeneralTreeNode parent = uiPath[i - 1];
				for (int j = 0; j < parent.getChildCount(); j++) {
					UIGeneralTreeNode child = (UIGeneralTreeNode) parent.getChildAt(j);
					if (child.getElement().equals(path[i])) {
						uiPath[i] = child;
					}
				}
				if (uiPath[i] == null) {
					return null;
				}
			}
		}
		return new TreePath(uiPath);
	}

	public void refresh() {
		refresh((UIGeneralTreeNode) getModel().getRoot());
	}

	public void refresh(GeneralTreeNode element) {
		refresh(getUINode(element));
	}

	// Only the shallowest of the given nodes are refreshed; deeper ones are covered by them.
	public void refresh(Collection<GeneralTreeNode> element) {
		Collection<GeneralTreeNode> candidate = new HashSet<>();
		// Tracks the smallest depth seen so far; a shallower node resets the candidates, so depths
		// 3, 2, 2 leave the two depth-2 nodes.
		int l = Integer.MAX_VALUE;
		for (GeneralTreeNode s : element) {
			GeneralTreeNode[] path = s.getPathToRoot();
			if (l > path.length) {
				l = path.length;
				candidate.clear();
				candidate.add(s);
			} else if (l == path.length) {
				candidate.add(s);
			}
		}
		for (GeneralTreeNode s : candidate) {
			// getUINode gives null for a node that is not shown, and refresh(UIGeneralTreeNode)
			// then falls back to the root.
			refresh(getUINode(s));
		}
	}

	public void refresh(UIGeneralTreeNode node) {
		// A null node, such as an element that has no wrapper, leads to a refresh of the whole
		// tree.
		if (node == null) {
			node = (UIGeneralTreeNode) getModel().getRoot();
		}
		node.refresh(filter);
		// Rebuilding replaces the node's child wrappers, so the model has to report a structure
		// change or the view keeps stale rows.
		if (getModel() instanceof DefaultTreeModel) {
			getModel().nodeStructureChanged(node);
		}
	}

	@Override
	public boolean isPathEditable(TreePath path) {
		// Editability is decided per element; the cast assumes every node in this tree is a
		// UIGeneralTreeNode.
		return ((UIGeneralTreeNode) path.getLastPathComponent()).getElement().isEditable();
	}

	protected class ElementTreeActions extends Actions {
		protected static final String REFRESH = "REFRESH";

		public ElementTreeActions() {
			put(REFRESH, new Refresh());
		}

		private class Refresh extends AbstractAction {
			public Refresh() {
				super(Messages.getString("Action.refresh"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// With no selection the whole tree is refreshed; otherwise only the selected
				// node's subtree is.
				TreePath path = GeneralTree.this.getSelectionPath();
				if (path == null) {
					GeneralTree.this.refresh();
				} else {
					GeneralTree.this.refresh((UIGeneralTreeNode) path.getLastPathComponent());
				}
			}
		}
	}

	@Override
	public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
	}

	@Override
	public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
		// Only the first expansion of a path reloads; later expansions reuse the children already
		// built.
		if (!((JTree) event.getSource()).hasBeenExpanded(event.getPath())) {
			UIGeneralTreeNode node = (UIGeneralTreeNode) event.getPath().getLastPathComponent();
			if (node.getElement() instanceof LazyGeneralTreeNode) {
				LazyGeneralTreeNode element = (LazyGeneralTreeNode) node.getElement();
				// Old children are dropped before createChildren so that reloading does not add
				// them twice; update then rebuilds the wrappers from the new children.
				element.removeChildren();
				element.createChildren();
				node.update(filter);
			}
		}
	}

	/**
	 * Builds fresh wrappers for each element on the path rather than reusing the ones shown in a
	 * tree. Because wrapper equality compares elements, the result equals a path of shown wrappers
	 * over the same elements.
	 */
	public static TreePath getPathToRoot(GeneralTreeNode node) {
		GeneralTreeNode path[] = node.getPathToRoot();
		UIGeneralTreeNode uiPath[] = new UIGeneralTreeNode[path.length];
		for (int i = 0; i < uiPath.length; i++) {
			uiPath[i] = new UIGeneralTreeNode(path[i]);
		}
		return new TreePath(uiPath);
	}
}
