/*
 * Maps R function names to icons, read once from a YAML file when the class is first used. Each
 * YAML entry names either a single "type", resolved later through OpClass, or a "small" and
 * "large" image pair, resolved through Icons, and every name in its "functions" list shares that
 * array. getIcon and getSmallIcon look the name up in the shared map and return null for names
 * with no entry.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.node.ui.OpClass;
import com.cysalix.rflow.ui.base.Icons;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

import org.apache.commons.lang3.StringUtils;

public class RFunctionIcons
{
  private static final Logger LOGGER = Logger.getLogger(RFunctionIcons.class.getName());
  private static final String RFUNCTIONS = "r_functions.yaml";
  /**
   * Each value has length 1 (a type tag) or length 2 (small, large); getIcon branches on that
   * length.
   */
  private static Map<String, String[]> functionToIcon = new HashMap<String, String[]>();

  static
  {
    File file = new File(Utility.getPathStr(RFUNCTIONS));

    // A missing file only logs a warning, so the map stays empty and every lookup returns null.
    if(!file.exists())
    {
      LOGGER.warning("File not found: " + file);
    }
    else
    {
      try
      {
        for(Map tag : (List<Map>)Utility.cast(new YamlEx().load(file)))
        {
          String[] iconAry = null;

          // If "type" is available,
          String iconTag = (String)tag.get("type");
          // A "type" entry takes priority; "small" and "large" are read only when it is absent.
          if(iconTag != null)
            iconAry = new String[] { iconTag };

          // If "small" and "large" are available,
          if(iconAry == null)
          {
            String small = (String)tag.get("small");
            String large = (String)tag.get("large");

            // Both sizes must be non-empty, otherwise the entry is skipped.
            if(!StringUtils.isEmpty(small) && !StringUtils.isEmpty(large))
              iconAry = new String[] { small, large };
          }

          // If icon is available,
          if(iconAry != null)
          {
            // A later entry that lists the same function replaces the earlier mapping.
            for(String f : (List<String>)Utility.cast(tag.get("functions")))
              functionToIcon.put(f, iconAry);
          }
        }
      }
      catch(Exception e)
      {
        // Any parse or cast failure stops loading, but entries stored before the failure stay in
        // the map.
        LOGGER.log(Level.SEVERE, "Failed to read: " + file, e);
      }
    }
  }

  public static Icon getIcon(String fname)
  {
    return getIcon(fname, false);
  }

  public static Icon getSmallIcon(String fname)
  {
    return getIcon(fname, true);
  }

  private static Icon getIcon(String fname, boolean isSmall)
  {
    String[] icons = functionToIcon.get(fname);
    if(icons == null)
      return null;

    // For example {"t"} resolves through OpClass, while {"s.png", "l.png"} gives index 0 when
    // isSmall and index 1 otherwise.
    if(icons.length == 1)
      return isSmall ? OpClass.getSmallIcon(icons[0]) : OpClass.getIcon(icons[0]);
    else
      return Icons.getIcon(isSmall ? icons[0] : icons[1]);
  }
}
