/*
 * Extends the sparse graph so that it keeps its vertices in an ordered list and tells registered
 * listeners about each add or remove before the base graph applies it. The list keeps insertion
 * order, and toTop moves a vertex to its end; itemStateChanged calls toTop whenever an item
 * selection picks a vertex. A graph with no parent node is the root; a nested graph records the
 * node that owns it, and FlowNode climbs these links to reach enclosing nodes.
 */
package com.cysalix.rflow.flow.model;

import edu.uci.ics.jung.graph.Edge;
import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.graph.impl.SparseGraph;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class FlowGraph extends SparseGraph implements ItemListener {
	// フローを構成するグラフ
	// SparseGraphを継承し、頂点の順序を保持するvertexListとgraphWillChangeListenerを追加

	public enum GraphChangeType {ADD, REMOVE};
	/**
	 * Called before the element is added or removed, so the graph still shows its earlier state
	 * during the callback.
	 */
	public interface GraphWillChangeListener {
		void graphWillChange(Object graphElement, GraphChangeType type, FlowGraph graph);
	}

	private FlowNode parentNode = null;
	/**
	 * Order kept beside the base graph's own vertex set; addVertex appends and removeVertex drops.
	 */
	private LinkedList<Vertex> vertexList = new LinkedList<Vertex>();

	List<GraphWillChangeListener> graphWillChangeListener = new ArrayList<GraphWillChangeListener>();

	/**
	 * Only a nested graph has parentNode set, so a null parent marks the root.
	 */
	public boolean isRootGraph() {
		if(parentNode == null) {
			return true;
		}
		return false;
	}

	public void setParentNode(FlowNode parentNode) {
		this.parentNode = parentNode;
	}

	public FlowNode getParentNode() {
		return parentNode;
	}

	/**
	 * Live iterator over the internal list, unlike getVertexList, which returns a separate copy.
	 */
	public Iterator<Vertex> getVertexIterator() {
		return vertexList.iterator();
	}

	public LinkedList<Vertex> getVertexList() {
		return new LinkedList<Vertex>(vertexList);
	}

	/**
	 * Removes the vertex and appends it at the end, so [a,b,c] becomes [b,c,a] for toTop(a); an
	 * unknown vertex is left out rather than added.
	 */
	public void toTop(Vertex v) {
		if(vertexList.remove(v)) {
			vertexList.addLast(v);
		}
	}

	/**
	 * Listeners fire first, then the vertex is appended to the order list, then the base graph
	 * records it.
	 */
	public Vertex addVertex(Vertex v) {
		fireGraphWillChange(v, GraphChangeType.ADD, this);
		vertexList.add(v);
		return super.addVertex(v);
	}

	public Edge addEdge(Edge e) {
		fireGraphWillChange(e, GraphChangeType.ADD, this);
		return super.addEdge(e);
	}

	public void removeEdge(Edge e) {
		fireGraphWillChange(e, GraphChangeType.REMOVE, this);
		super.removeEdge(e);
	}

	public void removeEdges(Set edges) {
		super.removeEdges(edges);
	}

	public void removeAllEdges() {
		super.removeAllEdges();
	}

	public void removeVertex(Vertex v) {
		fireGraphWillChange(v, GraphChangeType.REMOVE, this);
		vertexList.remove(v);
		super.removeVertex(v);
	}

	public void removeVertices(Set vertices) {
		super.removeVertices(vertices);
	}

	/**
	 * Each vertex is cast to FlowNode for the REMOVE notice, so every vertex here must be a
	 * FlowNode.
	 */
	public void removeAllVertices() {
		for(Object o : getVertices()) {
			fireGraphWillChange((FlowNode) o, GraphChangeType.REMOVE, this);
		}
		super.removeAllVertices();
	}

	public void addGraphWillChangeListener(GraphWillChangeListener l) {
		graphWillChangeListener.add(l);
	}

	/**
	 * Listeners run in the order they were registered.
	 */
	private void fireGraphWillChange(Object graphElement, GraphChangeType type, FlowGraph graph) {
		for(GraphWillChangeListener l : graphWillChangeListener) {
			l.graphWillChange(graphElement, type, graph);
		}
	}

	/**
	 * Deselection events and items that are not vertices are ignored.
	 */
	public void itemStateChanged(ItemEvent e) {
		if(e.getStateChange() == ItemEvent.SELECTED && e.getItem() instanceof Vertex) {
			toTop((Vertex) e.getItem());
		}
	}
}
