/*
 * Directed edge between two vertices, passed unchanged to the sparse-edge base constructor.
 */
package com.cysalix.rflow.flow.model;

import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.graph.impl.DirectedSparseEdge;

public class FlowEdge extends DirectedSparseEdge {

	public FlowEdge(Vertex from, Vertex to) {
		super(from, to);
	}
}
