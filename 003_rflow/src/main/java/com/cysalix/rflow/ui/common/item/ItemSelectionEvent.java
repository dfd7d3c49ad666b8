/*
 * Reports a single item selection to ItemSelectionEventHandlers, with flags for an adjusting
 * change and a weak selection. A null item means the selection is empty.
 */
package com.cysalix.rflow.ui.common.item;

import com.cysalix.rflow.ui.common.event.Event;

public class ItemSelectionEvent extends Event<ItemSelectionEventHandler> {
  private Item item;
  private boolean adjusting;
  private boolean weakSelection;
  
  public ItemSelectionEvent(Item item) {
    // A settled, non-weak selection.
    this(item, false, false);
  }

  public ItemSelectionEvent(Item item, boolean adjusting, boolean weakSelection) {
    this.item = item;
    this.adjusting = adjusting;
    this.weakSelection = weakSelection;
  }
  
  public boolean isItemSelectionEmpty() {
    return item == null;
  }
  
  public Item getItem() {
    return item;
  }
  
  public boolean isAdjusting() {
    return adjusting;
  }

  public boolean isWeakSelection() {
    return weakSelection;
  }
  
  @Override
  public void dispatch(ItemSelectionEventHandler handler) {
    handler.itemSelected(this);
  }

}
