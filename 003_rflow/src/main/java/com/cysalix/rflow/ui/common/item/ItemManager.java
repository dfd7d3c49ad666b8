package com.cysalix.rflow.ui.common.item;

/**
 * The representative of an app's list of items.
 * The default implementation <code>ItemManagerSupport</code> can be
 * used for code arrangement.
 *
 */
public interface ItemManager {
  /**
   * If the implementation allows an application to query an item by name
   * at any time, then this method should be implemented correspondingly.
   * If the implementation is not able to support this interface, it
   * should throw <code>UnsupportedOperationException</code>
   *
   * @param name The name of the item
   * @return The item representative, null if the item is not found.
   */
  public Item getItem(String name);

  /**
   * Mark an item as newly registered.
   *
   * Note that the item does not have to be actually added to the system
   * when calling this method so that the object can be treat as sort of
   * "virtual object".
   *
   * @param name The item name
   */
  public void addNewItem(String name);

  /**
   * Remove an item from the new item list and notify the change.
   *
   * @param name The item name
   */
  public void removeNewItem(String name);

  /**
   * Clear all items in the new item set and notify the event
   * handlers of each removed item.
   */
  public void clearNewItems();

  /**
   * Query whether an item is newly added or not.
   * Return true if the object is in the new item list,
   * and false otherwise.
   *
   * @param name The item name
   * @return True if the item is newly added
   */
  public boolean isNewItem(String name);

  /**
   * Add a new event handler to be notified when item lists change
   * or the requested object focus states change.
   *
   * @param eventHandler The event handler
   */
  public void addItemEventHandler(ItemEventHandler eventHandler);
  
  /**
   * Remove a previously added event handler.
   * 
   * @param eventHandler The event handler
   */
  public void removeItemEventHandler(ItemEventHandler eventHandler);
  
  /**
   * Dispatch an event (for extension).
   *
   * @param e The event
   */
  public void dispatchItemEvent(ItemEvent e);
  
  /**
   * Dispatch an item event.
   * 
   * @param type 	 The type
   * @param name The name
   */
  public default void dispatchItemEvent(int type, String name) {
    // The event's source is this manager, so handlers can tell which application's manager raised
    // it.
    dispatchItemEvent(new ItemEvent(this, type, name));
  }
}
