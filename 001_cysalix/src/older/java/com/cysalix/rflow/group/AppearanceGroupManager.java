/*
 * Keeps two registries: groups by title in insertion order, and a mapping from function name to
 * the group that draws it. Groups are built here from either an icon path or a node shape.
 */
package com.cysalix.rflow.group;

import com.cysalix.rflow.flow.rendering.NodeShape;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppearanceGroupManager {
  private final Map<String, AppearanceGroup> group_map = new LinkedHashMap<String, AppearanceGroup> ();

  private final Map<String, AppearanceGroup> functionToGroupMap = new HashMap<String, AppearanceGroup> ();

  public AppearanceGroup addFunctionGroup(String title, String iconPath){
    final AppearanceGroup group = new IconAppearanceGroup(title, iconPath);
    // Reusing a title replaces the stored group but keeps the title's first position in iteration
    // order.
    this.group_map.put(title, group);
    return group;
  }

  public AppearanceGroup addFunctionGroup(String title, NodeShape nodeShape) {
    final AppearanceGroup group = new ShapeAppearanceGroup(title, nodeShape);
    this.group_map.put(title, group);
    return group;
  }

  public Collection<AppearanceGroup> getGroups() {
    // Live view of the map's values, in the order titles were first added.
    return group_map.values();
  }

  public AppearanceGroup getAppearanceGroupFromGroupTitle(String groupTitle) {
    return group_map.get(groupTitle);
  }

  /**
   * With replace, any old mapping is overwritten and returned, or null if there was none. Without
   * it, an existing group wins and is returned; null means the given group was stored.
   */
  public AppearanceGroup addFunction(String function, AppearanceGroup group, boolean replace) {
    if (replace) {
      return functionToGroupMap.put(function, group);
    } else {
      AppearanceGroup previous = functionToGroupMap.get(function);
      if (previous != null) {
        return previous;
      }else{
        functionToGroupMap.put(function, group);
        return null;
      }
    }
  }

  public AppearanceGroup removeFunction(String function) {
    return functionToGroupMap.remove(function);
  }


  public AppearanceGroup getAppearanceGroup(String function){
    return functionToGroupMap.get(function);
  }
}
