/*
 * Callback that FlowNodeSelectionEvent.dispatch invokes with the event.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.ui.common.event.EventHandler;

public interface FlowNodeSelectionEventHandler extends EventHandler {

	public abstract void flowSelectionChanged(FlowNodeSelectionEvent event);

}
