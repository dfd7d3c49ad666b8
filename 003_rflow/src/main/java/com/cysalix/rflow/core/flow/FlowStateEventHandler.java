/*
 * Callback for FlowStateEvent notifications about FlowState property changes.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.ui.common.event.EventHandler;

public interface FlowStateEventHandler extends EventHandler {
	
	public void flowStateChanged(FlowStateEvent evt);

}
