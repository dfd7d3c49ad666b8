/*
 * Marks a stretch of a flow by its first and last node.
 */
package com.cysalix.rflow.core.flow;

public class FlowSegment {
    private FlowNode start;
    private FlowNode end;

    public FlowSegment(FlowNode start, FlowNode end) {
        this.start = start;
        this.end = end;
    }

    public FlowNode getStart() {
        return start;
    }

    public FlowNode getEnd() {
        return end;
    }

    /**
     * Compares references, so two distinct node objects never count as one node, even if they are
     * equal.
     */
    public boolean isSingleNode() {
        return start == end;
    }
}
