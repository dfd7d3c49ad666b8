/*
 * Keeps a JUNG sparse graph of flow nodes together with a deque that records vertex order, where
 * the last element counts as the top. Adding a vertex appends it to the deque, and toTop moves a
 * vertex to the end. Removing a vertex first notifies FlowGraphEventHandlers, then drops it from
 * the deque and from the graph. A private listener, registered in the constructor, subscribes to
 * each added node's model and forwards its events to this graph's NodeModelEventHandlers. Nested
 * graphs get their FlowModel through the parent node's graph.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.node.NodeModelEvent;
import com.cysalix.rflow.node.NodeModelEventHandler;
import com.cysalix.rflow.ui.common.event.EventSupport;

import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.graph.event.GraphEvent;
import edu.uci.ics.jung.graph.event.GraphEventListener;
import edu.uci.ics.jung.graph.event.GraphEventType;
import edu.uci.ics.jung.graph.impl.SparseGraph;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

public class FlowGraph extends SparseGraph {

	private FlowModel flowModel;
	private FlowNode parentNode = null;
	/**
	 * Holds insertion order, changed only by toTop. The plain iterator walks from first added to
	 * top, and the reverse iterator walks from top down.
	 */
	private Deque<Vertex> vertexList = new ArrayDeque<Vertex>();
	private boolean adjusting;

	private EventSupport<FlowGraphEvent, FlowGraphEventHandler> graphEventSupport = 
			new EventSupport<FlowGraphEvent, FlowGraphEventHandler>();
	private EventSupport<NodeModelEvent, NodeModelEventHandler> eventSupport =
			new EventSupport<NodeModelEvent, NodeModelEventHandler>();

	public FlowGraph() {
		// Listens for single add and remove events, so each vertex added afterwards has its model
		// hooked to the forwarding handler.
		addListener(new GraphEventHandler(), GraphEventType.ALL_SINGLE_EVENTS);
	}
	public boolean isRootGraph() {
		return parentNode == null || parentNode.isRootNode();
	}
	public void setParentNode(FlowNode parentNode) {
		this.parentNode = parentNode;
	}
	public FlowNode getParentNode() {
		return parentNode;
	}
	public void setFlowModel(FlowModel flowModel) {
		this.flowModel = flowModel;
	}
	public FlowModel getFlowModel() {
		// A non-root graph uses no model of its own. The lookup recurses up through parent graphs
		// and returns null when a parent node has no graph.
		if(!isRootGraph()) {
			FlowGraph parentGraph = getParentNode().getGraph();
			return parentGraph == null ? null : parentGraph.getFlowModel();
		} else {
			return flowModel;
		}
	}
	public void setAdjusting(boolean adjusting) {
		this.adjusting = adjusting;
	}
	public boolean isAdjusting() {
		return adjusting;
	}
	public boolean contains(Vertex v) {
		// Membership is tested through the vertex's own graph reference rather than a set lookup,
		// and a null vertex gives false.
		return v != null && v.getGraph() == this;
	}

	public Iterator<Vertex> getVertexIterator() {
		return vertexList.iterator();
	}
	public Iterator<Vertex> getReverseVertexIterator() {
		return vertexList.descendingIterator();
	}
	public Deque<Vertex> getVertexList() {
		// Returns a copy, so callers can change it without affecting this graph's order.
		return new ArrayDeque<Vertex>(vertexList);
	}
	public void toTop(Vertex v) {
		if(vertexList.remove(v)) {
			vertexList.addLast(v);
		}
	}
	public Vertex addVertex(Vertex vertex) {
		vertexList.add(vertex);
		return super.addVertex(vertex);
	}
	public void removeVertex(Vertex v) {
		// Handlers are told before the removal, so the node is still in the graph while they run.
		// The cast means only FlowNode vertices can be removed.
		graphEventSupport.dispatchEvent(new FlowGraphEvent((FlowNode) v));
		vertexList.remove(v);
		super.removeVertex(v);
	}

	public void addGraphEventHandler(FlowGraphEventHandler handler) {
		graphEventSupport.addEventHandler(handler);
	}
	public void removeGraphEventHandler(FlowGraphEventHandler handler) {
		graphEventSupport.removeEventHandler(handler);
	}

	public void addNodeModelEventHandler(NodeModelEventHandler handler) {
		eventSupport.addEventHandler(handler);
	}
	public void removeNodeModelEventHandler(NodeModelEventHandler handler) {
		eventSupport.removeEventHandler(handler);
	}

	private class GraphEventHandler implements NodeModelEventHandler, GraphEventListener {
		@Override
		public void nodeModelChanged(NodeModelEvent e) {
			eventSupport.dispatchEvent(e);
		}
		@Override
		public void edgeAdded(GraphEvent e) {
		}
		@Override
		public void edgeRemoved(GraphEvent e) {
		}
		@Override
		public void vertexAdded(GraphEvent e) {
			FlowNode node = (FlowNode) e.getGraphElement();
			node.getModel().addNodeModelEventHandler(this);
		}
		@Override
		public void vertexRemoved(GraphEvent e) {
			FlowNode node = (FlowNode) e.getGraphElement();
			node.getModel().removeNodeModelEventHandler(this);
		}
	}
}
