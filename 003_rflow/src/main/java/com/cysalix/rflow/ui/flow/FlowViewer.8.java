package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.file.FileInfo;
import com.cysalix.rflow.core.app.file.FileInfos;
import com.cysalix.rflow.core.app.r.RReadObject;
import com.cysalix.rflow.core.app.r.RReadTable;
import com.cysalix.rflow.core.app.r.RScriptFile;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.base.FileEditEventHandler;
import com.cysalix.rflow.core.base.FileEditSupplier;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.feature.history.FlowNodeFlavor;
import com.cysalix.rflow.core.flow.ErrorLevel;
import com.cysalix.rflow.core.flow.FlowEdge;
import com.cysalix.rflow.core.flow.FlowError;
import com.cysalix.rflow.core.flow.FlowGraph;
import com.cysalix.rflow.core.flow.FlowGraphEvent;
import com.cysalix.rflow.core.flow.FlowGraphEventHandler;
import com.cysalix.rflow.core.flow.FlowLayout;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowState;
import com.cysalix.rflow.core.flow.FlowStateEventHandler;
import com.cysalix.rflow.core.flow.SubflowState;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.node.NodeBreakpointChangeListener;
import com.cysalix.rflow.node.NodeCommentListener;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.node.NodePropertyChangeListener;
import com.cysalix.rflow.node.base.FreeNodeModel;
import com.cysalix.rflow.node.ui.OpManager;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.node.ui.UINodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.MenuActionProvider;
import com.cysalix.rflow.ui.common.component.Flavors;
import com.cysalix.rflow.ui.common.component.NamedCompoundEdit;
import com.cysalix.rflow.ui.common.event.SimpleEventHandler;
import com.cysalix.rflow.ui.util.FontSupport;
import com.cysalix.rflow.ui.util.UIUtility;

import edu.uci.ics.jung.graph.ArchetypeEdge;
import edu.uci.ics.jung.graph.ArchetypeGraph;
import edu.uci.ics.jung.graph.ArchetypeVertex;
import edu.uci.ics.jung.graph.DirectedEdge;
import edu.uci.ics.jung.graph.Edge;
import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.graph.decorators.ToolTipFunction;
import edu.uci.ics.jung.graph.event.GraphEvent;
import edu.uci.ics.jung.graph.event.GraphEventListener;
import edu.uci.ics.jung.graph.impl.AbstractElement;
import edu.uci.ics.jung.utils.Pair;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.event.UndoableEditListener;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class FlowViewer extends VisualizationViewer implements
		NodeModelChangeListener, NodeBreakpointChangeListener,
		NodePropertyChangeListener, NodeCommentListener, MenuActionProvider,
		UndoableEditListener, FileEditEventHandler, FlowStateEventHandler,
		SimpleEventHandler {

	UndoableEditFactory undoableEditFactory;
	/**
	 * These listener queues are static, so the listeners they hold receive graph events from every
	 * viewer instance. Concurrent queues allow listeners to be added while events are being
	 * dispatched.
	 */
	private static Queue<GraphEventListener> graphEventListers = new ConcurrentLinkedQueue<>();
	private static Queue<FlowGraphEventHandler> flowGraphEventListers = new ConcurrentLinkedQueue<>();
	private ViewLayout model;
	private TransparentGraph transparentGraph = new TransparentGraph();

	/**
	 * Drag and drop support
	 */
	private class DropTargetHandler extends DropTargetAdapter {
		private RollOverHandler rollOverHandler = new RollOverHandler();

		@SuppressWarnings("unchecked")
		@Override
		public void drop(DropTargetDropEvent e) {
			final Transferable tr = e.getTransferable();
			if (FlowNodeFlavor.isFlowNodeFlavorSupported(tr)) {
				List<FlowNode> flowNodesCopies = FlowNodeFlavor.getFlowNodesCopied(tr);
				if (flowNodesCopies == null) {
					e.rejectDrop();
					e.dropComplete(false);
					return;
				}
				ViewLayout copiedLayout = new ViewLayout(flowNodesCopies);

				Point point = e.getLocation();
				FlowLayout layout = getGraphLayout();
				point = layout.getPointOnGrid(point.x, point.y);

				SubflowState state = getPickedState();
				// Picking changes are batched between startAdjusting and endAdjusting. The finally
				// block guarantees that adjusting ends even if the drop fails.
				state.startAdjusting();
				try {
					state.clearPickedVertices();
					if (state.getConnectTargetNode() != null) {
						state.setPicked(state.getConnectTargetNode());
						Point2D p = getGraphLayout().getLocation(
								state.getConnectTargetNode());
						p = transform(p);
						// Offsets the drop point 80 pixels to the right of the connect-target
						// node, so the dropped nodes are placed beside the node they are being
						// connected to instead of on top of it.
						point.x = (int) p.getX() + 80;
						point.y = (int) p.getY();
					}

					FlowUndoableEditSupport undo = getUndoableEditSupport();
					undo.beginUpdate(new NamedCompoundEdit(Messages
							.getString("Action.new_node")));
					try {
						Map<FlowNode, FlowNode> map = new HashMap<FlowNode, FlowNode>();

						Set<FlowNode> nodes = addSubLayout(copiedLayout, point,
								false, true, map, null);

						// When the drag ended over an edge, the dropped nodes are spliced into it.
						// The old edge is replaced by one from its source to the first copied node
						// and one from the last copied node to its destination. This relies on the
						// list order of flowNodesCopies and on map holding the new node for each
						// copy.
						FlowEdge edge = state.getInsertTargetEdge();
						if (edge != null) {
							getGraph().removeEdge(edge);
							FlowEdge sourceEdge = (FlowEdge) getGraph().addEdge(
									new FlowEdge(edge.getSource(), map
											.get(flowNodesCopies.get(0))));
							FlowEdge destEdge = (FlowEdge) getGraph().addEdge(
									new FlowEdge(map.get(flowNodesCopies
											.get(flowNodesCopies.size() - 1)), edge
											.getDest()));
							// The delete and the two adds are posted inside the compound edit
							// begun above, so a single undo restores the original edge together
							// with the node insertion.
							fireUndoableEditUpdate(undoableEditFactory
									.createDeleteEdit(null, new FlowEdge[] { edge }));
							fireUndoableEditUpdate(undoableEditFactory
									.createAddEdgeEdit(new FlowEdge[] { sourceEdge,
											destEdge }));
						} else {
							// With no insert edge, only the first copied node is tried for a
							// connection, and only when its model reports that it is connectable.
							FlowNode node = map.get(flowNodesCopies.get(0));
							if (node.getModel().isConnectable()) {
								connectNode(node);
							}
						}
						state.pick(nodes, true);
					} finally {
						// endUpdate sits in a finally block so the compound edit is always closed,
						// even when adding the sub-layout throws. Otherwise later edits would be
						// folded into an unfinished "new node" edit.
						undo.endUpdate();
					}
					getPickedState().clearConnectTargetNode();
					transparentGraph.clear();
					e.dropComplete(true);
				} finally {
					state.endAdjusting();
				}
			} else if (Flavors.isFileFlavorSupported(tr)) {
				// The drop is accepted before the file list is checked, because a drop has to be
				// accepted before its data is used. Rejection below still completes the drop as
				// failed.
				e.acceptDrop(DnDConstants.ACTION_LINK);
				List<File> files = Flavors.getFiles(tr);
				// Only a single file is handled. A missing list or more than one file rejects the
				// whole drop.
				if (files == null || files.size() > 1) {
					e.rejectDrop();
					e.dropComplete(false);
					return;
				}
				File file = files.get(0);
				// A flow file opens as a flow instead of becoming a node. dropComplete is called
				// first so the drag finishes before the flow is opened.
				if (FlowModel.isRflow(file.getName())) {
					e.dropComplete(true);
					Rflow.getInstance().getActions().openFlow(file, false);
				} else {
					NodeModel model = createNodeModel(WorkingDirectory.toAbstractPath(file), tr);
					if (model == null) {
						e.rejectDrop();
						e.dropComplete(false);
						return;
					}
					e.dropComplete(true);

					FlowNode node = new FlowNode(model);
					addNode(node, e.getLocation(), false);
					getPickedState().setPicked(node);
				}
			} else if (Flavors.isStringFlavorSupported(tr)) {
				String string = Flavors.getString(tr);
				if (StringUtils.isEmpty(string)) {
					e.rejectDrop();
					e.dropComplete(false);
					return;
				} else {
					// Converts platform line separators, for example CRLF on Windows, to "\n" so
					// the node text always uses "\n".
					if (!IOUtils.LINE_SEPARATOR.equals("\n")) {
						string = StringUtils.replace(string, IOUtils.LINE_SEPARATOR, "\n");
					}
					FlowNode node = new FlowNode(new FreeNodeModel(string));
					addNode(node, e.getLocation(), false);
					e.dropComplete(true);
				}
			} else {
				// An unsupported flavor still finishes the drop as failed and clears the
				// connection preview left over from dragOver.
				e.dropComplete(false);

				getPickedState().clearConnectTargetNode();
				transparentGraph.clear();
			}
		}

		/**
		 * Maps a file extension, compared case-insensitively, to a node type. "csv" and "txt" both
		 * read a table, and "rdata" and "rds" both read an object. Any other extension becomes a
		 * free node that assigns the file path to a name made from the file name without its
		 * extension. Returns null when the file info has no file or no operation is registered for
		 * the type.
		 */
		private NodeModel createNodeModel(File file, Transferable transferable) {
			FileInfo info = FileInfos.getInstance().getFileInfo(file);
			if (info.getFile() == null)
				return null;
			String typeName = null;
			switch (info.getExtension().toLowerCase()) {
			case "r":
				typeName = RScriptFile.class.getName();
				break;
			case "csv":
				typeName = RReadTable.class.getName();
				break;
			case "txt":
				typeName = RReadTable.class.getName();
				break;
			case "rdata":
				typeName = RReadObject.class.getName();
				break;
			case "rds":
				typeName = RReadObject.class.getName();
				break;
			default:
				String programText = RUtility.path(file.getPath());
				String name = RUtility.makeName(FilenameUtils.removeExtension(file.getName()));
				name = RUtility.assignFunction(name, 
						"file",		// function
						"",		// arguments
						programText);
				return new FreeNodeModel(name);
			}

			Operation operation = OpManager.getInstance().getInstance(typeName);
			if (operation == null)
				return null;
			operation.importTransferable(transferable);
			return new UINodeModel(operation);
		}

		@Override
		public void dragEnter(DropTargetDragEvent dtde) {
			getPickedState().clearConnectTargetNode();
			transparentGraph.clear();
		}

		@Override
		@SuppressWarnings("unchecked")
		public void dragOver(DropTargetDragEvent e) {
			// Each drag-over starts by assuming the preview and the insert edge should be cleared.
			// A branch below keeps one of them only when it sets a new target.
			boolean bClear = true;
			boolean bClearEdge = true;

			Transferable tr = e.getTransferable();
			// For file drags only the drop action is decided here. Files are accepted as a copy
			// only when there are zero or one of them, matching the single-file rule in drop.
			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				List<File> files = Flavors.getFiles(tr);
				if (files != null && files.size() <= 1) {
					e.acceptDrag(DnDConstants.ACTION_COPY);
				} else {
					e.rejectDrag();
				}
			} else if (FlowNodeFlavor.isFlowNodeFlavorSupported(tr)) {
				Point2D p = inverseViewTransform(e.getLocation());
				FlowNode node = (FlowNode) getPickSupport().getVertex(p.getX(),
						p.getY());
				rollOverHandler.setRollOver(node);

				// When the pointer is not over a connectable node, edges are hit-tested with a
				// 40x40 square centred on the pointer. At (100,100) the square spans 80..120 on
				// both axes. The first edge whose drawn shape meets it becomes the insert target.
				if (node == null || !node.getModel().isConnectable()) {
					int SIZE = 40;
					Rectangle rect = new Rectangle(e.getLocation().x
							- (SIZE / 2), e.getLocation().y - (SIZE / 2), SIZE,
							SIZE);

					for (FlowEdge edge : (Collection<FlowEdge>) getGraph()
							.getEdges()) {
						Shape shape = (Shape) getRenderer().getEdgeShapes().get(
								edge);
						// Edges without a rendered shape, for example ones not yet painted, are
						// skipped.
						if (shape == null)
							continue;

						if (shape.intersects(rect)) {
							getPickedState().setInsertTargetEdge(edge);
							bClearEdge = false;
							break;
						}
					}
				} else {
					// Over a connectable node a transparent connection preview is drawn to it, so
					// the preview must not be cleared this time.
					setTransparentConnection(node, FlowNodeFlavor
							.getFlowNodes(tr));
					bClear = false;
				}
			}

			if (bClear) {
				getPickedState().clearConnectTargetNode();
				transparentGraph.clear();
			}
			if (bClearEdge) {
				getPickedState().clearInsertTargetEdge();
			}
		}

		@Override
		public void dragExit(DropTargetEvent dte) {
			getPickedState().clearConnectTargetNode();
			transparentGraph.clear();

			getPickedState().clearInsertTargetEdge();

			rollOverHandler.stop();
		}

		/**
		 * ノードにロールオーバーしたときに500ミリ秒マウスを止めると選択状態にするクラスです。
		 */
		private class RollOverHandler implements ActionListener {

			private Timer rollOverTimer;
			private FlowNode rollOverNode;

			public RollOverHandler() {
				rollOverNode = null;
				// The timer fires only once per rollover, because the node is picked a single time
				// and rollOverNode is then reset.
				rollOverTimer = new Timer(500, this);
				rollOverTimer.setRepeats(false);
			}

			public void stop() {
				if (rollOverTimer.isRunning()) {
					rollOverTimer.stop();
				}
				rollOverNode = null;
			}

			/**
			 * ロールオーバーした場合処理するようにタイマーをセットします。
			 * 
			 * @param node
			 *            ロールオーバーしたノード、もしくはnull
			 */
			public void setRollOver(FlowNode node) {
				if (node == null) {
					stop();
					return;
				}

				if (rollOverTimer.isRunning()) {
					if (node == rollOverNode)
						return;
					rollOverTimer.stop();
				}
				rollOverNode = node;

				if (getPickedState().isPicked(rollOverNode))
					return;

				rollOverTimer.start();
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				if (rollOverNode == null)
					return;
				getPickedState().setPicked(rollOverNode);
				rollOverNode = null;
			}
		}
	}

	private class GraphEventHandler implements GraphEventListener,
			FlowGraphEventHandler {
		public void edgeAdded(GraphEvent e) {
			update();
			for (GraphEventListener listener : graphEventListers)
				listener.edgeAdded(e);
			FlowEdge edge = (FlowEdge) e.getGraphElement();
			fireSubflowNodeChanged(edge);
		}

		public void edgeRemoved(GraphEvent e) {
			update();
			for (GraphEventListener listener : graphEventListers)
				listener.edgeRemoved(e);
			FlowEdge edge = (FlowEdge) e.getGraphElement();
			fireSubflowNodeChanged(edge);
		}

		public void vertexAdded(GraphEvent e) {
			update();
			// File-edit handlers are only attached or detached outside batch graph changes.
			// Vertices added or removed while the graph is adjusting are not registered here.
			if (!((FlowGraph) e.getGraph()).isAdjusting()) {
				FlowNode node = (FlowNode) e.getGraphElement();
				FileEditSupplier supplier = node.getFileEditSupplier();
				if (supplier != null)
					supplier.addFileEditEventHandler(FlowViewer.this);
			}
			for (GraphEventListener listener : graphEventListers)
				listener.vertexAdded(e);
		}

		public void vertexRemoved(GraphEvent e) {
			update();
			if (!((FlowGraph) e.getGraph()).isAdjusting()) {
				FlowNode node = (FlowNode) e.getGraphElement();
				FileEditSupplier supplier = node.getFileEditSupplier();
				if (supplier != null)
					supplier.removeFileEditEventHandler(FlowViewer.this);
			}
			for (GraphEventListener listener : graphEventListers)
				listener.vertexRemoved(e);
		}

		/**
		 * A change to an edge inside a subflow is reported as a change to the node that owns that
		 * subflow. Root-graph edges and detached source nodes trigger nothing.
		 */
		private void fireSubflowNodeChanged(FlowEdge edge) {
			FlowNode node = edge.getSource();
			if (node.getGraph() != null && !node.getGraph().isRootGraph()) {
				FlowNode.fireSubflowNodeModelChanged(node.getParentNode());
			}
		}

		private void update() {
			// Every structural change marks the flow as unsaved and repaints the view.
			getFlowModel().setDirty(true);
			repaint();
		}

		@Override
		public void nodeWillBeRemoved(FlowGraphEvent e) {
			for (FlowGraphEventHandler listener : flowGraphEventListers)
				listener.nodeWillBeRemoved(e);
		}
	}

	/**
	 * 接続先ノードを入れるダミーグラフです。
	 */
	static class TransparentGraph {
		private List<FlowNode> nodes = new ArrayList<FlowNode>();
		private List<DummyEdge> edges = new ArrayList<DummyEdge>();
		private Map<FlowNode, Point> location = new HashMap<FlowNode, Point>(2);

		public void clear() {
			nodes.clear();
			edges.clear();
			location.clear();
		}

		public void addNode(FlowNode node) {
			nodes.add(node);
		}

		public void addNodes(Collection<FlowNode> nodeCollection) {
			nodes.addAll(nodeCollection);
		}

		public void addEdge(DummyEdge edge) {
			edges.add(edge);
		}

		public void setLocation(FlowNode node, Point point) {
			location.put(node, point);
		}

		public List<FlowNode> getNodes() {
			return nodes;
		}

		public List<DummyEdge> getEdges() {
			return edges;
		}

		public Point getLocation(FlowNode node) {
			return location.get(node);
		}
	}

	/**
	 * ダミーエッジです。
	 */
	static class DummyEdge extends AbstractElement implements DirectedEdge {
		private Vertex from;
		private Vertex to;

		public DummyEdge(Vertex from, Vertex to) {
			this.from = from;
			this.to = to;
		}

		@Override
		public Vertex getOpposite(Vertex vertex) {
			if (vertex == from)
				return to;
			if (vertex == to)
				return from;
			return null;
		}

		@Override
		public Pair getEndpoints() {
			return new Pair(from, to);
		}

		@Override
		public Set<?> getIncidentVertices() {
			// An insertion-ordered set keeps the source before the destination. If the edge is a
			// self-loop, the set holds a single vertex and numVertices returns 1.
			Set<Vertex> set = new LinkedHashSet<Vertex>(2);
			set.add(from);
			set.add(to);
			return Collections.unmodifiableSet(set);
		}

		public ArchetypeEdge getEqualEdge(ArchetypeGraph graph) {
			return null;
		}

		public ArchetypeEdge getEquivalentEdge(ArchetypeGraph graph) {
			return getEqualEdge(graph);
		}

		public int numVertices() {
			return getIncidentVertices().size();
		}

		public boolean isIncident(ArchetypeVertex vertex) {
			return getIncidentVertices().contains(vertex);
		}

		public Set<?> getIncidentElements() {
			return getIncidentVertices();
		}

		@Override
		public Vertex getSource() {
			return from;
		}

		@Override
		public Vertex getDest() {
			return to;
		}

		@Override
		public ArchetypeEdge copy(ArchetypeGraph graph) {
			return new DummyEdge(from, to);
		}
	}

	private class FirstGuide implements Paintable {
		private JTextArea textArea;

		public FirstGuide() {
			textArea = new JTextArea(Messages
							.getString("Flow.starter_guide"));
			textArea.setForeground(new Color(0x40, 0x40, 0x40));
			textArea.setBackground(getBackground());
		}

		public void refreshFont() {
			FontSupport.setFont(textArea, Settings.BASIC_FONT_SIZE);
		}

		@Override
		public void paint(Graphics g) {
			Dimension d = textArea.getPreferredSize();
			Dimension size = FlowViewer.this.getSize();
			// Centres the starter guide in the viewer using the text area's preferred size.
			// useTransform returns false, so the guide stays in place when the graph is zoomed or
			// panned.
			int x = size.width / 2 - d.width / 2;
			int y = size.height / 2 - d.height / 2;
			getRenderer().getRendererPane().paintComponent(g, textArea,
					FlowViewer.this, x, y, d.width, d.height, true);
		}

		@Override
		public boolean useTransform() {
			return false;
		}
	}

	private static class ToolTipHandler implements ToolTipFunction {
		private FlowState state;

		ToolTipHandler(FlowState state) {
			this.state = state;
		}

		@Override
		public String getToolTipText(Vertex v) {
			FlowNode node = (FlowNode) v;
			String errorMessage = state.getErrorMessageHtml(node);
			// An error message from the flow state takes precedence. Without one, a node in UPDATE
			// mode shows the update notice, and after that the node's own errors are shown when
			// its level is above NONE. Otherwise there is no tooltip.
			if (errorMessage == null
					&& node.getModel().getNodeMode() == NodeModel.NodeMode.UPDATE) {
				return UIUtility.convertToHTML(Messages
						.getString("Message.node_update"));
			}
			if (errorMessage == null
					&& node.getModel().getErrorLevel()
							.isHigherThan(ErrorLevel.NONE)) {
				return FlowError.errorsToHtml(node.getModel()
						.getErrors());
			}
			return errorMessage;
		}

		@Override
		public String getToolTipText(Edge edge) {
			return null;
		}

		@Override
		public String getToolTipText(MouseEvent event) {
			return null;
		}

	}

	/**
	 * このFlowViewerの表示用レイアウトを返します。
	 * 
	 * @return レイアウト
	 * @see #getViewLayout(int)
	 */
	public ViewLayout getViewLayout() {
		return getViewLayout(0);
	}

	/**
	 * このFlowViewerの表示用レイアウトを返します。
	 * 
	 * @param mode
	 *            レイアウトの作成条件、0の場合は現在のレイアウトを、
	 *            それ以外はグラフの全ノードから作成したレイアウトを返します
	 * @return レイアウト
	 * @see ViewLayout
	 */
	public ViewLayout getViewLayout(int mode) {
		if (0 == mode) {
			return model;
		} else {
			// An empty graph yields an empty layout the size of the viewer, anchored at the
			// origin, instead of a sub-layout of no vertices.
			if (getGraph().getVertices().size() == 0) {
				return new ViewLayout(new FlowLayout(new FlowGraph()), getSize(),
						new Point());
			}
			return getSubLayout(getGraph().getVertices(), null, mode);
		}
	}

}
