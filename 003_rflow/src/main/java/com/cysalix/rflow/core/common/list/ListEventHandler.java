/*
 * Receives list changes, one method per ListEvent kind, chosen by ListEvent.dispatch.
 */
package com.cysalix.rflow.core.common.list;

import com.cysalix.rflow.ui.common.event.EventHandler;

public interface ListEventHandler extends EventHandler {

    void contentsAdded(ListEvent event);
    void contentsRemoved(ListEvent event);
    void contentsChanged(ListEvent event);
    void contentsMoved(ListEvent event);

}
