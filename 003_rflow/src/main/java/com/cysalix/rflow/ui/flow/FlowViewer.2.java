package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.RScript;
import com.cysalix.rflow.core.base.FileEdit;
import com.cysalix.rflow.core.base.FileEditEventHandler;
import com.cysalix.rflow.core.base.FileEditSupplier;
import com.cysalix.rflow.core.flow.FlowEdge;
import com.cysalix.rflow.core.flow.FlowGraph;
import com.cysalix.rflow.core.flow.FlowLayout;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowSegment;
import com.cysalix.rflow.core.flow.FlowStateEventHandler;
import com.cysalix.rflow.core.flow.FlowUtil;
import com.cysalix.rflow.core.flow.NodeSelectionInfo;
import com.cysalix.rflow.core.flow.RScriptExporter;
import com.cysalix.rflow.core.flow.SubflowState;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.core.flow.task.NodeTaskEntry;
import com.cysalix.rflow.node.NodeBreakpointChangeListener;
import com.cysalix.rflow.node.NodeCommentListener;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.node.NodePropertyChangeListener;
import com.cysalix.rflow.node.NodePropertyView;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.node.base.FreeNodeModel;
import com.cysalix.rflow.node.base.TunnelNodeModel;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.node.ui.UINodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.FileEditUIUtilty;
import com.cysalix.rflow.ui.base.MenuActionProvider;
import com.cysalix.rflow.ui.common.component.NamedCompoundEdit;
import com.cysalix.rflow.ui.common.event.SimpleEventHandler;
import com.cysalix.rflow.ui.common.view.Page;
import com.cysalix.rflow.ui.common.view.PagesViewFactory;
import com.cysalix.rflow.ui.util.UIUtility;
import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JOptionPane;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CompoundEdit;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Graph viewer for one flow: edits that change the graph (delete, paste, connect, add) are
 * reported to the undo support as undoable edits, and menu actions operate on the current picked
 * state.
 */
@SuppressWarnings("serial")
public class FlowViewer extends VisualizationViewer implements NodeModelChangeListener,
		NodeBreakpointChangeListener, NodePropertyChangeListener, NodeCommentListener,
		MenuActionProvider, UndoableEditListener, FileEditEventHandler,
		FlowStateEventHandler, SimpleEventHandler {

	private static final Logger LOGGER = Logger.getLogger(FlowViewer.class
			.getName());

	UndoableEditFactory undoableEditFactory;

	private Point lastClickedPoint = null;

	private FlowUndoableEditSupport undoableEditSupport = new FlowUndoableEditSupport(
			this);

	private ViewLayout model;

	private ViewerActions viewerActions;

	public void editProperty(FlowNode node) {
		NodePropertyView propertyView = new NodePropertyView(node);

		Page p = new Page(propertyView);
		PagesViewFactory.createCloseOnlyView(p)
				.showDialog(Rflow.mainFrame(), propertyView.getTitle(), false,
						new Dimension(500, 400));
	}

	public void undo() {
		if (model.getUndoManager() != null) {
			if (model.getUndoManager().canUndo()) {
				model.getUndoManager().undo();
			}
			viewerActions.updateUndoState();
		}
	}

	public void redo() {
		if (model.getUndoManager() != null) {
			if (model.getUndoManager().canRedo()) {
				model.getUndoManager().redo();
			}
			viewerActions.updateUndoState();
		}
	}

	public void delete() {
		Set<FlowNode> nodes = new HashSet<FlowNode>(getPickedState().getPickedVertices());
		if (!nodes.isEmpty()) {
			if (Rflow.mainView().getTaskExplorer().isNode(nodes)) {
				if (JOptionPane.showConfirmDialog(this, Messages.getString("Message.confirm_task_remove") + "\n" + Messages.getString("Message.confirm_delete"), Messages.getString("Message.confirm"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
					return;
				}
			}
			if (Rflow.mainView().isTab(nodes)) {
				if (JOptionPane.showConfirmDialog(this, Messages.getString("Message.opening_node_on_delete") + "\n" + Messages.getString("Message.confirm_delete"), Messages.getString("Message.confirm"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
					return;
				}
			}

			// For each selected node and all its descendants, a file edit with a protect count of
			// exactly 1 gets a save prompt; cancelling any prompt aborts the whole delete.
			for (FlowNode node : nodes) {
				Set<FlowNode> descendants = FlowUtil.getAllDescendants(node);
				descendants.add(node);
				for (FlowNode n : descendants) {
					FileEditSupplier supplier = n.getFileEditSupplier();
					FileEdit fileEdit = supplier == null ? null : supplier.getFileEdit();
					if (fileEdit != null && fileEdit.getProtectCount() == 1) {
						if (!FileEditUIUtilty.confirmAndSave(fileEdit)) {
							return;
						}
					}
				}
			}

			deleteNode(nodes.toArray(new FlowNode[] {}));
		} else {
			final Set<FlowEdge> edges = getPickedState().getPickedEdges();
			if (edges.isEmpty()) {
				return;
			}
			deleteEdge(edges.toArray(new FlowEdge[edges.size()]));
		}
	}

	public void deleteNode(final FlowNode[] nodes) {

		// Nodes whose model is not modifiable are skipped silently; if none remain, nothing is
		// deleted and no undo entry is opened.
		FlowNode[] deletableNodes = Arrays.stream(nodes).filter((n) -> n.getModel().isModifiable()).toArray(FlowNode[]::new);

		if (deletableNodes.length == 0) return;

		undoableEditSupport.beginUpdate(new NamedCompoundEdit(Messages.getString("Action.remove_node")));
		try {
		// Selection info has to be gathered before the vertices are removed, because it records
		// each node's predecessor and successor in the graph as it still is.
		NodeSelectionInfo[] infos = FlowUtil.getNodeSelectionInfos(deletableNodes, false);
		Set<FlowEdge> edges = new HashSet<FlowEdge>();

			for (FlowNode node : deletableNodes) {
				// Incident edges are collected before removeVertex so the delete edit can restore
				// them on undo.
				for (FlowEdge edge : (Set<FlowEdge>) (Set) node.getIncidentEdges()) {
					edges.add(edge);
			}

				getGraph().removeVertex(node);
		}

			getPickedState().pick(deletableNodes, false);

		fireUndoableEditUpdate(undoableEditFactory.createDeleteEdit(deletableNodes,
				edges.toArray(new FlowEdge[0])));

		// connect predecessors and successors
		for (NodeSelectionInfo info : infos) {
			FlowNode in = info.getIn();
			FlowNode out = info.getOut();
			if (in == null || out == null) {
				continue;
			}
			FlowEdge e = new FlowEdge(in, out);
			if (FlowUtil.isEdgeAddable(e)) {
				getGraph().addEdge(e);
				fireUndoableEditUpdate(undoableEditFactory
						.createAddEdgeEdit(new FlowEdge[] { e }));
			}
		}
		} finally {
			// endUpdate runs in finally so an exception cannot leave the compound edit open.
			undoableEditSupport.endUpdate();
		}

	}

	private void deleteEdge(FlowEdge[] edges) {
		getPickedState().clear();
		for (FlowEdge edge : edges) {
			getGraph().removeEdge(edge);
		}
		repaint();

		fireUndoableEditUpdate(undoableEditFactory.createDeleteEdit(null,
				edges));
	}

	public void cut() {
		copy_internal(true);
	}

	public void copy() {
		copy_internal(false);
	}

	private void copy_internal(boolean deletenodes) {
		lastClickedPoint = null;
		// Mode 1 copies the picked nodes, so later edits in the graph do not change what is on the
		// clipboard.
		ViewLayout clip = getSubLayout(getPickedState().getPickedVertices(),
				new Point(0, 0), 1);

		if (clip != null) {
			String script = null;
			FlowSegment segment = FlowUtil
					.getFlowSegment(getPickedState().getPickedVertices());
			// An R script is attached only when the selection forms an executable segment;
			// otherwise the transferable carries null as the script.
			if (FlowUtil.isExecutable(segment)) {
				script = RScriptExporter.buildScript(getFlowModel()
						.getExecutor(), new NodeTaskEntry(segment.getEnd(),
						segment.getStart()));
			}

			Toolkit.getDefaultToolkit().getSystemClipboard()
					.setContents(new LayoutTransferable(clip, script), null);

			if (deletenodes) {
				delete();
			}
		}

	}

	private void paste(Point p) {
		if (p == null) {
			// With no explicit point, the paste falls back to the last clicked point, then to (50,
			// 50).
			if (lastClickedPoint != null) {
				p = lastClickedPoint;
			} else {
				p = new Point(50, 50);
			}
		}
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// Without layout data on the clipboard, plain text is pasted as a single free script node
		// instead.
		if (!clipboard.isDataFlavorAvailable(LayoutDataFlavor.getInstance())) {
			pasteScript(p);
			return;
		}
		ViewLayout model;
		try {
			model =
					(ViewLayout) clipboard.getData(LayoutDataFlavor
							.getInstance());
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,
					"Failed to get flow nodes data from clipboard", e);
			return;
		}
		// The clipboard node nearest to the layout origin anchors the paste: it is placed at the
		// snapped target, and the other nodes keep their offsets from it.
		double minD = Double.MAX_VALUE;
		Point2D firstNodePoint = new Point2D.Double(0, 0);
		Set<Vertex> vertices = model.getGraph().getVertices();
		for (Vertex v : vertices) {
			Point2D location = model.getLocation(v);
			double distFromSelected = location.distanceSq(0, 0);
			if (minD > distFromSelected) {
				firstNodePoint = location;
				minD = distFromSelected;
			}
		}

		Point target = new Point();
		target.setLocation(inverseTransform(p));
		target = getGraphLayout().getPointOnGrid(target.getX(), target.getY());
		target.translate((int) (firstNodePoint.getX() + 0.5),
				(int) (firstNodePoint.getY() + 0.5));
		int spacing = 50;
		// The downward step is the smallest multiple of the grid distance that is at least 50, so
		// pasted nodes stay on the grid. With a grid of 20, r is 10 and the step is 50 - 10 + 20 =
		// 60; with a grid of 25, the step is 50.
		int r = spacing % getGraphLayout().getGridDistance();

		int step = r == 0 ? spacing : spacing - r
				+ getGraphLayout().getGridDistance();

		// move down until no existing node occupies the target position
		for (;;) {
			boolean duplicate = false;

			for (Object o : getGraph().getVertices()) {
				Vertex v = (Vertex) o;
				Point2D pos = getGraphLayout().getLocation(v);

				// Positions are compared as truncated integers, so a node counts as occupying the
				// target only at the exact same whole-pixel spot, not merely by overlapping it.
				if ((int) pos.getX() == (int) target.getX()
						&& (int) pos.getY() == (int) target.getY()) {
					duplicate = true;
					break;
				}
			}

			if (!duplicate) {
				break;
			}

			target.setLocation(target.getX(), target.getY() + step);
		}

		// This undoes the anchor offset, so the point given to addSubLayout is the layout origin
		// and not the anchor node's position.
		target.translate(-(int) (firstNodePoint.getX() + 0.5),
				-(int) (firstNodePoint.getY() + 0.5));

		p.setLocation(transform(target));
		final Set<FlowNode> nodes = addSubLayout(model, p, true, true, null, null);
		getPickedState().startAdjusting();
		try {
			getPickedState().clearPickedVertices();
			getPickedState().pick(nodes, true);
		} finally {
			getPickedState().endAdjusting();
		}
	}

	private void pasteScript(Point p) {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

		if (!clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
			return;
		}
		String model;
		try {
			model = (String) clipboard.getData(DataFlavor.stringFlavor);
			// Platform line separators are turned into "\n" so the script text is the same on
			// every OS.
			if (!"\n".equals(IOUtils.LINE_SEPARATOR)) {
				model = StringUtils.replace(model, IOUtils.LINE_SEPARATOR, "\n");
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Failed to get strings from clipboard", e);
			return;
		}

		// Empty clipboard text creates no node.
		if (model.isEmpty()) {
			return;
		}

		addNode(new FlowNode(new FreeNodeModel(model)), p, false);
	}

	public void selectAll() {
		getPickedState().pick(getGraph().getVertices(), true);
	}

	public FlowNode addNode(FlowNode node, Point2D point, boolean needConnect) {
		node = convertNode(node);

		getGraphLayout().initLocation(node);
		getGraph().addVertex(node);

		CompoundEdit edit = new DefaultUndoableEdits.NewNodeEdit();
		edit.addEdit(undoableEditFactory.createAddNodeEdit(node));

		// autoPlace is decided before point is filled in from the connected node or the default.
		// Only a caller that passed no point gets the downward search for free space.
		boolean autoPlace = point == null;
		FlowNode in = null;
		if (needConnect) {
			in = connectNode(node, edit, false);

			// A connected node with no explicit point goes 100 px to the right of its predecessor,
			// in screen coordinates.
			if (point == null && in != null) {
				point = transform(getGraphLayout().getLocation(in));
				point.setLocation(point.getX() + 100, point.getY());
			}
		}

		if (point == null) {
			point = new Point(50, 50);
		}

		Point2D target = inverseTransform(point);
		if (isUseGrid()) {
			getGraphLayout().forceMoveOnGrid(node, target.getX(),
					target.getY());
		} else {
			getGraphLayout().forceMove(node, target.getX(), target.getY());
		}
		if (autoPlace) {
			// The node moves down 80 layout units at a time until it overlaps nothing; forceMove
			// is used here, so the grid snapping above does not apply to these steps.
			while (intersects(node)) {
				target.setLocation(target.getX(), target.getY() + 80);
				getGraphLayout().forceMove(node, target.getX(),
						target.getY());
			}
		}
		repaint();

		edit.end();
		fireUndoableEditUpdate(edit);
		return node;
	}

	public Set<FlowNode> addSubLayout(ViewLayout model, Point p) {
		return addSubLayout(model, p, false, true, null, null);
	}

	public Set<FlowNode> addSubLayout(ViewLayout model, Point p,
			boolean justTransation, boolean copyNodes, Map<FlowNode, FlowNode> map,
			Point offset) {
		// With no point, the sub-layout is centred vertically in the viewer at x = 0.
		if (p == null) {
			int y = getSize().height / 2 - model.getSize().height / 2;
			p = new Point(0, y);
		}

		if (map == null) {
			map = new HashMap<FlowNode, FlowNode>();
		}

		FlowGraph subGraph = model.getGraph();
		Set<FlowNode> nodes =
				new HashSet<FlowNode>(subGraph.getVertices().size());
		for (FlowNode node : (Set<FlowNode>) (Set) subGraph.getVertices()) {

			// During a paste, unmodifiable nodes are skipped, and so is every edge touching them,
			// because map has no entry for such nodes.
			if (justTransation && !node.getModel().isModifiable()) {
				continue;
			}

			FlowNode n = convertNode(copyNodes ? node.copy() : node);

			getGraphLayout().initLocation(n);
			getGraph().addVertex(n);
			nodes.add(n);
			map.put(node, n);
			
			Point2D location;
			// Without an offset, the layout's own stored offset is applied; with one, the offset
			// is added to the raw layout location. Either way p is added and the sum is converted
			// from screen to layout coordinates.
			if (offset == null) {
				location = model.getOffsetLocation(node);
			} else {
				Point2D layoutLocation = model.getLocation(node);
				location = new Point2D.Double((double) offset.x + layoutLocation.getX(), (double) offset.y + layoutLocation.getY());
			}
			location = inverseTransform(new Point2D.Double(location.getX() + p.getX(), location.getY() + p.getY()));
			getGraphLayout().forceMove(n, location.getX(), location.getY());

		}

		Set<FlowEdge> edges = new HashSet<FlowEdge>(subGraph.getEdges().size());
		for (FlowEdge edge : (Set<FlowEdge>) (Set) subGraph.getEdges()) {
			if (justTransation
					&& (!edge.getSource().getModel().isModifiable() || !edge
							.getDest().getModel().isModifiable())) {
				continue;
			}
			if (copyNodes) {
				FlowEdge e =
						(FlowEdge) getGraph().addEdge(new FlowEdge(map.get(edge.getSource()), map.get(edge.getDest())));
				edges.add(e);
			} else {
				FlowEdge e = (FlowEdge) getGraph().addEdge(edge);
				edges.add(e);
			}
		}

		// An undo edit is fired only when at least one node was added.
		if (nodes.size() > 0) {
			fireUndoableEditUpdate(undoableEditFactory
					.createAddSublayoutEdit(nodes.toArray(new FlowNode[0]),
							edges.toArray(new FlowEdge[0])));
		}

		return nodes;
	}

	public ViewLayout getSubLayout(Collection<FlowNode> c, Point p,
			int getSublayoutMode) {
		// An empty selection gives null, and callers such as copy then do nothing.
		if (c.size() < 1) {
			return null;
		}
		// mode 1 copies the nodes, mode 2 makes full copies; any other mode uses the nodes themselves
		boolean copied =
				getSublayoutMode == 1
						|| getSublayoutMode == 2;
		Map<FlowNode, FlowNode> map = new HashMap<FlowNode, FlowNode>();
		FlowGraph graph;
		if (copied) {
			graph = new FlowGraph();
			for (FlowNode node : c) {
				FlowNode n =
						getSublayoutMode == 2 ? node
								.fullCopy() : node.copy();
				graph.addVertex(n);
				map.put(node, n);
			}
			for (FlowEdge edge : (Set<FlowEdge>) (Set) getGraph().getEdges()) {
				// Only edges with both ends inside the selection are copied.
				if (!c.containsAll(edge.getIncidentVertices())) {
					continue;
				}
				graph.addEdge(new FlowEdge(map.get(edge.getSource()), map.get(edge.getDest())));
			}
		} else {
			graph = getGraph();
		}
		FlowLayout m = getGraphLayout();
		Rectangle r = m.getVertexRect(c);
		int gridDistance = m.getGridDistance();
		// The bounding box is floored to the grid so relative positions keep their grid alignment.
		// For example, with r.x 137 and a grid of 20, the minimum x is 120.
		Point minPointOnGrid = new Point(r.x - r.x % gridDistance, r.y - r.y
				% gridDistance);
		FlowLayout newModel = new FlowLayout(graph);
		for (FlowNode node : c) {
			Point2D location = m.getLocation(node);
			if (location == null) {
				continue;
			}
			Vertex vertex = copied ? map.get(node) : (Vertex) node;
			newModel.addVertex(vertex, location.getX() - minPointOnGrid.getX(),
					location.getY() - minPointOnGrid.getY());
		}
		Dimension size;
		Point point;
		if (p != null) {
			r.grow(p.x, p.y);
			size = new Dimension((int) r.getWidth(), (int) r.getHeight());
			point = new Point(p.x, p.y);
		} else {
			size = getSize();
			Point2D p2 = inverseTransform(new Point2D.Float(0, 0));
			point = new Point(minPointOnGrid.x - (int) p2.getX(), minPointOnGrid.y - (int) p2.getY());
		}

		return new ViewLayout(newModel, size, point);

	}

	private FlowNode convertNode(FlowNode node) {
		if (node.getModel() instanceof UINodeModel) {
			Operation model =
					((UINodeModel) node.getModel()).getModel();
			// Operations that are R scripts become free nodes holding their generated script text.
			// If generating the script throws, the original node is kept.
			if (model instanceof RScript) {
				try {
					Operation script = model;
					FreeNodeModel freeNodeModel =
							new FreeNodeModel(script
									.getRScript(false, false,
											PreviewOption.OFF));
					node = new FlowNode(freeNodeModel);

				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Internal Error", e);
				}
			} else {
				model.configureForFlow();
			}
		}
		return node;
	}

	private void connectNode(final FlowNode node) {
		CompoundEdit edit = new NamedCompoundEdit(Messages.getString("Action.new_edge"));
		connectNode(node, edit, true);
		edit.end();
		fireUndoableEditUpdate(edit);
	}

	private FlowNode connectNode(FlowNode node, CompoundEdit edit, boolean userMode) {
		SubflowState state = getPickedState();
		// Automatic connection needs exactly one other picked vertex, and both nodes must be
		// connectable. The new node is picked afterwards whether or not an edge was made.
		if (state.getPickedVertices().size() == 1 && !state.isPicked(node)
				&& node.getModel().isConnectable()) {
			FlowNode picked = (FlowNode) state.getPickedVertices().iterator().next();
			if (picked.getModel().isConnectable()) {
				connectNode(picked, node, edit, userMode);
				state.setPicked(node);
				return picked;
			}
		}
		state.setPicked(node);
		return null;
	}

	private void connectNode(FlowNode from, FlowNode to) {
		CompoundEdit edit = new NamedCompoundEdit(Messages.getString("Action.new_edge"));
		connectNode(from, to, edit, true);
		edit.end();
		fireUndoableEditUpdate(edit);
	}

	private void connectNode(FlowNode from, FlowNode to, CompoundEdit edit, boolean userMode) {
		// An edge that already exists is not added twice; the call returns without recording
		// anything into the edit.
		if (to.getPredecessors().contains(from)) {
			return;
		}
		FlowEdge edge = new FlowEdge(from, to);
		if (makeEdgeAddable(edge, edit)) {
			getGraph().addEdge(edge);
			repaint();
			edit.addEdit(undoableEditFactory
					.createAddEdgeEdit(new FlowEdge[] { edge }));
		} else if (userMode) {
			UIUtility.showWarningDialog(this,
					Messages.getString("Error.unable_to_add"));
		}
	}

	private boolean makeEdgeAddable(FlowEdge edge, CompoundEdit edit) {
		FlowNode from = edge.getSource();
		if (from.getModel() == TunnelNodeModel.outModel
				|| !from.getModel().isConnectable()) {
			return false;
		}
		FlowNode to = edge.getDest();
		if (to.getModel() == TunnelNodeModel.inModel
				|| !to.getModel().isConnectable()) {
			return false;
		}
		if (from.getGraph() == null || to.getGraph() == null) {
			return false;
		}
		// checkLoop false means the new edge would close a cycle. The one cycle that is allowed is
		// a direct reversal: if to already feeds from, that edge is removed first, so A->B becomes
		// B->A.
		boolean noLoop = FlowUtil.checkLoop(from, to);
		if (!noLoop && to.getSuccessors().contains(from)) {
			FlowEdge e = (FlowEdge) to.findEdge(from);
			if (e == null) {
				return false;
			}
			to.getGraph().removeEdge(e);
			edit.addEdit(undoableEditFactory.createDeleteEdit(null,
					new FlowEdge[] { e }));
		} else {
			if (!noLoop) {
				return false;
			}
		}

		// A node keeps at most one incoming edge: every existing in-edge of the target is removed
		// and recorded in the same compound edit before the new edge is added.
		if (to.inDegree() > 0) {
			FlowGraph subGraph = to.getGraph();
			Set<FlowEdge> es = new HashSet<FlowEdge>();
			for (FlowEdge e : (Set<FlowEdge>) (Set) to.getInEdges()) {
				subGraph.removeEdge(e);
				es.add(e);
			}
			edit.addEdit(undoableEditFactory.createDeleteEdit(null,
					es.toArray(new FlowEdge[0])));
		}
		return true;
	}

}
