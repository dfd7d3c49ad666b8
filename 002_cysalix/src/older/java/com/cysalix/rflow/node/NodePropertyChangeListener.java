/*
 * Callback for a flow node's property being replaced, given the old and new properties.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.flow.model.FlowNode;

public interface NodePropertyChangeListener
{
    void nodePropertyChanged(FlowNode node, NodeProperty old, NodeProperty current);
}
