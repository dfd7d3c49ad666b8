/*
 * Callback contract for receiving row-based table model events.
 */
package com.cysalix.rflow.core.common.table;

import com.cysalix.rflow.ui.common.event.EventHandler;

public interface RowBasedTableModelEventHandler extends EventHandler {
    public void rowBasedTableChanged(RowBasedTableModelEvent event);
}
