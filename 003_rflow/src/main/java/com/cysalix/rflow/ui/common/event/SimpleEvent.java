package com.cysalix.rflow.ui.common.event;

/**
 * Base of events that all reach their handlers through onEvent; handlers tell them apart by class.
 */
public class SimpleEvent extends Event<SimpleEventHandler> {

	@Override
	public void dispatch(SimpleEventHandler handler) {
		// Every subclass, such as FileEvent, arrives through this single onEvent call.
		handler.onEvent(this);
	}
}
