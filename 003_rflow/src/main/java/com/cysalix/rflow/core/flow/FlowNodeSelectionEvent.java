/*
 * Carries a SubflowState to its handlers; dispatch passes this event to each handler's
 * flowSelectionChanged.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.ui.common.event.Event;

public class FlowNodeSelectionEvent extends Event<FlowNodeSelectionEventHandler> {

	private SubflowState state;

	public FlowNodeSelectionEvent(SubflowState state) {
		this.state = state;
	}

	public SubflowState getState() {
		return state;
	}

	@Override
	public void dispatch(FlowNodeSelectionEventHandler handler) {
		handler.flowSelectionChanged(this);
	}

}
