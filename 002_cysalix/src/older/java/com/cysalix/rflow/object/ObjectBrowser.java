/*
 * Shows R objects in a Swing tree whose nodes load their children only when first expanded, via
 * RCommand.getObjects. update fetches the top-level objects, replaces the root, then restores the
 * earlier expansion and selection by matching old nodes to new ones through RObject equality. F5,
 * either on the tree or through the panel's Update action, refreshes the view. A double-click runs
 * the object's default action from ObjectActionManager or toggles the node. A right-click shows
 * that manager's popup for the selection, with Update appended.
 */
package com.cysalix.rflow.object;

import com.cysalix.rflow.RCommand;
import com.cysalix.rflow.resource.Messages;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class ObjectBrowser extends JPanel {

	/**
	 * Supplies the default double-click action and the context menus for the selected objects.
	 */
	private ObjectActionManager objActionManager;
	private JTree tree;
	
	public ObjectBrowser() {
		setLayout(new BorderLayout());

		objActionManager = new ObjectActionManager();
		
		// Starts with an empty root so the tree exists before the first update.
		tree = new JTree(new DefaultTreeModel(new ObjectTreeRoot(new RObject[] {})));
		tree.addTreeWillExpandListener(new ObjectTreeWillExpand());
		tree.addKeyListener(new KeyHandler());
		tree.addMouseListener(new MouseHandler());
		// Keeps a double-click from toggling a node by itself; MouseHandler decides on a
		// double-click whether to run an action or toggle.
		tree.setToggleClickCount(3);
		add(new JScrollPane(tree));
		
		Action update = new AbstractAction(Messages.getString("Explorer.objects.update")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				update();
			}
		};		
		// The same Update action is bound to F5 in the panel's input map and is later reused as
		// the popup's last item.
		update.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
		getActionMap().put("Update", update);
		getInputMap().put((KeyStroke) update.getValue(Action.ACCELERATOR_KEY), "Update");	
	}

	public void update() {
		// A null parent asks for top-level objects; a null result leaves the current tree
		// untouched.
		RObject[] objs = RCommand.getObjects(null, false, 200);
		
		if(objs != null) {
			update(objs);
		}
	}
	
	public void update(RObject[] objects) {
		
		// Expansion and selection are captured before setRoot, because the old nodes and their
		// state are dropped when the root changes.
		LinkedList<TreePath> expanded = getExpandedPaths();
		TreePath[] selection = tree.getSelectionPaths();
		
		((DefaultTreeModel) tree.getModel()).setRoot(new ObjectTreeRoot(objects));

		// Paths come parent first, and that order matters: new nodes get children only when
		// expanded, so a child path can be found only after its parent has been expanded and
		// loaded.
		for (TreePath path : expanded) {
			TreePath path2 = getTreePath(path);
			if(path2 != null)
				tree.expandPath(path2);
		}
		
		// The old selection paths are mapped onto the new tree the same way; paths whose objects
		// vanished are dropped.
		if(selection != null) {
			List<TreePath> kept = new ArrayList<TreePath>();
			for (TreePath path : selection) {
				TreePath path2 = getTreePath(path);
				if(path2 != null)
					kept.add(path2);
			}
			tree.setSelectionPaths(kept.toArray(new TreePath[kept.size()]));
		}
	}

	/**
	 * Breadth-first walk that descends only into expanded nodes, so expanded nodes under a
	 * collapsed ancestor are not recorded.
	 */
	private LinkedList<TreePath> getExpandedPaths() {
		LinkedList<TreePath> paths = new LinkedList<>();
		LinkedList<DefaultMutableTreeNode> nodes = new LinkedList<>();

		nodes.add((DefaultMutableTreeNode) tree.getModel().getRoot());
		while (nodes.size() > 0) {
			Enumeration children = nodes.poll().children();

			while (children.hasMoreElements()) {

				DefaultMutableTreeNode n = (DefaultMutableTreeNode) children.nextElement();
				if (!n.isLeaf()) {
					TreePath path = new TreePath(n.getPath());
					if (tree.isExpanded(path)) {
						nodes.addLast(n);
						paths.add(path);
					}
				}
			}
		}
		return paths;
	}

	/**
	 * Maps a path from the old tree onto the current one by equality, step by step from the root;
	 * returns null as soon as any component has no equal child.
	 */
	private TreePath getTreePath(TreePath path) {

		DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) tree.getModel().getRoot();

		// Any ObjectTreeRoot equals any other, so an old root matches the new one.
		if(!treeNode.equals(path.getPathComponent(0)))
			return null;
		
		int count = 1;
		while (count < path.getPathCount()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getPathComponent(count);
			int index = 0;

			Enumeration children = treeNode.children();
			while (children.hasMoreElements()) {
				if (node.equals(children.nextElement()))
					break;
				index++;
			}
			// The index reaches the child count only when no child matched.
			if (index >= treeNode.getChildCount())
				return null;

			treeNode = (DefaultMutableTreeNode) treeNode.getChildAt(index);
			count++;
		}
		return new TreePath(treeNode.getPath());
	}

	/**
	 * Builds the top level eagerly from the given objects; its hash comes from the label string.
	 */
	private class ObjectTreeRoot extends DefaultMutableTreeNode {

		ObjectTreeRoot(RObject[] objects) {
			super(Messages.getString("Explorer.objects.root"));

			for (RObject ro : objects) {
				add(new ObjectNode(ro));
			}
		}

		@Override
		public int hashCode() {
			return this.getUserObject().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj != null && obj instanceof ObjectTreeRoot)
				return true;
			return false;
		}
	}

	private class ObjectNode extends DefaultMutableTreeNode {

		ObjectNode(RObject robj) {
			// Non-atomic objects may have children; overriding isLeaf lets containers show an
			// expand handle before their children are loaded.
			super(robj, !robj.isAtomic());
		}

		@Override
		public boolean isLeaf() {
			return ((RObject) this.getUserObject()).isAtomic();
		}

		@Override
		public int hashCode() {
			return this.getUserObject().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj != null && obj instanceof ObjectNode)
				return this.getUserObject().equals(((ObjectNode) obj).getUserObject());
			return false;
		}
	}

	private class ObjectTreeWillExpand implements TreeWillExpandListener {

		@Override
		public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
		}

		@Override
		public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
			JTree tre = (JTree) event.getSource();

			// Children are loaded once per node; re-expanding the same node must not add them
			// again.
			if (tre.hasBeenExpanded(event.getPath()))
				return;

			DefaultMutableTreeNode node = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();

			// The root's children were already added in its constructor.
			if (node.isRoot())
				return;

			RObject robj = (RObject) node.getUserObject();
			RObject[] robjs = RCommand.getObjects(robj, false, 200);

			if (robjs != null) {
				for (RObject ro : robjs)
					node.add(new ObjectNode(ro));
			}
		}
	}

	private class KeyHandler extends KeyAdapter {
		
		@Override
		public void keyPressed(KeyEvent e) {
			switch(e.getKeyCode()) {
				case KeyEvent.VK_F5:
					update();
					break;
			}
		}
	}
	
	private class MouseHandler extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {

			// Only a left double-click on a row is handled; clicks on empty space are ignored.
			if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {

				JTree tree = (JTree) e.getSource();
				Point p = e.getPoint();
				TreePath path = tree.getPathForLocation((int) p.getX(), (int) p.getY());

				if (path == null)
					return;

				DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();

				if (node.isRoot())
					return;

				Action action = objActionManager.getDefaultAction((RObject) node.getUserObject());
				if (action != null)
					action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
				else {
					// Objects without a default action toggle instead, replacing the toggle
					// disabled by the click count of 3.
					if (tree.isExpanded(path))
						tree.collapsePath(path);
					else
						tree.expandPath(path);
				}
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {

			if (SwingUtilities.isRightMouseButton(e)) {

				JTree tree = (JTree) e.getSource();

				Point p = e.getPoint();
				TreePath clicked = tree.getPathForLocation((int) p.getX(), (int) p.getY());

				if (clicked == null)
					return;

				// Right-clicking an unselected row replaces the selection; right-clicking a
				// selected row keeps a multiple selection intact.
				if (!tree.getSelectionModel().isPathSelected(clicked)) {
					tree.setSelectionPath(clicked);
				}
				
				TreePath[] paths = tree.getSelectionPaths();
				
				List<RObject> robjs = new ArrayList<>();
				
				for (TreePath path : paths) {

					DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();

					// If the root is among the selected rows, no popup is shown at all.
					if (node.isRoot())
						return;

					RObject robj = (RObject) node.getUserObject();
					robjs.add(robj);
				}

				JPopupMenu popup = objActionManager.getPopupMenu(robjs.toArray(new RObject[0]));

				// The separator is added only when the manager put items in the menu, so an empty
				// menu holds just Update.
				if(popup.getComponentCount() > 0) 
					popup.add(new JPopupMenu.Separator());
				
				popup.add(new JMenuItem(getActionMap().get("Update")));
				popup.show(tree, p.x, p.y);
			}
		}
	}
}
