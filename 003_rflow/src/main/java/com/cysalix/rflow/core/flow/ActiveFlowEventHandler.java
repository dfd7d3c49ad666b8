/*
 * Callback that ActiveFlowEvent.dispatch invokes, passing the event that carries the flow model.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.ui.common.event.EventHandler;

@Deprecated
public interface ActiveFlowEventHandler extends EventHandler {
	void flowChanged(ActiveFlowEvent event);
}
