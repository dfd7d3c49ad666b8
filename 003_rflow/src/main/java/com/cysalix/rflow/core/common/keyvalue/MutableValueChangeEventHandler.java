/*
 * Handler that MutableValueChangeEvent.dispatch calls through mutableValueChanged.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.ui.common.event.EventHandler;

public interface MutableValueChangeEventHandler extends EventHandler {
	public void mutableValueChanged(MutableValueChangeEvent event);
}
