/*
 * An event that carries a flow error, the node it belongs to, and whether it was added or removed.
 */
package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.core.flow.FlowError;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.ui.common.event.SimpleEvent;

public class FlowErrorEvent extends SimpleEvent {

    
    public static final int ADDED = 0;
    public static final int REMOVED = 1;
    
    private FlowNode node;
    private FlowError error;
    /**
     * Holds ADDED or REMOVED as given to the constructor; other values are not rejected.
     */
    private int type;
    
    public FlowErrorEvent(FlowNode node, FlowError error, int type) {
        this.node = node;
        this.error = error;
        this.type = type;
    }

    public FlowNode getNode() {
        return node;
    }

    public FlowError getError() {
        return error;
    }

    public int getType() {
        return type;
    }
}
