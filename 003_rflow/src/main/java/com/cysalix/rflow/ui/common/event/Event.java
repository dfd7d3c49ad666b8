package com.cysalix.rflow.ui.common.event;

/**
 * An event that knows how to deliver itself to its handler type; EventSupport and EventManager
 * call dispatch once per registered handler.
 */
public abstract class Event<H extends EventHandler> {

	/**
	 * Calls the handler's own callback. Each event subclass picks which callback that is.
	 */
	public abstract void dispatch(H handler);
}
