/*
 * Models a node that holds one or more nested flow graphs, each kept in a SubflowSet with its
 * layout, its in and out tunnel nodes and, once opened, its own viewer. Constructors build fresh
 * graphs that hold only the two tunnels, wrap part of an existing layout with tunnels, or adopt or
 * copy given layouts and then find the tunnels by scanning vertices. The single-graph queries
 * (command, in, out, connectivity) read only the first set. getSubflowFrame creates one viewer per
 * set and a SubflowFrame over them, and clearFrame drops both. While a viewer exists, reads go
 * through it instead of the stored layout.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.CodeBar;
import com.cysalix.rflow.FileResource;
import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.flow.FlowUtil;
import com.cysalix.rflow.flow.FlowViewer;
import com.cysalix.rflow.flow.FlowViewerScrollPane;
import com.cysalix.rflow.flow.ViewLayout;
import com.cysalix.rflow.flow.model.FlowEdge;
import com.cysalix.rflow.flow.model.FlowGraph;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.node.AbstractNodeModel;
import com.cysalix.rflow.node.NodeModel;

import edu.uci.ics.jung.graph.Vertex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Point2D;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SubflowNodeModel extends AbstractNodeModel {
	/**
	 * A 16 by 16 smooth-scaled copy of the box icon, built once when the class loads and returned
	 * by getSmallIcon.
	 */
	private static final Icon SMALLICON;
	static {
		SMALLICON = new ImageIcon(FileResource.BOX.getImage()
				.getScaledInstance(16, 16, Image.SCALE_SMOOTH));
	}

	/**
	 * One entry per nested graph; index 0 is the one the single-graph methods use.
	 */
	protected SubflowSet[] subflowSets;
	/**
	 * When null, getActiveViewer falls back to the first set's viewer.
	 */
	protected FlowViewer activeViewer;
	/**
	 * Non-null only between getSubflowFrame and clearFrame, and also serves as the check for
	 * whether a frame already exists.
	 */
	protected SubflowFrame frame = null;

	/**
	 * One instance is added to every viewer and to the frame, so removeUpdateListener can detach
	 * exactly what was added.
	 */
	private final UpdateListener updateListener = new UpdateListener();
	
	public SubflowNodeModel() {
		this(1);
	}

	/**
	 * Builds num fresh sets, each a new graph holding only an in tunnel at (50,100) and an out
	 * tunnel at (250,100) in a 300 by 200 view; the public no-argument constructor asks for one.
	 */
	protected SubflowNodeModel(int num) {
		subflowSets = new SubflowSet[num];
		for (int i = 0; i < num; i++) {
			SubflowSet pack = new SubflowSet();
			pack.in = new FlowNode(TunnelNodeModel.inModel);
			pack.out = new FlowNode(TunnelNodeModel.outModel);

			FlowGraph graph = new FlowGraph();
			graph.addVertex(pack.in);
			graph.addVertex(pack.out);

			Map<Vertex, Point2D> map = new HashMap<Vertex, Point2D>();
			map.put(pack.in, new Point2D.Double(50, 100));
			map.put(pack.out, new Point2D.Double(250, 100));

			pack.layout = new ViewLayout(graph, map, new Dimension(300, 200), new Point(0, 0));
			subflowSets[i] = pack;
		}
	}

	/**
	 * Adds tunnels to the given graph, links the in tunnel to every node in ins and links func to
	 * the out tunnel. Each tunnel is placed OFFSET to the side at the same height: ins[0] at
	 * (120,80) puts the in tunnel at (70,80). ins must hold at least one node, and ins[0] and func
	 * need entries in the location map.
	 */
	public SubflowNodeModel(ViewLayout layout, FlowNode[] ins, FlowNode func) {
		subflowSets = new SubflowSet[] {new SubflowSet()};
		SubflowSet f = getSubflowPack();
		f.layout = layout;
		f.in = (FlowNode)layout.getGraph().addVertex(new FlowNode(TunnelNodeModel.inModel));
		f.out = (FlowNode)layout.getGraph().addVertex(new FlowNode(TunnelNodeModel.outModel));

		final int OFFSET = 50;
		FlowNode in = ins[0];
		Point2D pos = (Point2D)layout.getLocationMap().get(in);
		layout.getLocationMap().put(f.in, new Point2D.Double(pos.getX() - OFFSET, pos.getY()));

		for (FlowNode node : ins) {
			layout.getGraph().addEdge(new FlowEdge(f.in, node));
		}
		layout.getGraph().addEdge(new FlowEdge(func, f.out));
		pos = (Point2D)layout.getLocationMap().get(func);
		layout.getLocationMap().put(f.out, new Point2D.Double(pos.getX() + OFFSET, pos.getY()));
	}

	public SubflowNodeModel(ViewLayout layout) {
		this(new ViewLayout[] {layout});
	}

	/**
	 * The layouts are used as given; the tunnel fields are filled afterwards by searching each
	 * graph.
	 */
	public SubflowNodeModel(ViewLayout[] layouts) {
		subflowSets = new SubflowSet[layouts.length];
		for (int i = 0; i < layouts.length; i++) {
			subflowSets[i] = new SubflowSet();
			subflowSets[i].layout = layouts[i];
		}
		setInOutNode();
	}
	
	SubflowNodeModel(SubflowNodeModel model) {
		this(model, false);
	}	

	/**
	 * Each source layout is read through getLayout, so an open viewer's current layout is the one
	 * copied, deep or shallow as fullcopy selects. The tunnels are then found inside the copies,
	 * because the source's in and out nodes belong to the source graphs.
	 */
	SubflowNodeModel(SubflowNodeModel model, boolean fullcopy) {
		subflowSets = new SubflowSet[model.subflowSets.length];
		for (int i = 0; i < subflowSets.length; i++) {
			subflowSets[i] = new SubflowSet();
			ViewLayout layout = model.subflowSets[i].getLayout();
			subflowSets[i].layout =	(fullcopy) ? layout.fullCopy() : layout.copy();
		}
		setInOutNode();
	}

	private SubflowSet getSubflowPack() {
		return subflowSets[0];
	}

	/**
	 * For each set, takes the first vertex whose model is the in singleton and the first whose
	 * model is the out singleton, and stops once both are found. Identity comparison works because
	 * tunnel models exist only as those two instances; a graph lacking one leaves that field
	 * unchanged.
	 */
	private void setInOutNode() {
		for (SubflowSet pack : subflowSets) {
			boolean hit_in = false, hit_out = false;
			for (Object obj : pack.getGraph().getVertices()) {
				FlowNode node = (FlowNode)obj;
				if (!hit_in && node.getModel() == TunnelNodeModel.inModel) {
					pack.in = node;
					hit_in = true;
				}
				if (!hit_out && node.getModel() == TunnelNodeModel.outModel) {
					pack.out = node;
					hit_out = true;
				}
				if (hit_in && hit_out) {
					break;
				}
			}
		}
	}

	public String getDefaultTitle() {
		return "BOX";
	}

	public String getCommand() {
		return getSubflowPack().getCommand();
	}
	
	/**
	 * Joins the full command of every vertex in every set, each followed by a newline, in the
	 * graphs' own vertex order.
	 */
	public String getAllCommand() {
		String allcommand = "";
		for (SubflowSet f : subflowSets) {
			for (Object obj : f.getGraph().getVertices()) {
				FlowNode node = (FlowNode)obj;
				allcommand += node.getModel().getAllCommand() + '\n';
			}
		}
		return allcommand;
	}

	/**
	 * One stream per set, traced back from its out tunnel by FlowUtil.getStreamSimple.
	 */
	public List<List<FlowNode>> getFlows() {
		List<List<FlowNode>> flows = new ArrayList<List<FlowNode>>();
		for (SubflowSet f : subflowSets) {
			flows.add(f.getFlow());
		}
		return flows;
	}

	public FlowNode getIn() {
		return getSubflowPack().in;
	}

	public FlowNode getOut() {
		return getSubflowPack().out;
	}

	/**
	 * Reads the parent from the first graph only; setParentNode writes it to every graph, so both
	 * agree when it is set that way.
	 */
	public FlowNode getParentNode() {
		FlowGraph graph = subflowSets[0].getGraph();
		FlowNode parent = graph.getParentNode();
		return parent;
	}

	public void setParentNode(FlowNode parent) {
		for (SubflowSet f : subflowSets) {
			FlowGraph graph = f.getGraph();
			graph.setParentNode(parent);
		}
	}

	/**
	 * Only raises a frame that already exists; a veto from setSelected is ignored, so the frame is
	 * still shown even if it cannot be selected.
	 */
	public void showSubflowFrame() {
		if (frame != null) {
			frame.setVisible(true);
			try {
				frame.setSelected(true);
			}
			catch (PropertyVetoException ex) {
			}
		}
	}

	/**
	 * On a repeat call the existing frame is restored and null is returned, which tells the caller
	 * that no new frame was made. Otherwise each set gets a new viewer on its layout, with the
	 * graph's parent node set before init. The frame gets the shared listener, and update then
	 * gives it the parent node's title.
	 */
	public SubflowFrame getSubflowFrame(Rflow parentFrame, FlowViewer parent, FlowNode parentNode) {
		if (frame != null) {
			// 既にフレームが作成済みの場合
			frame.setVisible(true);
			try {
				frame.setIcon(false);
				frame.setSelected(true);
			}
			catch (PropertyVetoException ex) {
			}
			return null;
		}
		for (SubflowSet f : subflowSets) {
			f.smallViewer = new FlowViewer(parentFrame, parent);
			FlowGraph funcgraph = f.layout.getGraph();
			funcgraph.setParentNode(parentNode);
			f.smallViewer.init(f.layout);
			f.smallViewer.addFocusListener(updateListener);
			f.smallViewer.setPreferredSize(f.layout.getSize());
		}
		FlowViewer[] viewers = new FlowViewer[subflowSets.length];
		for (int i = 0; i < viewers.length; i++) {
			viewers[i] = subflowSets[i].smallViewer;
		}
		frame = new SubflowFrame(viewers, createMainComponent(viewers));
		frame.addInternalFrameListener(updateListener);
		update();
		return frame;
	}
	
	/**
	 * The code bar listens to the root flow state and to node model changes only while it is
	 * attached. The listeners are added in ancestorAdded and removed in ancestorRemoved, where the
	 * bar is also cleared, so a detached panel stops receiving events.
	 */
	protected JPanel createFlowPanel(final FlowViewer viewer) {
		final JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		final CodeBar codeBar = new CodeBar(viewer);
		codeBar.clear();
		// With a null preferred size the bar again computes its size from its layout.
		codeBar.setPreferredSize(null);
		
		codeBar.addAncestorListener(new AncestorListener() {
			@Override
			public void ancestorRemoved(AncestorEvent ev) {
				codeBar.clear();
				viewer.getRootFlowState().removeItemListener(codeBar);
				FlowNode.removeNodeModelChangeListener(codeBar);
			}
			
			@Override
			public void ancestorMoved(AncestorEvent ev) {
				
			}
			
			@Override
			public void ancestorAdded(AncestorEvent ev) {
				viewer.getRootFlowState().addItemListener(codeBar);
				FlowNode.addNodeModelChangeListener(codeBar);
			}
		});
		
		final FlowViewerScrollPane pane = new FlowViewerScrollPane(viewer);
		panel.add(codeBar, BorderLayout.NORTH);
		panel.add(pane, BorderLayout.CENTER);
		
		return panel;
	}
	
	/**
	 * Only the first viewer is placed in the panel, although every viewer is passed to the frame.
	 */
	JComponent createMainComponent(FlowViewer[] viewers) {
		return createFlowPanel(viewers[0]);
	}

	public boolean isInOutConnected() {
		return getSubflowPack().isInOutConnected();
	}

	public boolean isInConnected() {
		return getSubflowPack().isInConnected();
	}

	public boolean isOutConnected() {
		return getSubflowPack().isOutConnected();
	}

	/**
	 * While smallViewer is set, the viewer's graph and layout take precedence over the stored
	 * layout.
	 */
	protected static class SubflowSet {
		private ViewLayout layout;
		FlowNode in, out;
		FlowViewer smallViewer;

		public FlowGraph getGraph() {
			if (smallViewer != null) {
				return smallViewer.getGraph();
			}
			else {
				return layout.getGraph();
			}
		}

		public ViewLayout getLayout() {
			if (smallViewer != null) {
				// Stores the viewer's current layout, so reads after clearFrame return the edited
				// state instead of the layout given at construction.
				layout = smallViewer.getViewLayout();
			}
			return layout;
		}

		public List<FlowNode> getFlow() {
			return FlowUtil.getStreamSimple(out);
		}

		/**
		 * Returns empty unless the flow links out back to in. Otherwise it takes the first
		 * predecessor of out in iterator order and builds the command from the stream ending
		 * there, which leaves the out tunnel itself out.
		 */
		public String getCommand() {
			FlowNode node = out;
			if (isInOutConnected() == false) return "";
			else {
				node = (FlowNode)node.getPredecessors().iterator().next();
				List<FlowNode> stream = FlowUtil.getStreamSimple(node);
				return FlowUtil.getCommandFromStream(stream, false);
			}
		}

		/**
		 * Recurses into every nested subflow on this flow and fails if any of them is unconnected;
		 * otherwise FlowUtil decides whether the stream ending at out starts at an in tunnel.
		 */
		public boolean isInOutConnected() {
			for (FlowNode node : getFlow()) {
				if (node.getModel().isSubflow()) {
					SubflowNodeModel subflow = (SubflowNodeModel)node.getModel();
					if (!subflow.isInOutConnected()) return false;
				}
			}
			return FlowUtil.isHeadInNode(out);
		}

		/**
		 * True as soon as the in tunnel has any outgoing edge, wherever that edge leads.
		 */
		public boolean isInConnected() {
			if (in.outDegree() > 0) return true;
			else return false;
		}

		public boolean isOutConnected() {
			if (out.inDegree() > 0) return true;
			else return false;
		}
	}
	
	/**
	 * Attaches the shared listener again to every open viewer and to the frame;
	 * removeUpdateListener is the matching detach.
	 */
	public void setUpdateListener() {
		for (SubflowSet pack: subflowSets) {
			if (pack.smallViewer != null) {
				pack.smallViewer.addFocusListener(updateListener);
			}
		}
		if (frame != null) {
			frame.addInternalFrameListener(updateListener);
		}
	}
	
	public void removeUpdateListener() {
		for (SubflowSet pack: subflowSets) {
			if (pack.smallViewer != null) {
				pack.smallViewer.removeFocusListener(updateListener);
			}
		}
		if (frame != null) {
			frame.removeInternalFrameListener(updateListener);
		}
	}
	
	
	private class UpdateListener extends InternalFrameAdapter implements FocusListener {

		@Override
		public void internalFrameDeactivated(InternalFrameEvent ev) {
		}

		@Override
		public void internalFrameClosed(InternalFrameEvent ev) {
		}
		
		/**
		 * When a nested viewer gains focus, the root flow state clears picked vertices outside
		 * that viewer, so the selection stays within one viewer.
		 */
		@Override
		public void focusGained(FocusEvent ev) {
			FlowViewer focused = (FlowViewer)ev.getComponent();
			FlowViewer rootViewer = focused.getRootViewer();
			rootViewer.getRootFlowState().clearOutsidePickedVertices(focused);
		}
		 
		@Override
		public void focusLost(FocusEvent ev) {
		}
	}
	
	
	/**
	 * Uses the layouts' shallow copy, while fullCopy uses their fullCopy; neither copies the frame
	 * or the viewers.
	 */
	@Override
	public NodeModel copy() {
		return new SubflowNodeModel(this);
	}

	@Override
	public NodeModel fullCopy() {
		return new SubflowNodeModel(this, true);
	}

	public FlowViewer getActiveViewer() {
		if (activeViewer == null) return subflowSets[0].smallViewer;
		else return activeViewer;
	}

	public FlowGraph[] getGraphs() {
		FlowGraph[] graphs = new FlowGraph[subflowSets.length];
		for (int i = 0; i < graphs.length; i++) {
			graphs[i] = subflowSets[i].getGraph();
		}
		return graphs;
	}

	public ViewLayout[] getLayouts() {
		ViewLayout[] layouts = new ViewLayout[subflowSets.length];
		for (int i = 0; i < layouts.length; i++) {
			layouts[i] = subflowSets[i].getLayout();
		}
		return layouts;
	}
	
	/**
	 * A frame exists only after getSubflowFrame has set the parent node on every graph, so
	 * getParentNode has a value here.
	 */
	public void update() {
		if (frame != null) {
			String title = getParentNode().getTitle();
			frame.setTitle(title);
		}
	}

	/**
	 * After this, the next getSubflowFrame builds fresh viewers, and each SubflowSet falls back to
	 * its stored layout.
	 */
	public void clearFrame() {
		if (frame != null) {
			frame.setVisible(false);
			frame = null;
		}
		for (SubflowSet pack: subflowSets) {
			pack.smallViewer = null;
		}
	}
	
	@Override
	public Icon getIcon() {
		return FileResource.BOX;
	}

	@Override
	public Icon getSmallIcon() {
		return SMALLICON;
	}
	
	@Override
	public boolean isSubflow() {
		return true;
	}
	
	@Override
	public boolean isOpenSubflow() {
		return true;
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		return false;
	}
}
