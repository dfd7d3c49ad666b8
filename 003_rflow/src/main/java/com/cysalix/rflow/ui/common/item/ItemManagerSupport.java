/*
 * Keeps a set of names marked as new plus a list of handlers, and turns each change to that set
 * into an ItemEvent. The event's source is the manager passed to the constructor, not this object.
 * An owning manager can forward its calls here. Lookup by name always throws.
 */
package com.cysalix.rflow.ui.common.item;

import com.cysalix.rflow.ui.common.event.EventSupport;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ItemManagerSupport implements ItemManager {
  private Set<String> newItems;
  private EventSupport<ItemEvent, ItemEventHandler> eventSupport;
  private ItemManager itemManager;
  
  public ItemManagerSupport(ItemManager itemManager) {
    newItems = new HashSet<String>();
    eventSupport = new EventSupport<ItemEvent, ItemEventHandler>();
    this.itemManager = itemManager;
  }

  @Override
  public Item getItem(String name) {
    // Not supported
    throw new UnsupportedOperationException();
  }

  @Override
  public void addNewItem(String name) {
    // The ASSIGNED event fires even when the name was already in the set, because the result of
    // add is ignored.
    newItems.add(name);
    dispatchItemEvent(new ItemEvent(itemManager, ItemEvent.ASSIGNED, name));
  }

  @Override
  public void removeNewItem(String name) {
    newItems.remove(name);
    dispatchItemEvent(new ItemEvent(itemManager, ItemEvent.CHANGED, name));
  }

  @Override
  public void clearNewItems() {
    // Removing through the iterator keeps the loop valid while the set shrinks. Each name gets its
    // own CHANGED event after it has left the set.
    for (Iterator<String> it = newItems.iterator(); it.hasNext(); ) {
      String name = it.next();
      it.remove();
      dispatchItemEvent(new ItemEvent(itemManager, ItemEvent.CHANGED, name));
    }
  }

  @Override
  public boolean isNewItem(String name) {
    return newItems.contains(name);
  }

  @Override
  public void addItemEventHandler(ItemEventHandler eventHandler) {
    eventSupport.addEventHandler(eventHandler);
  }

  @Override
  public void removeItemEventHandler(ItemEventHandler eventHandler) {
    eventSupport.removeEventHandler(eventHandler);
  }
  
  @Override
  public void dispatchItemEvent(ItemEvent e) {
    eventSupport.dispatchEvent(e);
  }

}
