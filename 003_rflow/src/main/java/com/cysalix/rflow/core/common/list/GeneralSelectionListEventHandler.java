/*
 * Callback that receives each GeneralSelectionListEvent sent by a selection model.
 */
package com.cysalix.rflow.core.common.list;

import com.cysalix.rflow.ui.common.event.EventHandler;

public interface GeneralSelectionListEventHandler extends EventHandler {

    void selectionChanged(GeneralSelectionListEvent event);

}
