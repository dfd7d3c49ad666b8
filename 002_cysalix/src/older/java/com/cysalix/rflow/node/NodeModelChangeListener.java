/*
 * Callback for a flow node's model being replaced, given the old and new models, and for a subflow
 * node's model changing.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.flow.model.FlowNode;

public interface NodeModelChangeListener
{
    void nodeModelChanged(FlowNode node, NodeModel old, NodeModel current);

    void subflowNodeModelChanged(FlowNode nodeFromModel);
}
