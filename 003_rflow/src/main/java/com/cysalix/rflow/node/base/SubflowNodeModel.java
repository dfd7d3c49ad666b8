package com.cysalix.rflow.node.base;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.base.FileResource;
import com.cysalix.rflow.core.flow.FlowEdge;
import com.cysalix.rflow.core.flow.FlowGraph;
import com.cysalix.rflow.core.flow.FlowLayout;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.flow.FlowUtil;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.node.NodeModel;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.List;

import javax.swing.Icon;

/**
 * Node model that owns one or more subflow sets, each holding a nested graph bounded by an "in"
 * tunnel node and an "out" tunnel node; single-flow queries such as getIn, getOut and
 * getFlowCommand use only the first set. As such it is the box node, whose inner nodes run as
 * part of the outer stream; the closed subflows (if, for, ...) build their own command from the
 * sets.
 */
public class SubflowNodeModel extends NodeModel {

	protected SubflowSet[] subflowSets;

	public SubflowNodeModel() {
		this(1);
	}

	/**
	 * Builds num empty subflows with in at (50,100) and out at (250,100) on a 300x200 canvas.
	 */
	public SubflowNodeModel(int num) {
		subflowSets = new SubflowSet[num];
		for (int i = 0; i < num; i++) {
			SubflowSet set = new SubflowSet();
			set.in = new FlowNode(TunnelNodeModel.inModel);
			set.out = new FlowNode(TunnelNodeModel.outModel);

			FlowGraph graph = new FlowGraph();
			graph.addVertex(set.in);
			graph.addVertex(set.out);
			FlowLayout layout = new FlowLayout(graph);
			layout.addVertex(set.in, 50, 100);
			layout.addVertex(set.out, 250, 100);

			set.layout = createDefaultViewLayout(layout, new Dimension(300, 200), new Point(0, 0));
			subflowSets[i] = set;
		}
	}

	/**
	 * Wraps existing nodes of layout into a subflow: in is placed 50 px left of ins[0] and linked
	 * to every node in ins, out is placed 50 px right of func and fed from it.
	 */
	public SubflowNodeModel(ViewLayout layout, FlowNode[] ins, FlowNode func) {
		SubflowSet set = new SubflowSet();
		subflowSets = new SubflowSet[] {set};
		set.layout = layout;
		FlowGraph graph = layout.getGraph();
		set.in = (FlowNode) graph.addVertex(new FlowNode(TunnelNodeModel.inModel));
		set.out = (FlowNode) graph.addVertex(new FlowNode(TunnelNodeModel.outModel));

		final int OFFSET = 50;
		Point2D pos = layout.getLocation(ins[0]);
		layout.getLayout().addVertex(set.in, pos.getX() - OFFSET, pos.getY());
		for (FlowNode node : ins) {
			graph.addEdge(new FlowEdge(set.in, node));
		}
		graph.addEdge(new FlowEdge(func, set.out));
		pos = layout.getLocation(func);
		layout.getLayout().addVertex(set.out, pos.getX() + OFFSET, pos.getY());
	}

	public SubflowNodeModel(ViewLayout layout) {
		this(new ViewLayout[] {layout});
	}

	/**
	 * The layouts hold their tunnel nodes already (read from a file); a layout without them (the
	 * root flow) keeps in and out null.
	 */
	public SubflowNodeModel(ViewLayout[] layouts) {
		subflowSets = new SubflowSet[layouts.length];
		for (int i = 0; i < layouts.length; i++) {
			subflowSets[i] = new SubflowSet();
			subflowSets[i].layout = layouts[i];
		}
		setInOutNode();
	}

	/**
	 * fullCopy selects ViewLayout.fullCopy over copy; in and out are found again in the copied
	 * graphs.
	 */
	public SubflowNodeModel(SubflowNodeModel model, boolean fullCopy) {
		super(model);
		subflowSets = new SubflowSet[model.subflowSets.length];
		for (int i = 0; i < subflowSets.length; i++) {
			ViewLayout layout = model.subflowSets[i].getLayout();
			subflowSets[i] = new SubflowSet();
			subflowSets[i].layout = fullCopy ? layout.fullCopy() : layout.copy();
		}
		setInOutNode();
	}

	protected ViewLayout createDefaultViewLayout(FlowLayout layout, Dimension nodeSize, Point offset) {
		return new ViewLayout(layout, nodeSize, offset);
	}

	/**
	 * Tunnel models are shared singletons, so identity comparison finds them.
	 */
	private void setInOutNode() {
		for (SubflowSet set : subflowSets) {
			for (Object obj : set.getGraph().getVertices()) {
				FlowNode node = (FlowNode) obj;
				if (set.in == null && node.getModel() == TunnelNodeModel.inModel) {
					set.in = node;
				} else if (set.out == null && node.getModel() == TunnelNodeModel.outModel) {
					set.out = node;
				}
			}
		}
	}

	public SubflowSet getSubflowSet() {
		return subflowSets[0];
	}

	public SubflowSet[] getSubflowSets() {
		return subflowSets;
	}

	public FlowNode getIn() {
		return getSubflowSet().in;
	}

	public FlowNode getOut() {
		return getSubflowSet().out;
	}

	public void setParentNode(FlowNode parent) {
		for (SubflowSet set : subflowSets) {
			set.getGraph().setParentNode(parent);
		}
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

	public boolean isInOutConnected() {
		return getSubflowSet().isInOutConnected();
	}

	/**
	 * Script of the first set's flow, one node command after another.
	 */
	public String getFlowCommand(boolean forDebug, FlowRunOption option) {
		return getSubflowSet().getCommand(forDebug, option);
	}

	@Override
	public String getCommandImpl(boolean forDebug, FlowRunOption option) {
		return getFlowCommand(forDebug, option);
	}

	@Override
	public String getDefaultTitle() {
		return "BOX";
	}

	@Override
	public Icon getIcon() {
		return FileResource.getIcon("img/node/box.png");
	}

	@Override
	public Icon getSmallIcon() {
		return FileResource.getIcon("img/node/box.png", 16);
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
	public NodeModel copy() {
		return new SubflowNodeModel(this, false);
	}

	@Override
	public NodeModel fullCopy() {
		return new SubflowNodeModel(this, true);
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}

	/**
	 * Two boxes are never the same model, even with the same script.
	 */
	@Override
	public boolean equals(Object obj) {
		return this == obj;
	}

	/**
	 * One flow of a subflow node: its layout and its in and out tunnel nodes.
	 */
	public static class SubflowSet {
		private ViewLayout layout;
		private FlowNode in, out;

		public ViewLayout getLayout() {
			return layout;
		}

		public FlowGraph getGraph() {
			return layout.getGraph();
		}

		/**
		 * The stream that ends at out, starting at in when the flow is connected.
		 */
		public List<FlowNode> getFlow() {
			return FlowUtil.getStreamSimple(out);
		}

		/**
		 * A nested subflow on this flow that is not itself connected makes the whole flow
		 * unconnected, checked recursively.
		 */
		public boolean isInOutConnected() {
			if (out == null) {
				return false;
			}
			for (FlowNode node : getFlow()) {
				if (node.getModel().isSubflow() && !((SubflowNodeModel) node.getModel()).isInOutConnected()) {
					return false;
				}
			}
			return FlowUtil.isHeadInNode(out);
		}

		/**
		 * Empty unless the flow reaches out from in; otherwise the commands of the enabled nodes
		 * from in to out, each ending with a newline (a blank line between nodes when the option
		 * inserts new lines).
		 */
		public String getCommand(boolean forDebug, FlowRunOption option) {
			if (!isInOutConnected()) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			for (FlowNode node : getFlow()) {
				NodeModel model = node.getModel();
				if (model.isDisabled() || !model.hasCommand()) {
					continue;
				}
				if (sb.length() > 0 && option.isInsertNewLine()) {
					sb.append(RUtility.NEWLINE);
				}
				sb.append(RUtility.appendNewLine(model.getCommand(forDebug, option)));
			}
			return sb.toString();
		}
	}
}
