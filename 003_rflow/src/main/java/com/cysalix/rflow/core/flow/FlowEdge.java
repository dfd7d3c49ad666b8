/*
 * Directed JUNG graph edge between flow nodes, whose endpoint getters return FlowNode.
 */
package com.cysalix.rflow.core.flow;

import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.graph.impl.DirectedSparseEdge;

public class FlowEdge extends DirectedSparseEdge {

    public FlowEdge(Vertex source, Vertex dest) {
        super(source, dest);
    }

    /**
     * @see edu.uci.ics.jung.graph.impl.DirectedSparseEdge#getSource()
     */
    @Override
    public FlowNode getSource() {
        // The cast throws ClassCastException if the edge was built with a vertex that is not a
        // FlowNode.
        return (FlowNode) super.getSource();
    }

    /**
     * @see edu.uci.ics.jung.graph.impl.DirectedSparseEdge#getDest()
     */
    @Override
    public FlowNode getDest() {
        return (FlowNode) super.getDest();
    }
}
