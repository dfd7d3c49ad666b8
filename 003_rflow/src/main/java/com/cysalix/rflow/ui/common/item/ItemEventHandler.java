/*
 * Callback that ItemEvent.dispatch invokes for every item event type.
 */
package com.cysalix.rflow.ui.common.item;

import com.cysalix.rflow.ui.common.event.EventHandler;

public interface ItemEventHandler extends EventHandler {
  public void itemChanged(ItemEvent e);
}
