/*
 * Receives every SimpleEvent subclass, telling them apart by class.
 */
package com.cysalix.rflow.ui.common.event;

public interface SimpleEventHandler extends EventHandler {

	public void onEvent(SimpleEvent event);
}
