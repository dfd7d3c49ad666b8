/*
 * Event carrying a FlowModel; dispatch passes the event itself to the handler's flowChanged, which
 * reads the model back through getFlowModel.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.ui.common.event.Event;

@Deprecated
public class ActiveFlowEvent extends Event<ActiveFlowEventHandler> {
	private FlowModel flowModel;
	
	public ActiveFlowEvent(FlowModel model) {
		flowModel = model;
	}

	public FlowModel getFlowModel() {
		return flowModel;
	}

	@Override
	public void dispatch(ActiveFlowEventHandler handler) {
		handler.flowChanged(this);
	}
}
