/*
 * Covers three dispatch paths: EventSupport calling handlers in the order they were added,
 * ChangeEventSupport holding changes made between nested begin and end calls, and the shared
 * EventManager routing events to handlers registered for an event class.
 */
package com.cysalix.rflow.ui.common.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventSupportTest {

	@Test
	public void dispatchesToHandlersInOrderAndRemovedHandlersMissOut() {
		List<String> calls = new ArrayList<>();
		EventSupport<ChangeEvent, ChangeEventHandler> support = new EventSupport<>();
		ChangeEventHandler first = e -> calls.add("first:" + e.getSource());
		ChangeEventHandler second = e -> {
			calls.add("second:" + e.getSource());
			// Removing itself during dispatch must not disturb the running dispatch.
			support.removeEventHandler(first);
		};
		support.addEventHandler(first);
		support.addEventHandler(second);
		support.dispatchEvent(new ChangeEvent("a"));
		support.dispatchEvent(new ChangeEvent("b"));
		// Trace: event a reaches first and then second, which removes first; event b then reaches
		// only second.
		assertEquals(List.of("first:a", "second:a", "second:b"), calls);
		assertFalse(support.containsEventHandler(first));
	}

	@Test
	public void changesBetweenBeginAndEndAreSentOnceAtTheOutermostEnd() {
		List<Object> sources = new ArrayList<>();
		Object source = new Object();
		ChangeEventSupport support = new ChangeEventSupport(source);
		support.addEventHandler(e -> sources.add(e.getSource()));
		support.beginChange();
		support.beginChange();
		support.dispatchEvent();
		support.dispatchEvent();
		// The inner end leaves one begin still open, so the two held changes are not sent yet.
		support.endChange();
		assertEquals(0, sources.size());
		support.endChange();
		// Both changes go out as a single event carrying the source given to the constructor.
		assertEquals(List.of(source), sources);
		// A change block without changes sends nothing.
		support.beginChange();
		support.endChange();
		assertEquals(1, sources.size());
	}

	@Test
	public void eventManagerDeliversSimpleEventsByTheirClass() {
		List<SimpleEvent> received = new ArrayList<>();
		SimpleEventHandler handler = received::add;
		EventManager.getInstance().registerEventHandler(FileEvent.class, handler);
		try {
			FileEvent event = new FileEvent(new File("out.csv"));
			EventManager.getInstance().dispatchEvent(event);
			// A plain SimpleEvent is not a FileEvent, so the handler registered for
			// FileEvent.class does not receive it.
			EventManager.getInstance().dispatchEvent(new SimpleEvent());
			assertEquals(List.of(event), received);
		} finally {
			// EventManager is one shared instance, so the handler is removed even when an
			// assertion fails.
			EventManager.getInstance().removeEventHandler(FileEvent.class, handler);
		}
	}
}
