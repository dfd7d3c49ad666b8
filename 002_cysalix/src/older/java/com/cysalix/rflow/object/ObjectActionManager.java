/*
 * Builds the context menu and the default action for selected R objects. The constructor fills a
 * class-to-action table and a tree whose root children hold ObjectActions or separator markers.
 * getPopupMenu walks that tree and keeps only actions whose isActionEnable accepts the selection,
 * wrapping each in ObjectActionImpl and recursing into non-leaf nodes as submenus.
 * getDefaultAction looks up a single object's class, turns a NullAction entry into null and falls
 * back to SummaryAction for classes it does not list.
 */
package com.cysalix.rflow.object;

import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.tree.DefaultMutableTreeNode;

public class ObjectActionManager {

	/**
	 * Menu layout tree; each child's user object is an ObjectAction, the SEPARATOR string, or
	 * another value used as a submenu label.
	 */
	private DefaultMutableTreeNode root = new DefaultMutableTreeNode();
	/**
	 * Default action per class, keyed by getClas(); NULL_ACTION entries mean the class has no
	 * default.
	 */
	private Hashtable<String, ObjectAction> defaultActions = new Hashtable<String, ObjectAction>();
	private ObjectAction defaultAction;

	/**
	 * Compared through toString(), so any user object whose string equals this marker counts as a
	 * separator.
	 */
	private static final String SEPARATOR = "<separator>";

	public ObjectActionManager() {
		defaultActions.put("data.frame", new DefaultObjectActions.DataTableAction());
		defaultActions.put("character", new DefaultObjectActions.DataTableAction());
		defaultActions.put("numeric", new DefaultObjectActions.DataTableAction());
		defaultActions.put("integer", new DefaultObjectActions.DataTableAction());
		defaultActions.put("logical", new DefaultObjectActions.DataTableAction());
		defaultActions.put("factor", new DefaultObjectActions.DataTableAction());
		defaultActions.put("matrix", new DefaultObjectActions.DataTableAction());
		defaultActions.put("function", new DefaultObjectActions.PageAction());
		defaultActions.put("list", DefaultObjectActions.NULL_ACTION);
		defaultActions.put("environment", DefaultObjectActions.NULL_ACTION);
		defaultAction = new DefaultObjectActions.SummaryAction();

		// Insertion order is the popup order: data table, print, summary, plot and hist, with
		// separators between the groups.
		root.add(new DefaultMutableTreeNode(new DefaultObjectActions.DataTableAction()));
		root.add(new DefaultMutableTreeNode(SEPARATOR));
		root.add(new DefaultMutableTreeNode(new DefaultObjectActions.PrintAction()));
		root.add(new DefaultMutableTreeNode(new DefaultObjectActions.SummaryAction()));
		root.add(new DefaultMutableTreeNode(SEPARATOR));
		root.add(new DefaultMutableTreeNode(new DefaultObjectActions.PlotAction()));
		root.add(new DefaultMutableTreeNode(new DefaultObjectActions.HistAction()));
	}

	public JPopupMenu getPopupMenu(RObject[] robj) {
		JPopupMenu popup = new JPopupMenu();
		Enumeration en = root.children();
		while (en.hasMoreElements()) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) en.nextElement();
			if (n.getUserObject() instanceof ObjectAction) {
				ObjectAction action = (ObjectAction) n.getUserObject();
				if (action.isActionEnable(robj)) {
					popup.add(new ObjectActionImpl(robj, action));
				}
			}
			if (n.getUserObject().toString().equals(SEPARATOR)) {
				// no leading or doubled separators
				if (popup.getComponentCount() > 0
						&& !(popup.getComponent(popup.getComponentCount() - 1) instanceof JSeparator)) {
					popup.addSeparator();
				}
			} else {
				// An ObjectAction node also reaches this branch; since it is a leaf, its JMenu
				// stays empty and is dropped.
				JMenu m = new JMenu(n.getUserObject().toString());
				if (!n.isLeaf()) {
					createPopupMenu(robj, m, n);
				}
				// Submenus with no enabled entries are left out.
				if (m.getItemCount() > 0) {
					popup.add(m);
				}
			}
		}
		return popup;
	}

	/**
	 * Recursive form for nested nodes, adding enabled actions and non-empty submenus to the given
	 * JMenu.
	 */
	private void createPopupMenu(RObject[] robj, JMenu menu,
			DefaultMutableTreeNode node) {
		Enumeration en = node.children();
		while (en.hasMoreElements()) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) en.nextElement();
			if (n.getUserObject() instanceof ObjectAction) {
				ObjectAction action = (ObjectAction) n.getUserObject();
				if (action.isActionEnable(robj)) {
					menu.add(new ObjectActionImpl(robj, action));
				}
			} else if (n.getUserObject().toString().equals(SEPARATOR)) {
				if (menu.getItemCount() > 0
						&& menu.getMenuComponent(menu.getItemCount() - 1) instanceof JSeparator) {
					menu.addSeparator();
				}
			} else {
				JMenu m = new JMenu(n.getUserObject().toString());
				if (!n.isLeaf()) {
					createPopupMenu(robj, m, n);
				}
				if (m.getItemCount() > 0) {
					menu.add(m);
				}
			}
		}
	}

	public Action getDefaultAction(RObject robj) {
		// getClas() must not be null, as Hashtable rejects null keys. Examples: matrix maps to
		// DataTableAction, function to PageAction, list gives null, and an unlisted class such as
		// lm falls back to SummaryAction.
		ObjectAction a = defaultActions.get(robj.getClas());
		// Checked before the fallback so that a NullAction entry yields no action at all instead
		// of the summary.
		if (a instanceof DefaultObjectActions.NullAction) {
			return null;
		}
		if (a == null) {
			a = defaultAction;
		}
		return new ObjectActionImpl(new RObject[] { robj }, a);
	}

	/**
	 * Swing adapter whose label is fixed from getActionName() at construction; triggering it runs
	 * the wrapped action on the stored selection array.
	 */
	class ObjectActionImpl extends AbstractAction {

		private RObject[] robj;
		private ObjectAction objAction;

		ObjectActionImpl(RObject[] robj, ObjectAction objAction) {
			super(objAction.getActionName());
			this.robj = robj;
			this.objAction = objAction;
		}

		public void actionPerformed(ActionEvent e) {
			objAction.action(robj);
		}
	}
}
