/*
 * Pairs an application id with an item name and sends requests for that item to the ItemManager
 * registered under that id in ItemManagers.
 */
package com.cysalix.rflow.ui.common.item;

public class ItemName {
  private String appId;
  private String name;
  
  public ItemName(String appId, String name) {
    this.appId = appId;
    this.name = name;
  }
  
  public String getAppId() {
    return appId;
  }
  
  public String getName() {
    return name;
  }
  
  private ItemManager itemManager() {
    return ItemManagers.getInstance().get(getAppId());
  }

  
  public void registerAsNewObject() {
    ItemManager im = itemManager();
    // When no manager is registered for the id, nothing is marked.
    if (im != null) im.addNewItem(getName());
  }
  
  public void requestFocus() {
    itemManager().dispatchItemEvent(ItemEvent.FOCUS_REQUESTED, getName());
  }

  public void requestWeakFocus() {
    itemManager().dispatchItemEvent(ItemEvent.WEAK_FOCUS_REQUESTED, getName());
  }

  public void open() {
    itemManager().dispatchItemEvent(ItemEvent.OPEN, getName());
  }

}
