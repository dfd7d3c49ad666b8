/*
 * Event holding a changed value as an Object; dispatch passes the event itself to the handler's
 * mutableValueChanged, so handlers read the value through getValue.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.ui.common.event.Event;

public class MutableValueChangeEvent extends Event<MutableValueChangeEventHandler> {
	private Object value;
	
	public MutableValueChangeEvent(Object value) {
		this.value = value;
	}
	
	public Object getValue() {
		return value;
	}
	
	@Override
	public void dispatch(MutableValueChangeEventHandler handler) {
		handler.mutableValueChanged(this);
	}
}
