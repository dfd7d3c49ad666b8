/*
 * Lays out list subflows by placing each node on one horizontal row according to its position in
 * the chain of previous-node links, ignoring stored coordinates. The converting constructor moves
 * the nodes of another layout's graph into a new graph and rebuilds their edges.
 */
package com.cysalix.rflow.core.flow;

import edu.uci.ics.jung.graph.Vertex;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * リスト用のグラフレイアウト。
 * <p>
 *
 *
 */
public class ListViewLayout extends ViewLayout {

	public ListViewLayout(FlowLayout graphLayout, Dimension size, Point offset) {
		super(graphLayout, size, offset);
	}

	public ListViewLayout(ViewLayout layout) {
		FlowGraph g = this.createGraph();
		this.layout = new FlowLayout(g);
		// Size and offset are cloned so this layout does not share those mutable objects with the
		// source layout.
		this.size = (Dimension)layout.getSize().clone();
		this.offset = (Point)layout.getOffset().clone();

		// 元のグラフの内容を保存して、その後グラフ構造を再構築する

		Set<FlowNode> nodessave = new HashSet<FlowNode>(layout.getGraph().getVertices());
		Set<FlowEdge> edgesave = new HashSet<FlowEdge>(layout.getGraph().getEdges());

		// The source graph is emptied only after its nodes and edges have been copied into sets,
		// so the nodes are moved rather than shared. Their positions are still read from the old
		// layout.
		layout.getGraph().removeAllVertices();
		for(FlowNode node : nodessave) {
			g.addVertex(node);
			Point2D crr = layout.getLocation(node);
			this.layout.addVertex(node, crr.getX(), crr.getY());
		}

		for(FlowEdge e : edgesave) {
			// Edges are recreated as new FlowEdge objects between the same endpoints, rather than
			// reusing the edges removed with the old vertices.
			FlowEdge edge = new FlowEdge(e.getSource(), e.getDest());
			g.addEdge(edge);
		}
	}

	public ListViewLayout(ViewLayout layout, boolean deepcopy) {
		super(layout, deepcopy);
	}

	/**
	 * list専用の表示位置移動
	 * @param vertex
	 * @return
	 */
	@Override
	public Point2D getLocation(Vertex vertex) {
		// Counts the node itself plus every node reached through previous-node links. With x =
		// offset.x + 80·count and y = offset.y + 80, the third node in a chain with offset (10,20)
		// lands at (250,100).
		FlowNode node = (FlowNode)vertex;
		int mcount = 0;
		while(node!=null) {
			mcount++;
			node = node.getPreviousNode();
		}
		Point offset = getOffset();
		return new Point2D.Float(offset.x + mcount*80, offset.y + 80);
	}

	@Override
	public ViewLayout copy() {
		// copy and fullCopy differ only in the deepcopy flag passed to the superclass copy
		// constructor: false here, true in fullCopy.
		return new ListViewLayout(this, false);
	}

	@Override
	public ViewLayout fullCopy() {
		return new ListViewLayout(this, true);
	}
}
