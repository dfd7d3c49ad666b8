/*
 * Receives a flow node whose model or subflow model changed.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.core.flow.FlowNode;

public interface NodeModelChangeListener {
    void nodeModelChanged(FlowNode source);
    void subflowNodeModelChanged(FlowNode source);
}
