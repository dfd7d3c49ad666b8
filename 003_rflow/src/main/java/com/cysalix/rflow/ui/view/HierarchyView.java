/*
 * Displays the flow model's node hierarchy as a Swing tree and opens a node's viewer when its row
 * is clicked. update() rebuilds the whole tree model from the model's root node. It is called at
 * construction, on the F5 refresh action, and when a subflow node is added to or removed from a
 * graph. Graph and selection listeners are registered only while the view is displayable and are
 * removed when it stops being displayable. Selection events only trigger a repaint.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowNodeSelectionEvent;
import com.cysalix.rflow.core.flow.FlowNodeSelectionEventHandler;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.util.LoggableAction;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.common.view.ViewOpenType;
import com.cysalix.rflow.ui.component.RflowScrollPane;
import com.cysalix.rflow.ui.component.RflowTree;
import com.cysalix.rflow.ui.flow.FlowViewer;
import com.cysalix.rflow.ui.util.UIUtility;

import edu.uci.ics.jung.graph.event.GraphEvent;
import edu.uci.ics.jung.graph.event.GraphEventListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.pushingpixels.substance.api.renderers.SubstanceDefaultTreeCellRenderer;

public class HierarchyView extends View implements GraphEventListener, FlowNodeSelectionEventHandler {
	private RflowTree tree;
	/**
	 * Holds the single REFRESH action, which is installed on the tree and also reused in the
	 * context menu.
	 */
	private HierarchyActions hierarchyActions = new HierarchyActions();
	private FlowModel model;
	/**
	 * Called on each left click to get the node shown by the hosting view, which getViewOpenType
	 * uses to decide how to open the clicked node.
	 */
	private Supplier<FlowNode> parentNodeSupplier;

	/**
	 * The supplier gives the node the hosting view shows; nodes opened from the tree are opened
	 * from it.
	 */
	public HierarchyView(FlowModel model, Supplier<FlowNode> parentNodeSupplier) {
		setTitle(Messages.getString("Explorer.hierarchy"));
		this.model = model;
		this.parentNodeSupplier = parentNodeSupplier;

		// Placeholder root shown until update() installs the real model; if model is null it
		// stays, and the renderer then keeps the default text.
		this.tree = new RflowTree(new HierarchyNode(new ViewLayout()));
		tree.setEditable(false);
		tree.setCellRenderer(new TreeRenderer());
		MouseHandler mouseHandler = new MouseHandler();
		tree.addMouseListener(mouseHandler);
		tree.addMouseMotionListener(mouseHandler);
		// Lets select() expand every ancestor of the path it selects, so the chosen row becomes
		// visible.
		tree.setExpandsSelectedPaths(true);
		// Action
		hierarchyActions.installActions(tree, false, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		setLayout(new BorderLayout());
		add(new RflowScrollPane(tree), BorderLayout.CENTER);

		update();
		tree.expandAll();
	}

	/**
	 * Builds a root-to-node path by walking parents upward and pushing each onto the front,
	 * skipping flow root nodes because the tree root stands in for them. For node C with parent B
	 * under root R, the loop gives [B, C], and prepending the tree root gives [root, B, C].
	 */
	public void select(FlowNode node) {
		Deque<HierarchyNode> fifo = new ArrayDeque<>();
		for (; node != null; node = node.getParentNode()) {
			if (!node.isRootNode())
				fifo.addFirst(new HierarchyNode(node, null));
		}
		fifo.addFirst((HierarchyNode) tree.getModel().getRoot());
		TreePath path = new TreePath(fifo.toArray(new HierarchyNode[fifo.size()]));
		tree.setSelectionPath(path);
	}

	public void update() {
		if (model == null)
			return;
		// Replaces the model instead of editing it. JTree.setModel then drops the current
		// expansion and selection state.
		HierarchyNode node = new HierarchyNode(model.getRootNode(), null);
		tree.setModel(new DefaultTreeModel(node));
	}

	@Override
	protected void viewDidBecomeDisplayable() {
		FlowViewer.addGraphEventListener(this);
		EventManager.getInstance().registerEventHandler(FlowNodeSelectionEvent.class, this);
	}

	@Override
	protected void viewDidBecomeUndisplayable() {
		FlowViewer.removeGraphEventListener(this);
		EventManager.getInstance().removeEventHandler(FlowNodeSelectionEvent.class, this);
	}

	///////////////////////////////////////////////
	// Inner Classes

	private class MouseHandler extends MouseAdapter {
		/**
		 * Returns null when the pointer is below the bottom of the last row, because
		 * getClosestPathForLocation would otherwise snap to that row. For example, if the last row
		 * is at y=80 with height 20, a click at y=105 gives null.
		 */
		private TreePath getPath(MouseEvent e) {
			JTree tree = (JTree) e.getSource();
			Point p = e.getPoint();
			// get the bounds of the last row
			int lastRow = tree.getRowCount() - 1;
			Rectangle rect = tree.getRowBounds(lastRow);
			if (rect.getY() + rect.getHeight() < e.getY())
				return null;
			return tree.getClosestPathForLocation((int) p.getX(), (int) p.getY());
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			JTree tree = (JTree) e.getSource();
			TreePath path = getPath(e);
			if (path == null) {
				tree.setCursor(Cursor.getDefaultCursor());
			} else {
				tree.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
		}

		/**
		 * Treats the horizontal band between the parent row's left edge and this row's left edge
		 * as the expand/collapse handle. With the parent at x=10 and the node at x=30, a click at
		 * x=20 counts as the handle. Leaves and top-level rows never have a handle.
		 */
		private boolean isLocationExpandControl(JTree tree, TreePath path, int x) {
			HierarchyNode node = (HierarchyNode) path.getLastPathComponent();
			if (node.isLeaf())
				return false;
			TreePath parentPath = path.getParentPath();
			if (parentPath == null)
				return false;
			int parentLeft = tree.getPathBounds(parentPath).x;
			int left = tree.getPathBounds(path).x;
			return parentLeft <= x && x <= left;
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			JTree tree = (JTree) e.getSource();
			Point p = e.getPoint();

			TreePath path = getPath(e);
			if (path == null) {
				if (UIUtility.isRightMouseButton(e))
					hierarchyActions.showPopup(tree, p.x, p.y);
				return;
			}

			HierarchyNode node = (HierarchyNode) path.getLastPathComponent();
			// A single left click opens a viewer, unless it lands on the expand handle, so
			// toggling a branch does not also open the node.
			if (e.getClickCount() == 1 && UIUtility.isLeftMouseButton(e) && !isLocationExpandControl(tree, path, p.x)) {
				// The menu shortcut modifier is passed to getViewOpenType, which chooses the open
				// type from it together with the clicked and hosting nodes.
				boolean isShortcuctKeyDown = (e.getModifiers() & UIUtility.MENU_KEY_MASK) == UIUtility.MENU_KEY_MASK;
				ViewOpenType viewOpenType = Rflow.mainView().getViewOpenType(node.getFlowNode(), parentNodeSupplier.get(),
						isShortcuctKeyDown);
				Rflow.mainView().openViewer(node.getFlowNode(), viewOpenType);
			} else if (UIUtility.isRightMouseButton(e)) {
				hierarchyActions.showPopup(tree, p.x, p.y);
			}
		}
	}

	private class TreeRenderer extends SubstanceDefaultTreeCellRenderer {
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			HierarchyNode node = (HierarchyNode) value;
			// The root row shows the model's title and the icon of the model's root node; every
			// other row shows its own flow node's title and icon.
			if (node.isRoot()) {
				if (model != null) {
					setText(model.getTitle());
					setIcon(model.getRootNode().getSmallIcon());
				}
			} else {
				setText(node.getFlowNode().getTitle());
				setIcon(node.getFlowNode().getSmallIcon());
			}
			return this;
		}
	}

	//////////////////////////////////////////////////////
	// flow selection

	@Override
	public void flowSelectionChanged(FlowNodeSelectionEvent e) {
		// Only repaints the tree; the tree model itself is left unchanged.
		tree.repaint();
	}

	//////////////////////////////////////////////////////
	// graph listener

	@Override
	public void edgeAdded(GraphEvent e) {
	}

	@Override
	public void edgeRemoved(GraphEvent e) {
	}

	@Override
	public void vertexRemoved(GraphEvent e) {
		// The graph element is cast to FlowNode, so only FlowNode vertices are expected here.
		FlowNode node = (FlowNode) e.getGraphElement();
		// サブフローの追加・削除時はツリーを作り直す
		if (node.getModel().isSubflow())
			update();
	}

	@Override
	public void vertexAdded(GraphEvent e) {
		// Same test as on removal: only subflow vertices cause a full rebuild.
		FlowNode node = (FlowNode) e.getGraphElement();
		if (node.getModel().isSubflow())
			update();
	}

	//////////////////////////////////////////////////////
	// Actions

	private class HierarchyActions extends Actions {
		static final String REFRESH = "REFRESH";

		public HierarchyActions() {
			put(REFRESH, new RefreshAction());
		}

		public void showPopup(Component invoker, int x, int y) {
			JPopupMenu menu = new JPopupMenu();

			// Collapse-all and expand-all are looked up in the tree's own action map by these keys
			// rather than defined here.
			menu.add(HierarchyView.this.tree.getActionMap().get("ACTION_COLLAPSE_ALL"));
			menu.add(HierarchyView.this.tree.getActionMap().get("ACTION_EXPAND_ALL"));

			menu.addSeparator();
			menu.add(get(REFRESH));

			menu.show(invoker, x, y);
		}

		private class RefreshAction extends LoggableAction {
			public RefreshAction() {
				putValue(NAME, Messages.getString("Action.refresh_latest"));
				// F5 with no modifiers triggers the refresh, which rebuilds the tree through
				// update().
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
			}

			@Override
			public void action(ActionEvent e) {
				HierarchyView.this.update();
			}
		}
	}

}
