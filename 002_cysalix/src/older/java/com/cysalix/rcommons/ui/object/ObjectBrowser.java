/*
 * Shows the R objects under a top object as a Swing tree, either flat under one root folder or
 * sorted into data frame, function and other folders. update fetches the objects through
 * r.client() and rebuilds the root on the event dispatch thread. It then restores the expanded and
 * selected paths by matching old nodes to new ones through their equals overrides. Children of an
 * object node are fetched lazily the first time it expands. Keyboard and popup actions pass the
 * selected objects to the shared object actions registry in RCommonsUI.
 */
package com.cysalix.rcommons.ui.object;

import com.cysalix.rcommons.r.RInterface;
import com.cysalix.rcommons.r.RObject;
import com.cysalix.rcommons.resource.Messages;
import com.cysalix.rcommons.ui.common.Actions;
import com.cysalix.rcommons.ui.common.LoggableAction;
import com.cysalix.rcommons.ui.common.PlatformUtility;
import com.cysalix.rcommons.ui.common.RCommonsUI;
import com.cysalix.rcommons.ui.common.UIUtility;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.ArrayUtils;

@SuppressWarnings("serial")
public class ObjectBrowser extends JPanel {

	/**
	 * Values stored in presentation; createRoot builds a single folder for FLAT, and any other
	 * value gives the three grouped folders.
	 */
	public static final int PRESENTATION_FLAT = 0;
	public static final int PRESENTATION_HIERARCHICAL = 1;

	private RInterface r;

	private String topName;
	protected RObject topObject;

	private ObjectBrowserActions actions = new ObjectBrowserActions();

	protected JTree tree;

	/**
	 * Changed only through setPresention, which also rebuilds the tree; createRoot reads it on
	 * every rebuild.
	 */
	protected int presentation = PRESENTATION_FLAT;

	public ObjectBrowser(RInterface r, String topName, RObject topObject) {
		this.r = r;
		this.setLayout(new BorderLayout());

		this.topName = topName;
		this.topObject = topObject;

		this.tree = buildTree();
		// The root starts empty and named topName; objects appear only after the first update
		// call, since the constructor never fetches.
		tree.setModel(new DefaultTreeModel(new FolderNode(topName,
				new RObject[0])));
		tree.addTreeWillExpandListener(new ObjectTreeWillExpand());
		installMouseListener();
		// Three clicks are needed for the tree's own toggle, so a double click reaches
		// MouseHandler, which runs the default action or toggles the row itself.
		tree.setToggleClickCount(3); // disable expand by 2 click

		JScrollPane scrollPane = new JScrollPane(tree);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		this.add(scrollPane);

		// The actions respond while focus is anywhere inside the panel; the copy accelerator is
		// also bound on the tree itself for while it has focus.
		actions.installActions(this, false, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		actions.installAcceleratorKeys(tree,
				JComponent.WHEN_FOCUSED, ObjectBrowserActions.COPY);
	}

	/**
	 * Hook for subclasses to supply their own JTree; it is called once in the constructor, before
	 * the model and listeners are attached.
	 */
	protected JTree buildTree() {
		return new JTree();
	}

	protected void installMouseListener() {
		tree.addMouseListener(new MouseHandler());
	}

	public void addTreeSelectionListener(TreeSelectionListener l) {
		tree.addTreeSelectionListener(l);
	}

	public void removeTreeSelectionListener(TreeSelectionListener l) {
		tree.removeTreeSelectionListener(l);
	}

	/**
	 * Only stores the name; the visible root label changes at the next rebuild, when createRoot
	 * reads it.
	 */
	public void setTopName(String topName) {
		this.topName = topName;
	}

	protected RObject getTopObject() {

		return topObject;
	}
	
	/**
	 * Only stores the object; the next update fetches the children of the new object.
	 */
	public void setTopObject(RObject topObject)
	{
		this.topObject = topObject;
	}

	/**
	 * An unchanged value returns without a rebuild; switching to hierarchical also expands the
	 * three new folders through open = true.
	 */
	public void setPresention(int presentation) {
		if (this.presentation == presentation) {
			return;
		}
		this.presentation = presentation;
		update(this.presentation == PRESENTATION_HIERARCHICAL);
	}

	public int getPresentation() {
		return presentation;
	}

	public void update() {
		update(false);
	}

	public void update(boolean open) {
		// Default fetch limit of 200 objects.
		update(200, open);
	}

	/**
	 * The fetch runs on the calling thread; only the tree change moves to the event dispatch
	 * thread, directly if already on it or else through invokeLater. A missing client clears the
	 * tree through an empty array, while a null result from getObjects leaves the tree as it was.
	 */
	public void update(int limit, boolean open) {
		final RObject[] objs;
		if (r.client() == null)
			objs = new RObject[0];
		else
			objs = r.client().getObjects(getTopObject(), false, limit);

		if (objs != null) {
			if (SwingUtilities.isEventDispatchThread()) {
				update(objs, open);
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						update(objs, open);
					}
				});
			}
		}
	}

	private void update(RObject[] objects, boolean open) {
		// Expanded paths and the selection must be read before setRoot, because they refer to
		// nodes of the old tree.
		LinkedList<TreePath> expanded = getExpandedPaths();
		TreePath[] selection = tree.getSelectionPaths();

		((DefaultTreeModel) tree.getModel()).setRoot(createRoot(objects));

		// Each old expanded path is translated onto the new nodes; paths whose nodes are gone
		// translate to null and are skipped.
		for (TreePath path : expanded) {
			TreePath path2 = getTreePath(path);
			if (path2 != null) {
				tree.expandPath(path2);
			}
		}

		// Expands each direct child of the root: the object nodes in flat mode, the three folders
		// in hierarchical mode.
		if (open) {
			ObjectTreeNode root = (ObjectTreeNode) tree.getModel().getRoot();
			for (int i = 0; i < root.getChildCount(); i++) {
				ObjectTreeNode child = (ObjectTreeNode) root.getChildAt(i);
				tree.expandPath(new TreePath(child.getPath()));
			}
		}

		if (selection != null) {
			// Each old path is mapped onto the new tree through the node equals overrides; paths
			// whose objects are gone map to null and are dropped, so only objects still present stay selected.
			List<TreePath> kept = new ArrayList<TreePath>();
			for (TreePath path : selection) {
				TreePath path2 = getTreePath(path);
				if (path2 != null) {
					kept.add(path2);
				}
			}
			tree.setSelectionPaths(kept.toArray(new TreePath[kept.size()]));
		}

	}

	/**
	 * In hierarchical mode the class string must match exactly: "function" goes to functions,
	 * "data.frame" to data, and anything else, such as "matrix", to other. All three folders are
	 * always created, even when empty. Folder names come from Messages, and folders compare by
	 * name, so a rebuild in the same mode matches them again. After a mode switch, old paths into
	 * root-level object nodes find no equal child, so their expansion is dropped.
	 */
	private ObjectTreeNode createRoot(RObject[] objects) {
		if (presentation == PRESENTATION_FLAT) {
			return new FolderNode(topName, objects);
		}

		int size = 3;
		final int DATA = 0;
		final int FUNCTIONS = 1;
		final int OTHER = 2;

		List<List<ObjectTreeNode>> folders = new ArrayList<List<ObjectTreeNode>>();

		for (int i = 0; i < size; i++) {
			folders.add(new ArrayList<ObjectTreeNode>());
		}

		for (RObject rObject : objects) {
			if (rObject.getClas().equals("function")) { //$NON-NLS-1$
				folders.get(FUNCTIONS).add(new ObjectNode(rObject));
			} else if (rObject.getClas().equals("data.frame")) { //$NON-NLS-1$
				folders.get(DATA).add(new ObjectNode(rObject));
			} else {
				folders.get(OTHER).add(new ObjectNode(rObject));
			}
		}

		String[] names = new String[size];
		names[DATA] = Messages.getString("View.object_browser.data_frame"); //$NON-NLS-1$
		names[FUNCTIONS] = Messages.getString("View.object_browser.function"); //$NON-NLS-1$
		names[OTHER] = Messages.getString("View.object_browser.other"); //$NON-NLS-1$

		List<ObjectTreeNode> rootChildren = new ArrayList<ObjectTreeNode>();

		for (int i = 0; i < names.length; i++) {
			rootChildren.add(new FolderNode(names[i], folders.get(i)));
		}

		return new FolderNode(topName, rootChildren);
	}

	/**
	 * Breadth-first walk from the root that only descends into expanded non-leaf nodes, so a node
	 * left expanded under a collapsed parent is not recorded. The root itself is never added, and
	 * parents come out before their children.
	 */
	private LinkedList<TreePath> getExpandedPaths() {
		LinkedList<TreePath> paths = new LinkedList<TreePath>();
		LinkedList<DefaultMutableTreeNode> nodes = new LinkedList<DefaultMutableTreeNode>();

		nodes.add((DefaultMutableTreeNode) tree.getModel().getRoot());

		while (nodes.size() > 0) {
			Enumeration<?> children = nodes.poll()
					.children();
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
	 * Finds, level by level, the child of the current new node that equals the old component. The
	 * inner loop leaves index at the match, or at the child count when nothing matched, which
	 * gives null. For example, [root, folder "Functions", object f] maps when the new root has a
	 * folder with the same name containing a node whose RObject equals f.
	 */
	private TreePath getTreePath(TreePath path) {
		DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) tree
				.getModel().getRoot();
		if (!(treeNode.equals(path.getPathComponent(0)))) {
			return null;
		}
		for (int i = 1; i < path.getPathCount(); i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
					.getPathComponent(i);
			int index = 0;
			Enumeration<?> children = treeNode.children();

			while (children.hasMoreElements() && (!node.equals(children.nextElement()))) {
				index++;
			}
			if (index >= treeNode.getChildCount()) {
				return null;
			}
			treeNode = (DefaultMutableTreeNode) treeNode.getChildAt(index);
		}
		return new TreePath(treeNode.getPath());
	}

	/**
	 * Returns null as soon as any selected node is a folder, and an empty array when nothing is
	 * selected. With order set, paths are rebuilt from sorted row numbers: rows 5 and 2 selected
	 * yield the objects of rows 2 and 5, top to bottom rather than in click order. If first is
	 * among the selected paths, its object is moved to the front.
	 */
	private RObject[] getSelectedObjects(TreePath first, boolean order) {
		TreePath[] paths = tree.getSelectionPaths();
		List<RObject> robjs = new ArrayList<RObject>();
		if (paths != null) {
			if (order) {
				int[] rows = tree.getSelectionRows();
				Arrays.sort(rows);
				paths = new TreePath[rows.length];
				for (int i = 0; i < rows.length; i++) {
					paths[i] = tree.getPathForRow(rows[i]);
				}
			}
			for (TreePath path : paths) {
				ObjectTreeNode node = (ObjectTreeNode) path
						.getLastPathComponent();
				if (!node.isRObject()) {
					return null;
				}
				RObject robj = (RObject) node.getUserObject();
				if (path.equals(first)) {
					robjs.add(0, robj);
				} else {
					robjs.add(robj);
				}
			}
		}
		return robjs.toArray(new RObject[robjs.size()]);
	}

	/**
	 * Base for both node kinds; a null getRObject marks a folder rather than an R object.
	 */
	private static abstract class ObjectTreeNode extends DefaultMutableTreeNode {

		public ObjectTreeNode(Object userObject) {
			super(userObject);
		}

		public ObjectTreeNode(Object userObject, boolean allowsChildren) {
			super(userObject, allowsChildren);
		}

		public abstract RObject getRObject();

		public boolean isRObject() {
			return getRObject() != null;
		}

	}

	/**
	 * The user object is the display name. A folder always reports non-leaf, so it shows an
	 * expander even when empty. Equality and hash use the name only, which lets getTreePath match
	 * folders across rebuilds.
	 */
	private class FolderNode extends ObjectTreeNode {

		FolderNode(String name, RObject[] objects) {
			super(name);
			for (RObject ro : objects) {
				this.add(new ObjectNode(ro));
			}
		}

		FolderNode(String name, List<ObjectTreeNode> nodes) {
			super(name);
			for (ObjectTreeNode ro : nodes) {
				this.add(ro);
			}
		}

		@Override
		public boolean getAllowsChildren() {
			return true;
		}

		@Override
		public boolean isLeaf() {
			return false;
		}

		@Override
		public RObject getRObject() {
			return null;
		}

		@Override
		public int hashCode() {
			return getUserObject().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || !(obj instanceof FolderNode)) {
				return false;
			}
			return this.getUserObject().equals(
					((FolderNode) obj).getUserObject());
		}
	}

	/**
	 * Atomic objects are leaves that cannot hold children. Other objects start without children,
	 * which ObjectTreeWillExpand adds on first expansion. Equality delegates to the RObject, so a
	 * refreshed object node matches its predecessor when the RObjects are equal.
	 */
	private class ObjectNode extends ObjectTreeNode {

		ObjectNode(RObject robj) {
			super(robj, !robj.isAtomic());
		}

		@Override
		public RObject getRObject() {
			return (RObject) getUserObject();
		}

		@Override
		public boolean isLeaf() {
			return ((RObject) this.getUserObject()).isAtomic();
		}

		@Override
		public int hashCode() {
			return getUserObject().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || !(obj instanceof ObjectNode)) {
				return false;
			}
			return this.getUserObject().equals(
					((ObjectNode) obj).getUserObject());
		}

	}

	/**
	 * Only on the first expansion of a path, and only for object nodes, this fetches up to 200
	 * children through r.client() and appends them before the expansion goes ahead. Folders
	 * already hold their children and are skipped.
	 */
	private class ObjectTreeWillExpand implements TreeWillExpandListener {

		@Override
		public void treeWillCollapse(TreeExpansionEvent event)
				throws ExpandVetoException {
		}

		@Override
		public void treeWillExpand(TreeExpansionEvent event)
				throws ExpandVetoException {
			JTree tre = (JTree) event.getSource();
			if (!(tre.hasBeenExpanded(event.getPath()))) {
				ObjectTreeNode node = (ObjectTreeNode) event.getPath()
						.getLastPathComponent();
				if (!node.isRObject()) {
					return;
				}
				RObject robj = (RObject) node.getUserObject();
				RObject[] robjs = r.client().getObjects(robj, false, 200);
				if (robjs != null) {
					for (RObject ro : robjs) {
						node.add(new ObjectNode(ro));
					}
				}
			}
		}
	}

	/**
	 * Maps key strings to the panel's actions. COPY and REMOVE are also the keys of the matching
	 * actions in the RCommonsUI object actions registry, which doObjectAction looks up.
	 */
	private class ObjectBrowserActions extends Actions {

		static final String REMOVE = "REMOVE"; //$NON-NLS-1$
		static final String UPDATE = "UPDATE"; //$NON-NLS-1$

		static final String COPY = "COPY"; //$NON-NLS-1$
		static final String FLAT = "PRESENTATION_FLAT"; //$NON-NLS-1$
		static final String HIERARCHICAL = "PRESENTATION_HIERARCHICAL"; //$NON-NLS-1$

		public ObjectBrowserActions() {
			put(REMOVE, new Remove());
			put(UPDATE, new Update());

			put(COPY, new Copy());
			put(FLAT, new Flat());
			put(HIERARCHICAL, new Hierarchical());
		}

		/**
		 * Uses the selection in row order and does nothing when it is empty or contains a folder;
		 * the registry action runs only if isActionEnable accepts those objects.
		 */
		private void doObjectAction(Object key) {
			RObject[] robjs = getSelectedObjects(null, true);
			if (ArrayUtils.isEmpty(robjs)) {
				return;
			}
			ObjectAction action = (ObjectAction) RCommonsUI.get().getObjectActions().get(key);
			if (action.isActionEnable(robjs)) {
				RCommonsUI.get().getObjectActions().doAction(key, r, robjs);
			}
		}

		private class Copy extends LoggableAction {

			public Copy() {
				putValue(NAME, Messages.getString("Action.copy")); //$NON-NLS-1$
				// Menu key plus C, with the modifier taken from UIUtility.MENU_KEY_MASK.
				putValue(ACCELERATOR_KEY,
						KeyStroke.getKeyStroke(KeyEvent.VK_C,
								UIUtility.MENU_KEY_MASK));
			}

			@Override
			public void action(ActionEvent e) {
				doObjectAction(ObjectBrowserActions.COPY);
			}
		}

		private class Remove extends LoggableAction {
			public Remove() {
				putValue(NAME, Messages.getString("Action.remove")); //$NON-NLS-1$
				putValue(
						ACCELERATOR_KEY,
						PlatformUtility.getDeleteKeyStroke());
			}

			@Override
			public void action(ActionEvent e) {
				doObjectAction(ObjectBrowserActions.REMOVE);
			}
		}

		private class Update extends LoggableAction {
			public Update() {
				putValue(NAME, Messages.getString("Action.refresh")); //$NON-NLS-1$
				// F5 refreshes with the default limit of 200 and without auto-expanding the root's
				// children.
				putValue(ACCELERATOR_KEY,
						KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0)); // f5
			}

			@Override
			public void action(ActionEvent e) {
				update();
			}
		}

		/**
		 * Bound through the panel's action map to the popup's flat radio item.
		 */
		private class Flat extends LoggableAction {

			public Flat() {
				putValue(NAME, Messages.getString("View.object_browser.flat")); //$NON-NLS-1$
			}

			@Override
			public void action(ActionEvent e) {
				setPresention(PRESENTATION_FLAT);
			}
		}

		private class Hierarchical extends LoggableAction {

			public Hierarchical() {
				putValue(NAME, Messages.getString("View.object_browser.hierarchical")); //$NON-NLS-1$
			}

			@Override
			public void action(ActionEvent e) {
				setPresention(PRESENTATION_HIERARCHICAL);
			}
		}

	}

	private class MouseHandler extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// double-click runs the default action or toggles expansion
			if ((e.getClickCount() == 2) && (SwingUtilities.isLeftMouseButton(e))) {
				JTree tree = (JTree) e.getSource();
				Point p = e.getPoint();
				TreePath path = tree.getPathForLocation((int) p.getX(),
						(int) p.getY());
				// A click outside any row returns without doing anything.
				if (path == null) {
					return;
				}
				ObjectTreeNode node = (ObjectTreeNode) path
						.getLastPathComponent();
				// Folders are ignored, so a double click on one neither runs an action nor toggles
				// it.
				if (!node.isRObject()) {
					return;
				}
				Action a = RCommonsUI.get().getObjectActions()
						.getDefaultAction(r, (RObject) node.getUserObject());
				// Without a default action the row is toggled by hand, because the tree's own
				// toggle needs three clicks.
				if (a != null) {
					a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST,
							"")); //$NON-NLS-1$
				} else if (tree.isExpanded(path)) {
					tree.collapsePath(path);
				} else {
					tree.expandPath(path);
				}
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// A right click on an unselected row replaces the selection with that row; on a
			// selected row the multi-selection is kept.
			if (SwingUtilities.isRightMouseButton(e)) {
				JTree tree = (JTree) e.getSource();
				Point p = e.getPoint();
				TreePath path0 = tree.getPathForLocation((int) p.getX(),
						(int) p.getY());
				if (path0 == null) {
					return;
				}

				if (!tree.getSelectionModel().isPathSelected(path0)) {
					tree.setSelectionPath(path0);
				}

				// Two views of the selection: robj has the clicked object first and feeds the
				// registry popup, while robjSorted is in row order and is prepared into the copy
				// action. A folder in the selection makes robj null, which leaves the popup with
				// no registry entries.
				RObject[] robj = getSelectedObjects(path0, false);
				RObject[] robjSorted = getSelectedObjects(null, true);
				JPopupMenu popup = robj == null ? new JPopupMenu()
						: RCommonsUI.get().getObjectActions()
								.getPopupMenu(r, robj);

				for (Object key : new Object[] { ObjectBrowserActions.COPY }) {
					ObjectAction action = (ObjectAction) RCommonsUI.get().getObjectActions()
							.get(key);
					action.prepare(r, robjSorted);
				}

				// The separator appears only when the registry added items above it.
				if (popup.getComponentCount() > 0) {
					popup.add(new JPopupMenu.Separator());
				}

				// The radio items wrap the panel's FLAT and HIERARCHICAL actions, so choosing one
				// calls setPresention. The reads of presentation here still see the field, because
				// the local menu of that name is only declared further down.
				final JRadioButtonMenuItem flat = new JRadioButtonMenuItem(ObjectBrowser.this
						.getActionMap().get(ObjectBrowserActions.FLAT));
				UIUtility.setForegroundOf(flat);
				flat.setSelected(presentation == PRESENTATION_FLAT);

				final JRadioButtonMenuItem hierarchical = new JRadioButtonMenuItem(
						ObjectBrowser.this.getActionMap().get(
								ObjectBrowserActions.HIERARCHICAL));
				UIUtility.setForegroundOf(hierarchical);
				hierarchical.setSelected(presentation == PRESENTATION_HIERARCHICAL);

				ButtonGroup group = new ButtonGroup();
				group.add(flat);
				group.add(hierarchical);

				final JMenu presentation = new JMenu(Messages.getString("View.object_browser.presentation")); //$NON-NLS-1$
				presentation.add(flat);
				presentation.add(hierarchical);

				popup.add(presentation);
				popup.add(new JMenuItem(ObjectBrowser.this.getActionMap().get(
						ObjectBrowserActions.UPDATE)));

				// Shown at the click point, relative to the tree.
				popup.show(tree, p.x, p.y);
			}
		}
	}

}
