/*
 * Listener callback receiving each FileEditEvent dispatched to it, whatever its state code.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.ui.common.event.EventHandler;

public interface FileEditEventHandler extends EventHandler {
	void fileEditStateChanged(FileEditEvent event);
}
