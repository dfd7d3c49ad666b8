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
 * Treated View Layout information of FlowViewer.
 */
public class ViewLayout {	

	/**
	 * Used both as the first node's position and as the spacing between nodes.
	 */
	private static final Point DEFAULT_FIRSTNODE_POINT = new Point(80, 80);
	
	private FlowGraph graph;
	private Map<Vertex, Point2D> locationMap;
	private Dimension size;
	private Point offset;
	
	public ViewLayout(FlowGraph graph, Map<Vertex, Point2D> locationMap, Dimension size, Point offset) {
		this.graph = graph;
		this.locationMap = locationMap;
		this.size = size;
		this.offset = offset;
	}
	
	/**
	 * Generates a view layout from the given NodeModel array.
	 * @param models
	 */
	public ViewLayout(NodeModel[] models) {
		this.graph = new FlowGraph();
		
		FlowNode lastNode = null;
		this.locationMap = new HashMap<Vertex, Point2D>();
		int hSpace = DEFAULT_FIRSTNODE_POINT.x;
		int vSpace = DEFAULT_FIRSTNODE_POINT.y;
		int x = hSpace;
		for (NodeModel model : models) {
			FlowNode node = new FlowNode(model);
			graph.addVertex(node);
			// simple new point for now.
			locationMap.put(node, new Point(x, vSpace));
			x += hSpace;
			
			if (lastNode != null) {
				graph.addEdge(new FlowEdge(lastNode, node));
			}
			lastNode = node;
		}
		this.size = new Dimension((models.length + 1)*hSpace, vSpace*2);
		this.offset = new Point();
	}

	/**
	 * Cloning constructor
	 * This is use to clone from another ViewLayout
	 * @param layout
	 * @param fullCopy true if the model is also cloned fully down to it's properties.
	 */
	private ViewLayout(ViewLayout layout, boolean fullCopy) {
		this.graph = new FlowGraph();
		this.locationMap = new HashMap<Vertex, Point2D>();
		this.size = (Dimension) layout.getSize().clone();
		this.offset = (Point) layout.getOffset().clone();
		Map<FlowNode, FlowNode> nodeMap = new HashMap<FlowNode, FlowNode>();
		for (Object o : layout.getGraph().getVertices()) {
			FlowNode node = (FlowNode)o;
			FlowNode newNode = fullCopy ? node.fullCopy() : node.copy();
			graph.addVertex(newNode);
			locationMap.put(newNode, layout.getLocation(node));
			nodeMap.put(node, newNode);
		}
		for (Object o : layout.getGraph().getEdges()) {
			FlowEdge e = (FlowEdge)o;
			graph.addEdge(new FlowEdge(nodeMap.get(e.getSource()), nodeMap.get(e.getDest())));
		}
	}
	
	/**
	 * @return the graph
	 */
	public FlowGraph getGraph() {
		return graph;
	}

	/**
	 * @return the locationMap
	 */
	public Map<Vertex, Point2D> getLocationMap() {
		return locationMap;
	}

	/**
	 * @return the size
	 */
	public Dimension getSize() {
		return size;
	}

	/**
	 * @return the offset
	 */
	public Point getOffset() {
		return offset;
	}

	/**
	 * Gets the location of the node.
	 * @param node
	 * @return the point data
	 */
	public Point2D getLocation(Vertex node) {
		return locationMap.get(node);
	}
	
	/**
	 * Gets the location of the node with offset data applied.
	 * @param node
	 * @return the point data
	 */
	public Point2D getOffsetLocation(Vertex node) {
		Point2D p = locationMap.get(node);
		return new Point2D.Double(p.getX()+offset.x, p.getY()+offset.y);
	}
	
	public static Point getDefaultFirstnodePoint() {
		return (Point) DEFAULT_FIRSTNODE_POINT.clone();
	}
	
	public ViewLayout copy() {
		return new ViewLayout(this, false);
	}
	
	public ViewLayout fullCopy() {
		return new ViewLayout(this, true);
	}
}
