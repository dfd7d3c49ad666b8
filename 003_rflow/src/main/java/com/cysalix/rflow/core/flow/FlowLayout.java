/*
 * Places flow nodes at coordinates stored as user data on each vertex, instead of computing
 * positions step by step. Callers create a node's coordinates with initLocation or addVertex
 * before moving it, and may snap positions to a grid spaced gridDist apart. Wrapping batch moves
 * in beginNodesMove and endNodesMove makes listeners receive a single state change. Helpers
 * compute centroids, bounding boxes and an x-then-y ordering from the stored locations.
 */
package com.cysalix.rflow.core.flow;

import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.utils.UserData;
import edu.uci.ics.jung.visualization.AbstractLayout;
import edu.uci.ics.jung.visualization.Coordinates;
import edu.uci.ics.jung.visualization.LayoutMutable;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Set;

public class FlowLayout extends AbstractLayout implements LayoutMutable {

	private Comparator<FlowNode> layoutNodeComparator;
	private boolean movingNodes;
	private int gridDist = 10;

	public FlowLayout(FlowGraph graph) {
		super(graph);
	}

	protected void initializeLocations() {
	}

	/**
	 * Averages the stored locations. An empty iterable leaves count at zero, which gives NaN
	 * coordinates.
	 */
	public Point2D getCentroid(Iterable<FlowNode> centroidNodes) {
		double x = 0;
		double y = 0;
		int count = 0;
		for(FlowNode node : centroidNodes) {
			Point2D location = getLocation(node);
			x += location.getX();
			y += location.getY();
			++count;
		}
		return new Point2D.Float((float) (x / count), (float) (y / count));
	}

	public void advancePositions() {
	}

	public FlowGraph getGraph() {
		return (FlowGraph) super.getGraph();
	}

	protected void initialize_local_vertex(Vertex v) {
	}
	/**
	 * Nothing is stepped. The layout counts as finished at once, and positions change only through
	 * explicit moves.
	 */
	public boolean incrementsAreDone() {
		return true;
	}
	public boolean isIncremental() {
		return false;
	}
	public void restart() {
	}
	
	public void addVertex(Vertex v, double x, double y) {
		// Coordinates must exist before forceMove runs, and the given position is not snapped to
		// the grid.
		initLocation(v);
		forceMove(v, x, y);
	}
	public void initLocation(Vertex v) {
		Coordinates coord = getCoordinates(v);
		// Only a vertex with no coordinates under the base key gets a new set, so existing
		// positions are kept.
		if(coord == null) {
			coord = new Coordinates();
			v.addUserDatum(getBaseKey(), coord, UserData.REMOVE);
		}
	}

	public void update() {
		try {
			for(Vertex node : (Set<Vertex>) getGraph().getVertices()) {
				Coordinates coord = getCoordinates(node);
				if(coord == null) {
					coord = new Coordinates();
					node.addUserDatum(getBaseKey(), coord, UserData.REMOVE);
					initializeLocation(node, coord, getCurrentSize());
					initialize_local_vertex(node);
				}
			}
		} catch (ConcurrentModificationException cme) {
			// the vertex set changed while iterating; start over
			update();
		}
		initialize_local();
	}

	public boolean forceMoveOnGrid(Vertex vertex, double x, double y) {
		// Returns false without moving when the vertex already sits on the snapped point. The
		// vertex must already have coordinates.
		Point point = getPointOnGrid(x, y);
		Coordinates vertLoc = getCoordinates(vertex);

		if(vertLoc.getX() == point.x && vertLoc.getY() == point.y) {
			return false;
		} else {
			super.forceMove(vertex, point.x, point.y);
			return true;
		}
	}

	/**
	 * Rounds to the nearest grid multiple. With gridDist 10, x 27 has remainder 7, which is not
	 * below 5, so it becomes 27 - 7 + 10 = 30, while 23 becomes 20. The final int cast drops any
	 * fraction.
	 */
	public Point getPointOnGrid(double x, double y) {
		int remX = (int) x % gridDist;
		int remY = (int) y % gridDist;
		double x2 = remX < gridDist / 2 ? x - remX : x - remX + gridDist;
		double y2 = remY < gridDist / 2 ? y - remY : y - remY + gridDist;
		return new Point((int) x2, (int) y2);
	}

	public Rectangle getLayoutSize() {
		Set loadNodes = getGraph().getVertices();
		if(loadNodes.size() > 0) {
			return getVertexRect(loadNodes);
		} else {
			return new Rectangle();
		}
	}

	public Rectangle getVertexRect(Iterable<FlowNode> nodes) {
		if(!nodes.iterator().hasNext()) {
			return new Rectangle();
		}

		double left = Double.MAX_VALUE;
		double top = Double.MAX_VALUE;
		double right = 0;
		double bottom = 0;

		for(FlowNode node : nodes) {
			Point2D location = getLocation(node);
			if(location != null) {
				if(location.getX() < left) 
					left = location.getX();
				if(location.getY() < top) 
					top = location.getY();
				if(location.getX() > right) 
					right = location.getX();
				if(location.getY() > bottom) 
					bottom = location.getY();
			}
		}
		// Builds the box from the truncated extremes of the nodes that have a location. For
		// example, locations (10,20) and (40,5) give x 10, y 5, width 30 and height 15.
		return new Rectangle((int) left, (int) top, (int) right - (int) left, (int) bottom - (int) top);
	}

	public int getGridDistance() {
		return gridDist;
	}

	public void setGridDistance(int gridDist) {
		this.gridDist = gridDist;
	}

	public void beginNodesMove() {
		movingNodes = true;
	}
	public void endNodesMove() {
		movingNodes = false;
		// Fires once after the batch, because fireStateChanged was silenced while movingNodes was
		// set.
		fireStateChanged();
	}
	@Override
	public void fireStateChanged() {
		if(movingNodes) {
			return;
		}
		super.fireStateChanged();
	}

	public Comparator<FlowNode> getLayoutNodeComparator() {
		// Created on first use and then reused.
		if(layoutNodeComparator == null) {
			layoutNodeComparator = new LayoutNodeComparator();
		}
		return layoutNodeComparator;
	}

	private class LayoutNodeComparator implements Comparator<FlowNode> {
		public int compare(FlowNode node1, FlowNode node2) {
			Point2D loc1 = getLocation(node1);
			Point2D loc2 = getLocation(node2);
			// Nodes with no location sort after nodes that have one, and two nodes without a
			// location compare as equal.
			if(loc2 == null) {
				return loc1 == null ? 0 : -1;
			} else if(loc1 == null) {
				return 1;
			}
			if(loc1.getX() < loc2.getX()) {
				return -1;
			} else if(loc1.getX() > loc2.getX()) {
				return 1;
			}
			if(loc1.getY() < loc2.getY()) {
				return -1;
			} else if(loc1.getY() > loc2.getY()) {
				return 1;
			}
			return 0;
		}
	}
}
