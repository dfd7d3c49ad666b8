/*
 * Routes events to handlers registered for the event's exact class, through one lazily created
 * shared instance. Handlers are kept in per-class lists in a map. Register, remove and dispatch
 * all lock that map. Dispatch copies the list under the lock and calls the handlers outside it, so
 * a handler may register or remove handlers without disturbing the loop. A handler that throws is
 * logged, and the rest still run.
 */
package com.cysalix.rflow.ui.common.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventManager {

	private static final Logger LOGGER = Logger.getLogger(EventManager.class
			.getName());

	private HashMap<Class<? extends Event>, List<EventHandler>> eventMap;
	{
		eventMap = new HashMap<Class<? extends Event>, List<EventHandler>>();
	}

	private static EventManager instance;

	public static EventManager getInstance() {
		if (instance == null) {
			instance = new EventManager();
		}
		return instance;
	}

	public void registerEventHandler(Class<? extends Event> klass,
			EventHandler handler) {
		synchronized (eventMap) {
			List<EventHandler> list = eventMap.get(klass);
			if (list == null) {
				list = new ArrayList<EventHandler>();
				eventMap.put(klass, list);
			}
			// Adding the same handler twice stores it twice, so it is called twice per dispatch.
			list.add(handler);
		}
	}

	public void removeEventHandler(Class<? extends Event> klass,
			EventHandler handler) {
		synchronized (eventMap) {
			List<EventHandler> list = eventMap.get(klass);
			if (list != null) {
				list.remove(handler);
			}
		}
	}

	public void dispatchEvent(final Event event) {
		List<EventHandler> list = null;
		synchronized (eventMap) {
			// The lookup uses the event's runtime class only, so handlers registered for a
			// superclass are not reached.
			list = eventMap.get(event.getClass());
			if (list == null) {
				return;
			}
			list = new ArrayList<EventHandler>(list);
		}
		for (EventHandler handler : list) {
			try {
				event.dispatch(handler);
			} catch (Throwable e) {
				// ログに残す
				LOGGER.log(Level.SEVERE, "Exception occured during event handling.", e);
			}
		}
	}
}
