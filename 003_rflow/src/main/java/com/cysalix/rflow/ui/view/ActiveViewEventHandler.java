package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.ui.common.event.EventHandler;

/**
 * Receives ActiveViewEvent from its dispatch method when the active view changes.
 */
public interface ActiveViewEventHandler extends EventHandler {
	void activeViewChanged(ActiveViewEvent event);
}
