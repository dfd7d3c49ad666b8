/*
 * Lazily created shared event: the first getInstance call creates it, and every later call returns
 * that same object.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.ui.common.event.SimpleEvent;

public class RequestNodeModelNotifyEvent extends SimpleEvent {
	private static RequestNodeModelNotifyEvent instance;
	public static RequestNodeModelNotifyEvent getInstance() {
		if (instance == null) {
			instance = new RequestNodeModelNotifyEvent();
		}
		return instance;
	}
}
