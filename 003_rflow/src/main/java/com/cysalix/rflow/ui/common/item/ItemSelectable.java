package com.cysalix.rflow.ui.common.item;

/**
 * This is just to indicate that the object represents
 * a view for items.
 *
 */
public interface ItemSelectable {
  /**
   * As "selectable" just implies that an object contains
   * items and supports single item selection, this method
   * is responsible for getting the latest representative
   * object of the selected item.
   *
   * @return The selected item
   */
  public Item getSelectedItem();
  
  /**
   * Any view that triggers item selection should
   * notify item selection change events.
   * 
   * @param handler The event handler
   */
  public void addItemEventHandler(ItemSelectionEventHandler handler);
  
  /**
   * A proper event hander must be removed when needed.
   * 
   * @param handler The event handler
   */
  public void removeItemEventHandler(ItemSelectionEventHandler handler);
}
