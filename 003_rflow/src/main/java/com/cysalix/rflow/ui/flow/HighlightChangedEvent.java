package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.core.flow.FlowState;
import com.cysalix.rflow.ui.common.event.SimpleEvent;

/**
 * Sent when the highlighted nodes of a flow state change.
 */
public class HighlightChangedEvent extends SimpleEvent {
	private final FlowState state;

	/**
	 * The state is kept as given and never replaced.
	 */
	public HighlightChangedEvent(FlowState state) {
		this.state = state;
	}

	public FlowState getState() {
		return state;
	}
}
