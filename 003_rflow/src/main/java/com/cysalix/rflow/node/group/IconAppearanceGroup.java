/*
 * Appearance group drawn from an image file: an absolute path is loaded directly, otherwise it is
 * first resolved through Utility.getPathStr.
 */
package com.cysalix.rflow.node.group;

import com.cysalix.rflow.core.common.util.Utility;

import java.awt.Rectangle;
import java.awt.Shape;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconAppearanceGroup extends AppearanceGroup {

  /**
   * Fixed 32x32 square centered on the origin, shared by all instances and returned whatever the
   * image's size.
   */
  private static Rectangle ICON_SHAPE =
      new Rectangle(-16, -16, 32, 32);

  private String iconPath;

  private ImageIcon icon;
  private Icon smallIcon;
  private Shape glassShape;

  public IconAppearanceGroup(String groupName, String iconPath) {

    super(groupName);

    this.iconPath = iconPath;

    final ImageIcon icon;

    if (new File(iconPath).isAbsolute()) {
      icon = new ImageIcon(iconPath);
    }
    else {
      icon = new ImageIcon(Utility.getPathStr(iconPath));
    }

    this.icon = icon;

    int w = icon.getIconWidth();
    int h = icon.getIconHeight();

    this.smallIcon = new ImageIcon(icon.getImage()
        .getScaledInstance(16, 16, java.awt.Image.SCALE_SMOOTH));

    // The glass shape follows the real image size with a 5-pixel margin plus 10 extra pixels
    // below: a 32x32 image gives (-21, -21, 42, 52).
    int margin = 5;

    glassShape = new Rectangle(-w / 2 - margin, -h / 2 - margin,
        w + 2 * margin, h + 2 * margin + 10);

  }

  public String getIconPath() {

    return iconPath;

  }

  @Override
  public ImageIcon getIcon() {

    return icon;

  }

  @Override
  public Icon getSmallIcon() {

    return smallIcon;

  }

  @Override
  public Shape getShape() {

    return ICON_SHAPE;

  }

  @Override
  public Shape getGlassShape() {

    return glassShape;

  }

}
