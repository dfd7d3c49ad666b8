/*
 * Callback invoked by GeneralTableModelEvent.dispatch with each table change event.
 */
package com.cysalix.rflow.core.common.table;

import com.cysalix.rflow.ui.common.event.EventHandler;

public interface GeneralTableModelEventHandler extends EventHandler {

	public void tableChanged(GeneralTableModelEvent event);

}
