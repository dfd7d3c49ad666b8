/*
 * Enum of built-in appearance groups, each constant wrapping one AppearanceGroup made from a type
 * title, a localized title with an icon path, or a NodeShape. The static block runs after all
 * constants exist and indexes their groups by constant name, such as "INOUT", not by group title.
 */
package com.cysalix.rflow.node.group;

import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.flow.rendering.NodeShape;

import java.util.LinkedHashMap;
import java.util.Map;

public enum DefaultAppearanceGroup {

  INOUT(new TypeAppearanceGroup("io")),
  TRANSFORM(new TypeAppearanceGroup("transform")),
  SUMMARY(new TypeAppearanceGroup("summary")),
  CHART(new TypeAppearanceGroup("chart")),
  MODEL(new TypeAppearanceGroup("model")),

  INPUT(Messages.getString("FunctionGroup.input"),
      Utility.getPathStr("img/node/input.png")),

  OUTPUT(Messages.getString("FunctionGroup.output"),
      Utility.getPathStr("img/node/output.png")),

  MODELING(Messages.getString("FunctionGroup.modeling"),
      Utility.getPathStr("img/node/modeling.png")),

  PREDICTION(Messages.getString("FunctionGroup.predict"),
      Utility.getPathStr("img/node/prediction.png")),

  RANDOM(Messages.getString("FunctionGroup.random"),
      Utility.getPathStr("img/node/random.png")),

  STAR(NodeShape.STAR);

  private AppearanceGroup group;

  private static Map<String, AppearanceGroup> defaultGroups;

  static {

    defaultGroups = new LinkedHashMap<String, AppearanceGroup>();

    for (DefaultAppearanceGroup group : DefaultAppearanceGroup.values()) {
      defaultGroups.put(group.name(), group.getAppearanceGroup());
    }

  }

  DefaultAppearanceGroup(AppearanceGroup group) {

    this.group = group;

  }

  DefaultAppearanceGroup(NodeShape shape) {

    // The shape's name becomes the group title.
    group = new ShapeAppearanceGroup(shape.getName(), shape);

  }

  DefaultAppearanceGroup(String groupName, String iconPath) {

    group = new IconAppearanceGroup(groupName, iconPath);

  }

  public AppearanceGroup getAppearanceGroup() {

    return group;

  }

  public static AppearanceGroup[] getAppearanceGroups() {

    // A fresh array in declaration order.
    return defaultGroups.values().toArray(
        new AppearanceGroup[defaultGroups.size()]);

  }

  public static AppearanceGroup getGroup(String key) {

    return defaultGroups.get(key);

  }

  /**
   * Matches through AppearanceGroup.equals, which compares titles only, so any group sharing a
   * constant's title returns the first such constant in declaration order; null when none matches.
   */
  public static DefaultAppearanceGroup valueOf(AppearanceGroup group) {

    for (DefaultAppearanceGroup g : DefaultAppearanceGroup.values()) {

      if (g.getAppearanceGroup().equals(group)) {
        return g;
      }

    }

    return null;

  }

}
