/*
 * The callback that ChangeEvent.dispatch calls on each handler.
 */
package com.cysalix.rflow.ui.common.event;

public interface ChangeEventHandler extends EventHandler {

	public void handleChanged(ChangeEvent event);
}
