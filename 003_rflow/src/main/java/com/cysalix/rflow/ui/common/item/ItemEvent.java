/*
 * Carries an item change or request from an ItemManager to ItemEventHandlers: the source manager,
 * an int type from the codes below and the item name. Dispatch sends every type to the same
 * itemChanged callback.
 */
package com.cysalix.rflow.ui.common.item;

import com.cysalix.rflow.ui.common.event.Event;

public class ItemEvent extends Event<ItemEventHandler> {
  /**
   * The type field holds one of these codes; the constructor does not check the range.
   */
  public static final int CHANGED = 0;
  public static final int STRUCTURE_CHANGED = 1;
  public static final int ASSIGNED = 2;
  public static final int FOCUS_REQUESTED  = 3;
  public static final int WEAK_FOCUS_REQUESTED  = 4;
  public static final int OPEN = 5;
  public static final int REMOVED = 6;

  private ItemManager itemManager;
  private int type;
  private String name;
  
  public ItemEvent(ItemManager itemManager, int type, String name) {
    this.itemManager = itemManager;
    this.type = type;
    this.name = name;
  }
  
  public ItemManager getItemManager() {
    return itemManager;
  }

  public int getType() {
    return type;
  }

  public String getName() {
    return name;
  }
  
  /**
   * Strong and weak focus both count here, so a handler can test for focus once.
   */
  public boolean isFocusEventType() {
    return type == FOCUS_REQUESTED || type == WEAK_FOCUS_REQUESTED;
  }

  @Override
  public void dispatch(ItemEventHandler handler) {
    handler.itemChanged(this);
  }

}
