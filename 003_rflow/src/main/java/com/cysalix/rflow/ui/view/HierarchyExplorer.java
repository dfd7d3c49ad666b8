/*
 * Shows the nesting of subflow nodes in the active viewer's flow model as a tree and opens viewers
 * from it. From construction on, the view listens to graph events from FlowViewer and to node
 * selection events, but it listens to active-viewer changes only while displayable. When the
 * active viewer has another model, the tree model is replaced with a fresh HierarchyNode root and
 * a new NodeRendering. The tree node for the viewer's graph parent is then found depth-first,
 * selected and scrolled into view. Adding or removing a subflow vertex, or running the Refresh
 * action, rebuilds the tree from the current model.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowNodeSelectionEvent;
import com.cysalix.rflow.core.flow.FlowNodeSelectionEventHandler;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.ActiveViewerListener;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.util.LoggableAction;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.common.view.ViewOpenType;
import com.cysalix.rflow.ui.component.RflowScrollPane;
import com.cysalix.rflow.ui.component.RflowTree;
import com.cysalix.rflow.ui.flow.FlowViewer;
import com.cysalix.rflow.ui.flow.rendering.NodeRendering;
import com.cysalix.rflow.ui.util.UIUtility;

import edu.uci.ics.jung.graph.event.GraphEvent;
import edu.uci.ics.jung.graph.event.GraphEventListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.pushingpixels.substance.api.renderers.SubstanceDefaultTreeCellRenderer;

/**
 * ツリーによって paper に交われる node から下位階層の図をさぐる。
 *
 */
public class HierarchyExplorer extends View implements ActiveViewerListener, GraphEventListener, 
FlowNodeSelectionEventHandler {
	private JTree tree;
	private HierarchyActions actionManager = new HierarchyActions();
	/**
	 * Model of the last active viewer; null until the first one arrives, and update does nothing
	 * while it is null.
	 */
	private FlowModel model;
	/**
	 * Supplies small row icons; it is created together with model, so rows have no icon before
	 * that.
	 */
	private NodeRendering nodeRendering;
	
	
	
	public HierarchyExplorer() {
		FlowViewer.addGraphEventListener(this);
		EventManager.getInstance().registerEventHandler(FlowNodeSelectionEvent.class, this);
		
		setLayout(new BorderLayout());
		// Until a model arrives, the root is built from a new ViewLayout rather than from a flow
		// node.
		tree = new RflowTree(new HierarchyNode(new ViewLayout()));
		tree.setEditable(false);
		tree.setCellRenderer(new TreeRenderer());
		tree.addMouseListener(new MouseHandler());
		// Three clicks toggle expansion, so a double click can open a viewer without also
		// expanding or collapsing the row.
		tree.setToggleClickCount(3);
		tree.setActionMap(actionManager);
		// The refresh key stroke works while the tree or a component inside it has focus.
		tree.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, actionManager.createInputMap());
		add(new RflowScrollPane(tree), BorderLayout.CENTER);
	}
	
	
	@Override
	public String getTitle() {
		return Messages.getString("Explorer.hierarchy");
	}

	
	
	@Override
	protected void viewDidBecomeDisplayable() {
		super.viewDidBecomeDisplayable();
		// The listener is removed again in viewDidBecomeUndisplayable, so a hidden view does not
		// follow viewer changes.
		Rflow.mainView().addActiveViewerListener(this);
	}

	@Override
	protected void viewDidBecomeUndisplayable() {
		super.viewDidBecomeUndisplayable();
		Rflow.mainView().removeActiveViewerListener(this);
	}


	public void update() {
		if(model == null) {
			return;
		}
		
		// update model
		HierarchyNode root = new HierarchyNode(model.getRootNode(), null);
		// Replacing the model rebuilds the tree from scratch, so earlier expansion is not kept.
		tree.setModel(new DefaultTreeModel(root));
	}
	
	

	
	
	
	
	/* ----------------------------------------------------------------- *
	 * Mouse listener
	 * ----------------------------------------------------------------- */
	
	private class MouseHandler extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			JTree tree = (JTree) e.getSource();
			Point mouse = e.getPoint();
			// Clicks outside any row give a null path and are ignored.
			TreePath path = tree.getPathForLocation((int) mouse.getX(), (int) mouse.getY());
			if (path == null) {
				return;
			}
			HierarchyNode treeNode = (HierarchyNode) path.getLastPathComponent();

			if (e.getClickCount() == 2 && UIUtility.isLeftMouseButton(e)) {
				// The menu-key modifier is passed to getViewOpenType together with the node and
				// its parent node.
				boolean shift = (e.getModifiers() & UIUtility.MENU_KEY_MASK) == UIUtility.MENU_KEY_MASK;
				ViewOpenType viewOpenType = Rflow.mainView().getViewOpenType(treeNode.getFlowNode(), 
						treeNode.getFlowNode().getParentNode(), shift);
				Rflow.mainView().openViewer(treeNode.getFlowNode(), viewOpenType);
			} else if (UIUtility.isRightMouseButton(e)) {
				actionManager.showPopup(tree, treeNode, mouse.x, mouse.y);
			}
		}
	}
	
	
	
	/* ----------------------- *
	 * tree model
	 * ----------------------- */
	
	@SuppressWarnings("serial")
	private class TreeRenderer extends SubstanceDefaultTreeCellRenderer {
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		  
			// The superclass call sets colours and the selection look; text and icon are then
			// replaced for this row.
			super.getTreeCellRendererComponent(tree, value, sel, 
					expanded, leaf, row, hasFocus);
			HierarchyNode treeNode = (HierarchyNode) value;
			if(treeNode.isRoot()) {
				setText(Messages.getString("Explorer.hierarchy.root"));
			} else {
				setText(treeNode.getFlowNode().getTitle());
				if(nodeRendering != null) {
					setIcon(nodeRendering.getSmallIcon(treeNode.getFlowNode()));
				}
			}
			
			return this;
		}
	}


	/* ----------------------- *
	 * selection
	 * ----------------------- */
	@Override
	public void	flowSelectionChanged(FlowNodeSelectionEvent evt) {
		// Only redraws the rows; the tree model is not rebuilt.
		tree.repaint();
	}
	
	@Override
	public void activeViewerChanged(FlowViewer flowViewer) {
		// A null viewer leaves the tree and its selection as they were.
		if(flowViewer == null) {
			return;
		} else if(model != flowViewer.getFlowModel()) {
			model = flowViewer.getFlowModel();
			// Each new model gets its own NodeRendering, built from that model's state.
			this.nodeRendering = new NodeRendering(model.getState());
			update();
		}
		
		// select and reveal the node shown by the active viewer
		FlowNode node = flowViewer.getGraph().getParentNode();
		HierarchyNode rootNode = (HierarchyNode) tree.getModel().getRoot();
		List<HierarchyNode> list = new ArrayList<HierarchyNode>();
		// Tree nodes are created on demand, so the match is found by flow node and its path comes
		// from the parent chain; HierarchyNode equality on the flow node lets the tree match that
		// path to the rows it shows.
		search(rootNode, node, list);
		if(list.size() > 0) {
			TreePath path = list.get(0).getPath();
			tree.setSelectionPath(path);
			tree.scrollPathToVisible(path);
		}
	}
	
	/**
	 * Pre-order depth-first walk; once list holds a match every later call returns at once, so
	 * only the first match is kept.
	 */
	private void search(HierarchyNode treeNode, FlowNode node, List<HierarchyNode> list) {
		if(list.size() > 0) {
			return;
		}
		
		if(treeNode.getFlowNode() == node) {
			list.add(treeNode);
		}
		
		for(int i=0; i<treeNode.getChildCount(); ++i) {
			search((HierarchyNode) treeNode.getChildAt(i), node, list);
		}
	}
	
	/* ----------------------- *
	 * node add/remove
	 * ----------------------- */
	@Override
	public void vertexRemoved(GraphEvent evt) {
		final FlowNode v = (FlowNode) evt.getGraphElement();
		// Only vertices with a subflow model change the hierarchy; other vertices and all edge
		// events leave the tree as it is.
		if(v.getModel().isSubflow()) {
			update();
		}
	}

	@Override
	public void vertexAdded(GraphEvent evt) {
		final FlowNode v = (FlowNode) evt.getGraphElement();
		if(v.getModel().isSubflow()) {
			update();
		}
	}

	@Override
	public void edgeAdded(GraphEvent evt) {
	}

	@Override
	public void edgeRemoved(GraphEvent evt) {
	}




	/* ----------------------------------------------------------------- *
	 * Hierarchy Action Manager
	 * ----------------------------------------------------------------- */
	
	private class HierarchyActions extends Actions {
		static final String REFRESH = "REFRESH";

		public HierarchyActions() {
			put(REFRESH, new RefreshAction());
		}

		public void showPopup(Component c, HierarchyNode treeNode, int x, int y) {
			JPopupMenu popup = new JPopupMenu();
			
			// add action key
			popup.add(get(REFRESH));
		
			// show pop up
			popup.show(c, x, y);
		}
		
		
		private class RefreshAction extends LoggableAction {
			public RefreshAction() {
				putValue(NAME, Messages.getString("Action.refresh_latest"));
				// F5 with no modifier, bound through the input map set in the constructor.
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
			}

			@Override
			public void action(ActionEvent e) {
				update();
			}
		}
	}
}
