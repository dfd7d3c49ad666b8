package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.FileEditEventHandler;
import com.cysalix.rflow.core.base.FileResource;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.flow.FlowEdge;
import com.cysalix.rflow.core.flow.FlowGraph;
import com.cysalix.rflow.core.flow.FlowLayout;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowSegment;
import com.cysalix.rflow.core.flow.FlowStateEventHandler;
import com.cysalix.rflow.core.flow.FlowUtil;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.node.NodeBreakpointChangeListener;
import com.cysalix.rflow.node.NodeCommentListener;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.node.NodeModelController;
import com.cysalix.rflow.node.NodeModelManager;
import com.cysalix.rflow.node.NodePropertyChangeListener;
import com.cysalix.rflow.node.base.FreeNodeModel;
import com.cysalix.rflow.node.base.SubflowNodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.base.MenuActionProvider;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.component.NamedCompoundEdit;
import com.cysalix.rflow.ui.common.event.SimpleEventHandler;
import com.cysalix.rflow.ui.common.view.ViewOpenType;
import com.cysalix.rflow.ui.util.UIUtility;
import com.google.common.collect.Sets;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.UndoableEditListener;

/**
 * ノードフロー編集・閲覧を行うコンポーネント
 */
public class FlowViewer extends VisualizationViewer implements NodeModelChangeListener,
		NodeBreakpointChangeListener, NodePropertyChangeListener, NodeCommentListener, MenuActionProvider,
		UndoableEditListener, FileEditEventHandler,
		FlowStateEventHandler, SimpleEventHandler {

	UndoableEditFactory undoableEditFactory;
	private FlowUndoableEditSupport undoableEditSupport = new FlowUndoableEditSupport(this);
	private EdgeConnectionHandler edgeConnectionHandler = new EdgeConnectionHandler();

	private FlowModel flowModel;
	private ViewLayout model;
	private boolean isChildView;
	private ViewerActions viewerActions;

	/**
	 * Popup actions for a single node. State is the node right-clicked plus its viewer; showPopup
	 * and setState overwrite it, so actions run against whatever node was set last.
	 */
	private static class OnNodeActions extends Actions {
		private FlowViewer viewer;
		private FlowNode node;
		/**
		 * If the clicked node is part of the picked set, actions apply to the whole selection;
		 * otherwise only to the clicked node, even when other nodes are picked.
		 */
		private FlowNode[] getSelectedNodes() {
			if (viewer.getPickedState().isPicked(node)) {
				return viewer.getPickedState().getPickedVertices().toArray(new FlowNode[0]);
			} else {
				return new FlowNode[] {node};
			}
		}

		public void setState(FlowViewer viewer, FlowNode node) {
			this.viewer = viewer;
			this.node = node;
		}

		private static void addIfEnabled(JPopupMenu menu, Action action) {
			if (action.isEnabled()) {
				menu.add(action);
			}
		}
		private static void addIfEnabled(JMenu menu, Action action) {
			if (action.isEnabled()) {
				menu.add(action);
			}
		}

		/**
		 * Recomputes every action's enabled state and label from the current selection, then
		 * builds the menu. Actions that end up disabled are left out of the menu rather than
		 * greyed.
		 */
		public void showPopup(final Component ancestor, FlowViewer viewer, FlowNode node, final int x, final int y) {
			this.viewer = viewer;
			this.node = node;
			NodeModelController controller = NodeModelManager.getModelController(node.getModel().getClass());

			final FlowNode[] selectedNodes = getSelectedNodes();
			// The "all" flags start true and the "any" flags start false, so each loop step can
			// narrow or widen them. A node counts as cache-valid only if it has cache data and
			// that data reports valid.
			boolean allCacheMode = true;
			boolean allCacheValid = true;
			boolean anyCacheMode = false;
			boolean anyCacheValid = false;
			for (final FlowNode n: selectedNodes) {
				final boolean hasCache = n.isCacheData();
				final boolean cacheValid = hasCache && n.getCacheData().isValid();
				allCacheMode &= hasCache;
				allCacheValid &= cacheValid;
				anyCacheMode |= hasCache;
				anyCacheValid |= cacheValid;
			}
			boolean isSingleSelection = selectedNodes.length == 1;
			boolean executable = node.isExecutable();
			boolean modelExecutable = node.getModel().isExecutable();
			boolean notBusy = !Rflow.getInstance().isBusy();
			// Unlike selectedNodes, this always uses the picked vertices, so "merge to R script"
			// depends on the picked set even when the clicked node is not in it.
			final FlowSegment segment = FlowUtil.getFlowSegment(viewer.getPickedState().getPickedVertices());
			final boolean anyExecutable = modelExecutable && FlowUtil.isExecutable(segment);
			boolean hasComment = node.getComment().exists();
			boolean allBreakpointed = true;
			boolean noBreakpoint = true;
			boolean anyDisabled = false;
			boolean anyCanDisabled = false;
			// Breakpoint flags only count nodes whose model allows breakpoints. With no such node,
			// both flags stay true, so neither set nor unset breakpoint is enabled.
			for (final FlowNode n: viewer.getPickedState().getPickedVertices()) {
				if (n.getModel().canSetBreakpoint()) {
					if (n.isFirstBreakpoint()) {
						noBreakpoint = false;
					} else {
						allBreakpointed = false;
					}
				}
				// A disabled node is not counted toward anyCanDisabled, so DISABLE appears only if
				// some picked node is enabled and can be disabled.
				if (n.getModel().isDisabled()) {
					anyDisabled = true;
				} else if (n.getModel().canBeDisabled()) {
					anyCanDisabled = true;
				}
			}

			get("MERGE_TO_R_SCRIPT").putValue(Action.NAME, isSingleSelection ? Messages.getStringWithDots("Action.convert_to_r_script") : Messages.getStringWithDots("Action.merge_to_r_script"));
			get("REMOVE_EDGE").setEnabled(isSingleSelection);
			get("PROPERTY").setEnabled(isSingleSelection && node.getModel().isProperty());
			get("MARK_CACHE").setEnabled(!allCacheMode && executable);
			get("CACHE").setEnabled(isSingleSelection && executable && !allCacheMode && notBusy);
			get("CLEAR_CACHE").setEnabled(anyCacheValid);
			get("REMOVE_CACHE").setEnabled(anyCacheMode);
			get("UNFOLD_BOX").setEnabled(isSingleSelection && node.getModel().isOpenSubflow());
			get("OPEN_IN_NEW_TAB").setEnabled(isSingleSelection && controller.canOpen());
			get("MERGE_TO_R_SCRIPT").setEnabled(anyExecutable && !(isSingleSelection && (node.getModel() instanceof FreeNodeModel)));
			get("CREATE_COMMENT").setEnabled(modelExecutable && !hasComment);
			get("REMOVE_COMMENT").setEnabled(modelExecutable && hasComment);
			get("CREATE_BOX").setEnabled(modelExecutable);
			get("SET_BREAKPOINT").setEnabled(!allBreakpointed);
			get("UNSET_BREAKPOINT").setEnabled(!noBreakpoint);
			get("EDGE_MODE").setEnabled(isSingleSelection);

			// In a child view the graph's parent is one level deeper than the flow shown, so step
			// up once more to get the flow that actually owns the tab.
			FlowNode currentFlow = viewer.getGraph().getParentNode();
			if (viewer.isChildView) {
				currentFlow = currentFlow.getParentNode();
			}

			ViewOpenType openType = Rflow.mainView().getViewOpenType(node, currentFlow, true);
			get("OPEN_IN_NEW_TAB").putValue(Action.NAME, openType == ViewOpenType.OPEN ? Messages.getString("Action.open_this_tab") : Messages.getString("Action.open_new_tab"));
			get("OPEN_IN_NEW_TAB").setEnabled(!Rflow.mainView().keepRootFlow() || !currentFlow.isRootNode());

			final JPopupMenu menu = new JPopupMenu();
			addIfEnabled(menu, viewer.viewerActions.get("RUN_CLEAR"));
			addIfEnabled(menu, viewer.viewerActions.get("RUN"));
			addIfEnabled(menu, viewer.viewerActions.get("RUN_SELECTED"));
			addIfEnabled(menu, get("EDGE_MODE"));
			addIfEnabled(menu, viewer.viewerActions.get("ADD_TO_TASK"));
			menu.addSeparator();

			addIfEnabled(menu, viewer.viewerActions.get("EDIT_NODE"));
			addIfEnabled(menu, get("OPEN_IN_NEW_TAB"));
			menu.addSeparator();

			JMenu cacheMenu = new JMenu(Messages.getString("Menu.cache"));
			cacheMenu.setIcon(FileResource.getIcon("img/node/flag.png"));
			addIfEnabled(cacheMenu, get("MARK_CACHE"));
			addIfEnabled(cacheMenu, get("CACHE"));
			addIfEnabled(cacheMenu, get("CLEAR_CACHE"));
			addIfEnabled(cacheMenu, get("REMOVE_CACHE"));
			// An empty cache submenu, or a node inside a closed subflow, hides the whole cache
			// submenu.
			if ((cacheMenu.getMenuComponentCount() == 0) || node.isInClosedSubflow()) {
				cacheMenu.setEnabled(false);
			}
			if (cacheMenu.isEnabled()) {
				menu.add(cacheMenu);
			}

			addIfEnabled(menu, get("CREATE_COMMENT"));
			addIfEnabled(menu, get("REMOVE_COMMENT"));
			addIfEnabled(menu, get("SET_BREAKPOINT"));
			addIfEnabled(menu, get("UNSET_BREAKPOINT"));
			if (anyCanDisabled) {
				// DISABLE is added without its enabled check, unlike ENABLE below.
				menu.add(new JMenuItem(viewer.viewerActions.get("DISABLE")));
			}
			if (anyDisabled) {
				addIfEnabled(menu, viewer.viewerActions.get("ENABLE"));
			}
			menu.addSeparator();

			addIfEnabled(menu, get("CREATE_BOX"));
			addIfEnabled(menu, get("UNFOLD_BOX"));
			addIfEnabled(menu, get("MERGE_TO_R_SCRIPT"));
			if (Rflow.isDevel()) {
				addIfEnabled(menu, get("CREATE_LIST"));
			}
			menu.addSeparator();

			addIfEnabled(menu, viewer.viewerActions.get("EXPORT_SCRIPT"));
			menu.addSeparator();

			addIfEnabled(menu, viewer.viewerActions.get("CUT"));
			addIfEnabled(menu, viewer.viewerActions.get("COPY"));
			addIfEnabled(menu, viewer.viewerActions.get("REMOVE_NODE"));
			menu.addSeparator();

			addIfEnabled(menu, get("PROPERTY"));

			// Separators were added unconditionally between groups, so empty groups can leave
			// stray separators; this cleanup runs before the menu is shown.
			UIUtility.clearPopupSeparator(menu);
			menu.show(ancestor, x, y);
		}

		private class RemoveEdgeAction extends LoggableAction {
			RemoveEdgeAction() {
				putValue(NAME, Messages.getString("Action.remove_edge"));
			}
			public void action(ActionEvent e) {
				// Only the node's incoming edge is removed. Nothing happens when the node has
				// none.
				var edge = node.getInEdge();
				if (edge != null) {
					viewer.getGraph().removeEdge(edge);
					viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createDeleteEdit(null, new FlowEdge[] {edge}));
				}
			}
		}

		private class CreateEdge extends LoggableAction {
			public void action(ActionEvent e) {
				viewer.connectNode(node);
			}
		}

		private class EdgeMode extends LoggableAction {
			public EdgeMode() {
				putValue(NAME, Messages.getString("Action.draw_edge"));
				putValue(SMALL_ICON, Icons.getIcon("16/pencil.png"));
			}
			public void action(ActionEvent e) {
				viewer.edgeConnectionHandler.startEdgeConnection(node);
			}
		}

		private class MarkCache extends LoggableAction {
			MarkCache() {
				putValue(NAME, Messages.getString("Action.cache_mark"));
			}
			public void action(ActionEvent e) {
				viewer.cache(getSelectedNodes(), false);
			}
		}
		private class CreateCache extends LoggableAction {
			CreateCache() {
				putValue(NAME, Messages.getString("Action.cache_mark_and_run"));
			}
			public void action(ActionEvent e) {
				viewer.cache(getSelectedNodes(), true);
			}
		}
		private class ClearCache extends LoggableAction {
			ClearCache() {
				putValue(NAME, Messages.getString("Action.cache_clear"));
			}
			public void action(ActionEvent e) {
				boolean backup = Rflow.settings().getValue(Settings.USE_CACHE_BACKUP).booleanValue();
				viewer.removeCache(getSelectedNodes(), false, backup, (String)getValue(NAME));
			}
		}
		private class RemoveCache extends LoggableAction {
			RemoveCache() {
				putValue(NAME, Messages.getString("Action.cache_unmark"));
			}
			public void action(ActionEvent e) {
				boolean backup = Rflow.settings().getValue(Settings.USE_CACHE_BACKUP).booleanValue();
				viewer.removeCache(getSelectedNodes(), true, backup, (String)getValue(NAME));
			}
		}
		private class OpenInNewTab extends LoggableAction {
			OpenInNewTab() {
				putValue(NAME, Messages.getString("Action.open_new_tab"));
			}
			public void action(ActionEvent e) {
				viewer.openNode(node, false, true);
			}
		}

		private class MergeToRScript extends LoggableAction {
			MergeToRScript() {
				putValue(NAME, Messages.getStringWithDots("Action.merge_to_r_script"));
			}
			public void action(ActionEvent e) {
				final FlowSegment segment = FlowUtil.getFlowSegment(viewer.getPickedState().getPickedVertices());
				final FlowModel flow = viewer.getFlowModel();
				if ((segment != null) && (flow != null)) {
					String name = (String) getValue(NAME);
					// Labels from getStringWithDots end in "..."; that suffix is cut off to use
					// the label as the dialog title.
					if (name.endsWith("...")) {
						name = name.substring(0, name.length() - "...".length());
					}
					RScriptizeView.show(Rflow.mainFrame(), name, viewer, flow, segment);
				}
			}
		}

		private class CreateBox extends LoggableAction {
			CreateBox() {
				putValue(NAME, Messages.getString("Action.box_selected"));
				putValue(SMALL_ICON, FileResource.getIcon("img/node/box.png", 16));
			}
			private void showError(String message) {
				JOptionPane.showMessageDialog(viewer, Messages.getString("Error.create_box") + " : " + message, "", JOptionPane.INFORMATION_MESSAGE);
			}
			/**
			 * Moves the selected modifiable nodes into a new subflow node and reconnects it in
			 * their place. All graph changes are grouped into one undoable compound edit.
			 */
			public void action(ActionEvent e) {
				// Unmodifiable nodes are dropped silently; if none remain, nothing happens.
				final Set<FlowNode> boxNodes = Sets.newHashSet(Arrays.stream(getSelectedNodes()).filter((n) -> n.getModel().isModifiable()).toArray(FlowNode[]::new));
				if (boxNodes.isEmpty()) {
					return;
				}
				List<Set<FlowNode>> clusters = FlowUtil.extractCluster(boxNodes);
				Set<FlowNode> startNodes = new HashSet<>();
				Set<FlowNode> inNodes = new HashSet<>();
				Set<FlowNode> ends = new HashSet<>();
				Set<FlowNode> leaves = new HashSet<>();

				// Each connected cluster gives a root (only if connectable) and its ends. Ends
				// with no outgoing edges are kept apart as leaves, so an end that continues
				// outside the box wins over a leaf.
				for (Set<FlowNode> cluster: clusters) {
					FlowNode start = FlowUtil.getRootOfCluster(cluster);
					if (start.getModel().isConnectable()) {
						startNodes.add(start);
						inNodes.add(FlowUtil.getInOfCluster(cluster));
					}
					for (FlowNode e2: FlowUtil.getEndsOfCluster(cluster)) {
						if (e2.getModel().isConnectable()) {
							if (e2.outDegree() == 0) {
								leaves.add(e2);
							} else {
								ends.add(e2);
							}
						}
					}
				}

				// A box may have at most one incoming node and one continuing end.
				if (inNodes.size() > 1) {
					showError(Messages.getString("Error.multistart"));
					return;
				} else if (ends.size() > 1) {
					showError(Messages.getString("Error.multiend"));
					return;
				}
				// If no cluster root was connectable, inNodes is empty and next() throws
				// NoSuchElementException here.
				FlowNode previousNode = inNodes.iterator().next();

				FlowNode endNode;
				// With no connectable end or leaf, no box is created, and nothing has been changed
				// yet.
				if (!ends.isEmpty()) {
					endNode = ends.iterator().next();
				} else if (!leaves.isEmpty()) {
					endNode = leaves.iterator().next();
				} else {
					return;
				}

				// Successors are read before the nodes are removed, because removing the vertices
				// also drops their edges.
				Set<FlowNode> nextNodes = endNode.getNexts();

				// This order must hold: beginUpdate, then adjusting on, then the adjusting edit.
				// The finally block undoes it in reverse, so the compound edit is always closed
				// even if something throws.
				viewer.undoableEditSupport.beginUpdate(new NamedCompoundEdit((String) getValue(NAME)));
				viewer.getGraph().setAdjusting(true);
				viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createGraphAdjustingEdit(true, viewer.getGraph()));
				try {
					Set<FlowEdge> removedEdges = new HashSet<>();
					// Incident edges are collected before each vertex is removed. Internal edges
					// are later reused in the subflow, and external ones are recorded for undo.
					for (FlowNode n: boxNodes) {
						removedEdges.addAll(n.getIncidentEdges());
						viewer.getGraph().removeVertex(n);
					}
					viewer.getPickedState().pick(boxNodes, false);
					viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createDeleteEdit(boxNodes.toArray(new FlowNode[0]), removedEdges.toArray(new FlowEdge[0])));

					FlowGraph subFlowGraph = new FlowGraph();
					FlowLayout subFlowLayout = new FlowLayout(subFlowGraph);
					FlowLayout fl = viewer.getGraphLayout();
					Rectangle rect = fl.getVertexRect(boxNodes);
					Point offset = new Point(100, 50);
					int grid = fl.getGridDistance();
					// snap the subflow origin to the layout grid
					Point base = new Point(rect.x - rect.x % grid, rect.y - rect.y % grid);
					for (FlowNode n: boxNodes) {
						subFlowGraph.addVertex(n);
						Point2D pos = fl.getLocation(n);
						subFlowLayout.addVertex(n, pos.getX() - base.getX(), pos.getY() - base.getY());
					}
					for (FlowEdge edge: removedEdges) {
						// Only edges with both ends inside the box go into the subflow graph.
						// Edges crossing the boundary are replaced by edges to the box node below.
						if (boxNodes.contains(edge.getSource()) && boxNodes.contains(edge.getDest())) {
							subFlowGraph.addEdge(edge);
						}
					}
					// The subflow view size is the node bounds grown by 100 on each side
					// horizontally and 50 on each side vertically.
					rect.grow(offset.x, offset.y);
					SubflowNodeModel model = new SubflowNodeModel(new ViewLayout(subFlowLayout, rect.getSize(), offset), startNodes.toArray(new FlowNode[0]), endNode);
					FlowNode boxNode = new FlowNode(model);
					viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createBoxCreationEdit(subFlowGraph));

					viewer.getGraphLayout().initLocation(boxNode);
					viewer.getGraph().addVertex(boxNode);

					Set<FlowEdge> addedEdges = new HashSet<>();
					if (previousNode != null) {
						addedEdges.add(viewer.getGraph().addEdge(new FlowEdge(previousNode, boxNode)));
					}
					// A successor is only reconnected if it is still in the graph, meaning it was
					// not itself moved into the box.
					for (FlowNode n: nextNodes) {
						if (viewer.getGraph().getVertices().contains(n)) {
							addedEdges.add(viewer.getGraph().addEdge(new FlowEdge(boxNode, n)));
						}
					}
					viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createAddSublayoutEdit(new FlowNode[] {boxNode}, addedEdges.toArray(new FlowEdge[0])));

					// The box is placed at the centroid of the original nodes, computed from the
					// layout after they were removed from the graph.
					Point2D pos = viewer.getGraphLayout().getCentroid(boxNodes);
					viewer.getGraphLayout().forceMove(boxNode, pos.getX(), pos.getY());
					viewer.getPickedState().setPicked(boxNode);
					viewer.requestFocusInWindow();
				} finally {
					viewer.getGraph().setAdjusting(false);
					viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createGraphAdjustingEdit(false, viewer.getGraph()));
					viewer.undoableEditSupport.endUpdate();
				}
			}
		}
	}

}
