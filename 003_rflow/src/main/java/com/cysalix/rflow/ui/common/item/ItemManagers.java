package com.cysalix.rflow.ui.common.item;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of one ItemManager per application.
 * ItemManager objects can be retrieved using
 * application IDs.
 */
public class ItemManagers {
  private static final ItemManagers instance = new ItemManagers();
  private Map<String, ItemManager> managers;
  
  private ItemManagers() {
    managers = new HashMap<String, ItemManager>();
  }
  
  public static ItemManagers getInstance() {
    return instance;
  }
  
  /**
   * A second add with the same appId replaces the earlier manager.
   */
  public void add(String appId, ItemManager manager) {
    managers.put(appId, manager);
  }
  
  /**
   * Returns null for an unregistered appId.
   */
  public ItemManager get(String appId) {
    return managers.get(appId);
  }
}
