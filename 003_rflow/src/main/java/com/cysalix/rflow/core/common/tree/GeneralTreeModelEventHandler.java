/*
 * Receives tree model events, with one method per kind. GeneralTreeModelEvent.dispatch calls
 * exactly one of them, chosen by the factory that built the event.
 */
package com.cysalix.rflow.core.common.tree;

import com.cysalix.rflow.ui.common.event.EventHandler;

public interface GeneralTreeModelEventHandler extends EventHandler {

    public void treeNodesChanged(GeneralTreeModelEvent evt);

    public void treeNodesInserted(GeneralTreeModelEvent evt);

    public void treeNodesRemoved(GeneralTreeModelEvent evt);

    public void treeStructureChanged(GeneralTreeModelEvent evt);

}
