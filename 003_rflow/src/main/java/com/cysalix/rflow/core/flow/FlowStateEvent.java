/*
 * Carries which FlowState property changed and the state itself; dispatch forwards it to
 * flowStateChanged.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.ui.common.event.Event;

public class FlowStateEvent extends Event<FlowStateEventHandler> {

	/**
	 * FlowState fills this with one of its PROPERTY_ constants.
	 */
	private String propertyName;
	private FlowState state;

	public FlowStateEvent(String propertyName, FlowState state) {
		this.propertyName = propertyName;
		this.state = state;
	}

	public String getPropertyName(){
		return propertyName;
	}

	public FlowState getState() {
		return state;
	}

	@Override
	public void dispatch(FlowStateEventHandler handler) {
		handler.flowStateChanged(this);
	}

}
