/*
 * Holds a view's graph, its vertex positions and its canvas size, either passed in whole or built
 * from an array of node models. The building constructor wraps each model in a FlowNode, places
 * the nodes left to right in a single row, and links each one to the node before it with a
 * FlowEdge. The getters return the stored objects themselves.
 */
package com.cysalix.rflow.flow;

import com.cysalix.rflow.flow.model.FlowEdge;
import com.cysalix.rflow.flow.model.FlowGraph;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.node.NodeModel;

import edu.uci.ics.jung.graph.Vertex;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

/**
 * ビューの状態を格納したオブジェクト.
 * 
 */
public class ViewLayout {
	private static final Point DEFAULT_FIRSTNODE_POINT = new Point(80, 80);

	private FlowGraph graph;
	private Map<Vertex, Point2D> locationMap;
	private Dimension size;

	public ViewLayout(FlowGraph graph, Map<Vertex, Point2D> locationMap,
			Dimension size) {
		this.graph = graph;
		this.locationMap = locationMap;
		this.size = size;
	}

	public ViewLayout(NodeModel[] models) {
		graph = new FlowGraph();

		FlowNode lastNode = null;
		locationMap = new HashMap<Vertex, Point2D>();
		final int hSpace = DEFAULT_FIRSTNODE_POINT.x;
		final int vSpace = DEFAULT_FIRSTNODE_POINT.y;

		// x starts at 80 and grows by 80 per model, so three models land at (80,80), (160,80) and
		// (240,80). The size is then (3+1)*80 by 2*80, which is 320 by 160. An empty array gives
		// no nodes and a size of 80 by 160.
		for (int x = hSpace, i = 0; i < models.length; x += hSpace, i++) {
			NodeModel model = models[i];
			FlowNode node = new FlowNode(model);
			graph.addVertex(node);
			locationMap.put(node, new Point(x, vSpace));

			if (lastNode != null) {
				graph.addEdge(new FlowEdge(lastNode, node));
			}
			lastNode = node;
		}
		size = new Dimension((models.length + 1) * hSpace, vSpace * 2);
	}

	public FlowGraph getGraph() {
		return graph;
	}

	public Map<Vertex, Point2D> getLocationMap() {
		return locationMap;
	}

	public Dimension getSize() {
		return size;
	}

	public static Point getDefaultFirstnodePoint() {
		// Returns a clone because Point is mutable and the constant is shared.
		return (Point) DEFAULT_FIRSTNODE_POINT.clone();
	}
}
