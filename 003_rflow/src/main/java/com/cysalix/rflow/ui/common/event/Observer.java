package com.cysalix.rflow.ui.common.event;

/**
 * Something handlers can register on, which dispatches its events of type E to them.
 */
public interface Observer<E extends Event<H>, H extends EventHandler> {

	public void addEventHandler(H handler);

	/**
	 * In EventSupport, removing a handler that was never added has no effect.
	 */
	public void removeEventHandler(H handler);

	public void dispatchEvent(E event);
}
