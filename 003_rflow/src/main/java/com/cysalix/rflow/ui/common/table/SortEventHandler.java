/*
 * A listener interface for sort changes, called with each SortEvent.
 */
package com.cysalix.rflow.ui.common.table;

import com.cysalix.rflow.ui.common.event.EventHandler;

public interface SortEventHandler extends EventHandler {
	public void sortChanged(SortEvent event);
}
