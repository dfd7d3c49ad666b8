/*
 * Callback that FlowGraph invokes just before it removes a node.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.ui.common.event.EventHandler;

public interface FlowGraphEventHandler extends EventHandler {

	public void nodeWillBeRemoved(FlowGraphEvent event);

}
