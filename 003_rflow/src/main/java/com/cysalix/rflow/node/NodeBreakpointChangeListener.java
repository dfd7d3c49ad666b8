/*
 * Callback for a change in a flow node's breakpoint, given the old value oldc and the new value c.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.core.flow.FlowNode;

public interface NodeBreakpointChangeListener {
    public void nodeBreakpointChanged(FlowNode node, int oldc, int c);
}
