/*
 * Handler that NodeModelEvent calls when a node model changes.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.ui.common.event.EventHandler;

public interface NodeModelEventHandler extends EventHandler {
    public void nodeModelChanged(NodeModelEvent event);
}
