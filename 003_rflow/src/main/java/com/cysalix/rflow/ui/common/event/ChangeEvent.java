package com.cysalix.rflow.ui.common.event;

/**
 * Tells that the source changed, without saying what changed.
 */
public class ChangeEvent extends Event<ChangeEventHandler> {

	private Object source;

	public ChangeEvent(Object source) {
		this.source = source;
	}

	public Object getSource() {
		return source;
	}

	@Override
	public void dispatch(ChangeEventHandler handler) {
		// Routes the event to handleChanged, the only callback of ChangeEventHandler.
		handler.handleChanged(this);
	}
}
