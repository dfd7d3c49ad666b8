/*
 * Fixed set of built-in appearances, five loaded from image files and one built from a node shape,
 * each creating its group once when the enum initialises. A static set gathers them in declaration
 * order for listing and lookup.
 */
package com.cysalix.rflow.group;

import com.cysalix.rflow.Constants;
import com.cysalix.rflow.flow.rendering.NodeShape;

import java.util.LinkedHashSet;
import java.util.Set;

public enum DefaultAppearanceGroup {
  INPUT("入力", Constants.getPath("img/node/input.png")),
  OUTPUT("出力", Constants.getPath("img/node/output.png")),
  MODELING("モデリング", Constants.getPath("img/node/modeling.png")),
  PREDICTION("予測", Constants.getPath("img/node/prediction.png")),
  RANDOM("ランダム", Constants.getPath("img/node/random.png")),
  STAR(NodeShape.STAR);

  private AppearanceGroup group;
  private static Set<AppearanceGroup> defaultGroups;

  static {
    // Runs after every constant is built, so each group exists here; since this is a set, groups
    // with matching titles would collapse into one entry.
    final LinkedHashSet<AppearanceGroup> set = new LinkedHashSet<AppearanceGroup>();
    for (DefaultAppearanceGroup dap : DefaultAppearanceGroup.values()) {
      set.add(dap.getAppearanceGroup());
    }
    defaultGroups = set;
  }

  private DefaultAppearanceGroup(final NodeShape shape) {
    this.group = new ShapeAppearanceGroup(shape.getName(), shape);
  }

  private DefaultAppearanceGroup(String title, String iconPath) {
    this.group = new IconAppearanceGroup(title, iconPath);
  }

  public AppearanceGroup getAppearanceGroup() {
    return group;
  }

  public static AppearanceGroup[] getAppearanceGroups() {
    return defaultGroups.toArray(new AppearanceGroup[defaultGroups.size()]);
  }

  /**
   * Matches by title through equals, so any group sharing a default's title maps to that constant;
   * returns null when none matches.
   */
  public static DefaultAppearanceGroup valueOf(AppearanceGroup group) {
    for (DefaultAppearanceGroup dap : DefaultAppearanceGroup.values()) {
      if (dap.getAppearanceGroup().equals(group)) {
        return dap;
      }
    }
    return null;
  }

}
