/*
 * Sparse graph that tells registered listeners about an addition or removal before it happens. The
 * single-element add and remove overrides call fireGraphChanged first and only then the base
 * method. As a result, listeners still see the graph in its prior state. removeAllVertices sends
 * one REMOVE notice for each current vertex before clearing.
 */
package com.cysalix.rflow.flow.model;

import edu.uci.ics.jung.graph.Edge;
import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.graph.impl.SparseGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * プログラム（フロー）に相当するグラフクラス.
 * 
 */
public class FlowGraph extends SparseGraph {
	public enum GraphChangeType {
		ADD, REMOVE
	}

	/**
	 * グラフが変化する前に通知するリスナー.
	 * 
	 */
	public interface GraphWillChangeListener {
		void graphWillChange(Object graphElement, GraphChangeType type,
				FlowGraph graph);
	}

	/**
	 * Listeners are kept in registration order; one added twice is notified twice.
	 */
	List<GraphWillChangeListener> graphWillChangeListener = new ArrayList<GraphWillChangeListener>();

	/**
	 * 頂点を追加するメソッド.
	 */
	@Override
	public Vertex addVertex(Vertex v) {
		fireGraphChanged(v, GraphChangeType.ADD, this);
		return super.addVertex(v);
	}

	/**
	 * 辺を追加するメソッド.
	 */
	@Override
	public Edge addEdge(Edge e) {
		fireGraphChanged(e, GraphChangeType.ADD, this);
		return super.addEdge(e);
	}

	/**
	 * 辺を削除するメソッド.
	 */
	@Override
	public void removeEdge(Edge e) {
		fireGraphChanged(e, GraphChangeType.REMOVE, this);
		super.removeEdge(e);
	}

	/**
	 * 複数の辺を削除するメソッド.
	 */
	@Override
	public void removeEdges(Set edges) {
		super.removeEdges(edges);
	}

	/**
	 * すべての辺を削除するメソッド.
	 */
	@Override
	public void removeAllEdges() {
		super.removeAllEdges();
	}

	/**
	 * 頂点を削除するメソッド.
	 */
	@Override
	public void removeVertex(Vertex v) {
		fireGraphChanged(v, GraphChangeType.REMOVE, this);
		super.removeVertex(v);
	}

	/**
	 * 複数の頂点を削除するメソッド.
	 */
	@Override
	public void removeVertices(Set vertices) {
		super.removeVertices(vertices);
	}

	/**
	 * すべての頂点を削除するメソッド.
	 */
	@Override
	public void removeAllVertices() {
		// Each vertex is cast to FlowNode, so this assumes the graph holds only FlowNode vertices;
		// any other kind throws ClassCastException before anything is removed.
		for (Object o : getVertices()) {
			fireGraphChanged((FlowNode) o, GraphChangeType.REMOVE, this);
		}
		super.removeAllVertices();
	}

	public void addGraphWillChangeListener(GraphWillChangeListener l) {
		graphWillChangeListener.add(l);
	}

	private void fireGraphChanged(Object graphElement, GraphChangeType type,
			FlowGraph graph) {
		// Runs synchronously in registration order. A listener that throws stops the loop, and
		// because the base call comes after it, the change is then not applied.
		for (GraphWillChangeListener l : graphWillChangeListener) {
			l.graphWillChange(graphElement, type, graph);
		}
	}

}
