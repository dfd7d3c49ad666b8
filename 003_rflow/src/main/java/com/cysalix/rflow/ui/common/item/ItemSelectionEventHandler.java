/*
 * Callback invoked by ItemSelectionEvent.dispatch for each selection change.
 */
package com.cysalix.rflow.ui.common.item;

import com.cysalix.rflow.ui.common.event.EventHandler;

public interface ItemSelectionEventHandler extends EventHandler {
  public void itemSelected(ItemSelectionEvent e);
  
}
