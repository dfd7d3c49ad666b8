/*
 * Defines the eight category keys used to group operations in a toolbar tree, plus static lookups
 * from a key to a localized display name, a 32-pixel icon or a 16-pixel icon. Each lookup returns
 * null for a null key. Keys outside the eight are not rejected: getName returns them unchanged,
 * and the icon methods treat them as icon file names inside the matching size folder. OpManager
 * builds its category folders from these constants and resolves non-plugin icon names through the
 * two icon methods.
 */
package com.cysalix.rflow.node.ui;

import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;

import javax.swing.Icon;

public interface OpClass {

  String INOUT = "io";
  String TRANSFORM = "transform";
  String CHART = "chart";
  String SUMMARY = "summary";
  String MODEL = "model";
  String OUTPUT = "output";
  String SCRIPT = "script";
  String ADDON = "addon";

  /**
   * True only for the eight constants. Note that the input/output key is "io", not "inout".
   */
  public static boolean isValid(String name) {
    if (name == null) {
      return false;
    }

    switch (name) {
    case INOUT:
    case OUTPUT:
    case TRANSFORM:
    case CHART:
    case SUMMARY:
    case MODEL:
    case SCRIPT:
    case ADDON:
      return true;
    default:
      return false;
    }
  }

  /**
   * Message keys do not always match the constant names. SUMMARY maps to "Bar.stats" and INOUT to
   * "Bar.input", so getName("summary") returns the text stored under "Bar.stats".
   */
  public static String getName(String key) {
    if (key == null) {
      return null;
    }

    switch (key) {
    case INOUT:
      return Messages.getString("Bar.input");
    case OUTPUT:
      return Messages.getString("Bar.output");
    case TRANSFORM:
      return Messages.getString("Bar.transform");
    case CHART:
      return Messages.getString("Bar.chart");
    case SUMMARY:
      return Messages.getString("Bar.stats");
    case MODEL:
      return Messages.getString("Bar.model");
    case SCRIPT:
      return Messages.getString("Bar.script");
    case ADDON:
      return Messages.getString("Bar.addon");
    default:
      return key;
    }
  }

  public static Icon getIcon(String key) {
    if (key == null) {
      return null;
    }

    switch (key) {
    case INOUT:
      return Icons.getIcon("32/database.png");
    case OUTPUT:
      return Icons.getIcon("32/database_save.png");
    case TRANSFORM:
      return Icons.getIcon("32/table_edit.png");
    case CHART:
      return Icons.getIcon("32/chart_stock.png");
    case SUMMARY:
      return Icons.getIcon("32/sum.png");
    case MODEL:
      return Icons.getIcon("32/server_components.png");
    case SCRIPT:
      return Icons.getIcon("32/script.png");
    case ADDON:
      return Icons.getIcon("32/brick.png");
    default:
      // Prefixes the size folder only when it is missing: "foo.png" becomes "32/foo.png", while
      // "32/foo.png" is unchanged. A name such as "16/foo.png" becomes "32/16/foo.png".
      if (!key.startsWith("32/")) {
        key = "32/" + key;
      }
      return Icons.getIcon(key);
    }
  }

  public static Icon getSmallIcon(String key) {
    if (key == null) {
      return null;
    }

    switch (key) {
    case INOUT:
      return Icons.getIcon("16/database.png");
    case OUTPUT:
      return Icons.getIcon("16/database_save.png");
    case TRANSFORM:
      return Icons.getIcon("16/table_edit.png");
    case CHART:
      return Icons.getIcon("16/chart_stock.png");
    case SUMMARY:
      return Icons.getIcon("16/sum.png");
    case MODEL:
      return Icons.getIcon("16/server_components.png");
    case SCRIPT:
      return Icons.getIcon("16/script.png");
    case ADDON:
      return Icons.getIcon("16/brick.png");
    default:
      // Same rule for the small size: "foo.png" becomes "16/foo.png" and "16/foo.png" is kept as
      // it is.
      if (!key.startsWith("16/")) {
        key = "16/" + key;
      }
      return Icons.getIcon(key);
    }
  }
}
