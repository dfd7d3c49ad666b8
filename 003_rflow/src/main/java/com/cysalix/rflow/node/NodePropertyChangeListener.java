/*
 * Callback notified when a property of a flow node changes.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.core.flow.FlowNode;

public interface NodePropertyChangeListener {
    public void nodePropertyChanged(FlowNode node);
}
