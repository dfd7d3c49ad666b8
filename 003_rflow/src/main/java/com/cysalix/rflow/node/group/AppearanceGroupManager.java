/*
 * Deprecated singleton that keeps appearance groups by title and maps function names to groups.
 * The private constructor reads the user function file, or the bundled one when the user file is
 * absent, through a FunctionTreeReader given this manager, then walks the resulting tree
 * registering each function's group. Callers can later add groups, add or remove functions and
 * clear either map.
 */
package com.cysalix.rflow.node.group;

import com.cysalix.rflow.core.base.FileResource;
import com.cysalix.rflow.core.flow.ElementReader;
import com.cysalix.rflow.core.flow.FlowDataReader;
import com.cysalix.rflow.ui.flow.rendering.NodeShape;
import com.cysalix.rflow.ui.view.FunctionNode;
import com.cysalix.rflow.ui.view.FunctionTreeReader;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

@Deprecated
public class AppearanceGroupManager {

  private final static Logger LOGGER =
      Logger.getLogger(AppearanceGroupManager.class.getName());

  private final Map<String, AppearanceGroup> group_map =
      new LinkedHashMap<String, AppearanceGroup>();

  private final Map<String, AppearanceGroup> functionToGroupMap =
      new HashMap<String, AppearanceGroup>();

  private static AppearanceGroupManager instance;

  public static AppearanceGroupManager getInstance() {

    if (instance == null) {
      instance = new AppearanceGroupManager();
    }

    return instance;

  }

  private AppearanceGroupManager() {

    final File propFile;

    // If neither file exists nothing is read and the function map starts empty.
    File tmpPropFile = FileResource.USER_FUNCTION_FILE;

    if (!tmpPropFile.exists()) {
      tmpPropFile = FileResource.getFunctionFile();
    }

    propFile = tmpPropFile;

    if (propFile.exists()) {

      FlowDataReader reader = new FlowDataReader();

      FunctionTreeReader funcReader = new FunctionTreeReader(this);

      try {
        reader.read(propFile, new ElementReader[] {funcReader});
      }
      catch (Exception e) {
        LOGGER.log(Level.SEVERE, e.getMessage(), e);
        // On a read error the failure is logged and the constructor returns before registering any
        // functions, still producing an instance.
        return;
      }

      FunctionNode node = funcReader.getRootNode();

      registerFunction(this, node);

    }

  }

  private void registerFunction(AppearanceGroupManager groupManager,
      FunctionNode node) {

    // Depth-first, parent before children; with overwrite false the first registration of a
    // function name wins over later duplicates in the tree.
    if (node.hasFunction()) {

      AppearanceGroup g = node.getGroupBelongTo();

      if (g != null) {
        groupManager.addFunction(node.getFunction(), g, false);
      }

    }

    for (int i = 0; i < node.getChildCount(); i++) {

      FunctionNode n = (FunctionNode) node.getChildAt(i);

      registerFunction(groupManager, n);

    }

  }

  public AppearanceGroup addFunctionGroup(String groupName,
      String iconPath) {

    IconAppearanceGroup group =
        new IconAppearanceGroup(groupName, iconPath);

    // Reusing a name replaces the stored group but keeps its original position in getGroups order,
    // since re-insertion doesn't reorder a LinkedHashMap.
    group_map.put(groupName, group);

    return group;

  }

  public AppearanceGroup addFunctionGroup(String groupName,
      NodeShape shape) {

    ShapeAppearanceGroup group =
        new ShapeAppearanceGroup(groupName, shape);

    group_map.put(groupName, group);

    return group;

  }

  public Collection<AppearanceGroup> getGroups() {

    return group_map.values();

  }

  public AppearanceGroup getAppearanceGroupFromGroupTitle(
      String groupTitle) {

    return group_map.get(groupTitle);

  }

  public AppearanceGroup addFunction(String function,
      AppearanceGroup group, boolean overwrite) {

    // Returns the replaced group, or null. Without overwrite an existing group is kept and
    // returned, and null means the new one was stored: adding "f" to A then to B returns null,
    // then A, and "f" still maps to A.
    if (overwrite) {
      return functionToGroupMap.put(function, group);
    }

    AppearanceGroup g = functionToGroupMap.get(function);

    if (g != null) {
      return g;
    }

    functionToGroupMap.put(function, group);

    return null;

  }

  public AppearanceGroup removeFunction(String function) {

    return functionToGroupMap.remove(function);

  }

  public AppearanceGroup getAppearanceGroup(String function) {

    return functionToGroupMap.get(function);

  }

  public boolean hasFunction(String function) {

    return functionToGroupMap.containsKey(function);

  }

  public void clear() {

    clearFunctions();
    clearGroups();

  }

  public void clearFunctions() {

    functionToGroupMap.clear();

  }

  public void clearGroups() {

    group_map.clear();

  }

}
