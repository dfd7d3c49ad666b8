/*
 * Receives each UnboundTableModelEvent that a model dispatches.
 */
package com.cysalix.rflow.core.common.table;

import com.cysalix.rflow.ui.common.event.EventHandler;

public interface UnboundTableModelEventHandler extends EventHandler {
    void unboundTableChanged(UnboundTableModelEvent e);
}
