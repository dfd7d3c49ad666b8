/*
 * A JTree that sets its font and row height from the basic font size setting, can collapse or
 * expand the whole tree, and installs those two operations as named actions. The font is refreshed
 * at construction, when setFontFamily is called, and on each basic-font-size change while the tree
 * is displayable. A settings listener, added and removed by a hierarchy listener, delivers those
 * changes. Collapse-all and expand-all both start from the model's root.
 */
package com.cysalix.rflow.ui.component;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.util.DisplayableListener;
import com.cysalix.rflow.ui.common.util.LoggableAction;
import com.cysalix.rflow.ui.util.FontSupport;

import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
public class RflowTree extends JTree {
	public static final String ACTION_COLLAPSE_ALL = "ACTION_COLLAPSE_ALL";
	public static final String ACTION_EXPAND_ALL = "ACTION_EXPAND_ALL";

	/**
	 * null keeps the family of the current font and changes only its size; a family name switches
	 * to that family.
	 */
	private String fontFamily = null;

	public RflowTree() {
		super();
		init();
	}

	public RflowTree(Hashtable<?, ?> value) {
		super(value);
		init();
	}

	public RflowTree(Object[] value) {
		super(value);
		init();
	}

	public RflowTree(TreeModel newModel) {
		super(newModel);
		init();
	}

	public RflowTree(TreeNode root, boolean asksAllowsChildren) {
		super(root, asksAllowsChildren);
		init();
	}

	public RflowTree(TreeNode root) {
		super(root);
		init();
	}

	public RflowTree(Vector<?> value) {
		super(value);
		init();
	}

	private void init() {
		refreshFont();
		// The settings listener is attached later, when this hierarchy listener sees the tree
		// become displayable, not during construction.
		addHierarchyListener(new DisplayableHandler());

		(new RflowTreeActions()).installActions(this, false, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
		refreshFont();
	}

	private void refreshFont() {
		if (fontFamily == null) {
			setFont(FontSupport.getFont(getFont(), Settings.BASIC_FONT_SIZE));
		}else {
			setFont(FontSupport.getFont(fontFamily, Settings.BASIC_FONT_SIZE));
		}
		// Row height follows the new font's line height, measured on a fresh JLabel, but never
		// drops below 18 pixels. For example, a font of height 15 gives rows of 18, and a font of
		// height 22 gives 22.
		setRowHeight(Math.max(18, Math.round((new JLabel())
				.getFontMetrics(RflowTree.this.getFont()).getHeight())));
	}

	public void collapseAll() {
		// getExpandedDescendants returns null when the root path is not expanded, and then there
		// is nothing to collapse.
		Enumeration<?> e = getExpandedDescendants(new TreePath(getModel().getRoot()));
		if (e == null) {
			return;
		}

		List<TreePath> paths = new ArrayList<TreePath>();
		while (e.hasMoreElements()) {
			TreePath path = (TreePath)e.nextElement();
			// The root path itself (count 1) is kept only when the root is visible with handles.
			// Otherwise only deeper paths are kept, so the hidden root stays expanded and its
			// children remain listed.
			if (isRootVisible() && getShowsRootHandles()) {
				paths.add(path);
			} else if (path.getPathCount() > 1) {
				paths.add(path);
			}
		}
		// Paths are sorted deepest first, so a path of length 4 is collapsed before one of length
		// 3 and every child closes before its ancestors.
		Collections.sort(paths, new Comparator<TreePath>() {
			@Override
			public int compare(TreePath o1, TreePath o2) {
				int count1 = o1.getPathCount();
				int count2 = o2.getPathCount();
				if (count1 > count2) {
					return -1;
				} else if (count1 < count2) {
					return 1;
				} else {
					return 0;
				}
			}
		});
		for (TreePath path : paths) {
			collapsePath(path);
		}
	}
	
	public void expandAll() {
		expandAll(new TreePath(getModel().getRoot()));
	}
	
	private void expandAll(TreePath parent) {
		TreeNode node = (TreeNode)parent.getLastPathComponent();
		// Expands each node before descending, covering the whole subtree depth first; expandPath
		// on a leaf has no effect. Recursion depth grows with the depth of the tree.
		expandPath(parent);
		if (node.getChildCount() >= 0) {
			for (Enumeration<?> e=node.children(); e.hasMoreElements();) {
				TreeNode n = (TreeNode)e.nextElement();
				TreePath path = parent.pathByAddingChild(n);
				expandAll(path);
			}
		}
	}

	/**
	 * Registers the two operations under the ACTION_COLLAPSE_ALL and ACTION_EXPAND_ALL keys with
	 * localized names. init installs them with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT as the
	 * condition.
	 */
	private class RflowTreeActions extends Actions {
		public RflowTreeActions() {
			put(ACTION_COLLAPSE_ALL, new CollapseAll());
			put(ACTION_EXPAND_ALL, new ExpandAll());
		}

		private class CollapseAll extends LoggableAction {
			public CollapseAll() {
				putValue(Action.NAME, Messages.getString("Action.collapse_all"));
			}
			@Override
			public void action(ActionEvent e) {
				collapseAll();
			}
		}

		private class ExpandAll extends LoggableAction {
			public ExpandAll() {
				putValue(Action.NAME, Messages.getString("Action.expand_all"));
			}
			@Override
			public void action(ActionEvent e) {
				expandAll();
			}
		}
	}

	private class SettingsListener implements ValueChangeEventHandler {
		@Override
		public void valueChanged(ValueChangeEvent evt) {
			if (Settings.BASIC_FONT_SIZE.equals(evt.getKey())) {
				RflowTree.this.refreshFont();
			}
		}
	}

	private class DisplayableHandler extends DisplayableListener {
		private SettingsListener settingsListener;

		@Override
		protected void didBecomeDisplayable(HierarchyEvent e) {
			// The null check stops repeated displayable events from registering a second listener.
			// Removal clears the field, so the listener is registered again the next time the tree
			// becomes displayable.
			if (settingsListener == null) {
				settingsListener = new SettingsListener();
				Rflow.settings().addEventHandler(settingsListener);
			}
		}

		@Override
		protected void didBecomeUndisplayable(HierarchyEvent e) {
			if (settingsListener != null) {
				Rflow.settings().removeEventHandler(settingsListener);
				settingsListener = null;
			}
		}
	}
}
