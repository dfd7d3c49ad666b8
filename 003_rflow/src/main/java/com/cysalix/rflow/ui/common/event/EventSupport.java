package com.cysalix.rflow.ui.common.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a list of handlers and dispatches events to each of them, in the order they were added.
 */
public class EventSupport<E extends Event<H>, H extends EventHandler> implements Observer<E, H> {

	/**
	 * Guarded by its own monitor. A handler added twice is called twice, and each remove drops one
	 * entry.
	 */
	private final List<H> handlers = new ArrayList<H>();

	@Override
	public void addEventHandler(H handler) {
		synchronized (handlers) {
			handlers.add(handler);
		}
	}

	@Override
	public void removeEventHandler(H handler) {
		synchronized (handlers) {
			handlers.remove(handler);
		}
	}

	public boolean containsEventHandler(H handler) {
		synchronized (handlers) {
			return handlers.contains(handler);
		}
	}

	@Override
	public void dispatchEvent(E event) {
		List<H> list;
		synchronized (handlers) {
			// Copied so handlers can add or remove handlers while the event is dispatched.
			list = new ArrayList<H>(handlers);
		}
		// Handlers run outside the lock, so a handler that takes long does not block other threads
		// from registering.
		for (H handler : list) {
			event.dispatch(handler);
		}
	}
}
