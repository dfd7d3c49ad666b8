/*
 * Loads an image from a file path and derives from it a smoothly scaled 16×16 copy, plus two
 * rectangles centred on the origin: the icon's own outline and a padded glass outline.
 */
package com.cysalix.rflow.group;

import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconAppearanceGroup extends AppearanceGroup {

  private String iconPath;

  private ImageIcon icon;

  private Icon smallIcon;

  private Shape iconShape;

  private Shape glassShape;

  public IconAppearanceGroup(String title, String iconPath) {
    super(title);
    this.iconPath = iconPath;
    icon = new ImageIcon(iconPath);

    final int w = icon.getIconWidth();
    final int h = icon.getIconHeight();
    smallIcon = new ImageIcon(icon.getImage().getScaledInstance(16, 16,Image.SCALE_SMOOTH));

    int space = 5;
    this.iconShape = new Rectangle2D.Float(-w/2 , -h/2, w, h);
    // Glass adds 5 on every side and 10 more at the bottom, so a 32×24 icon gives (-21,-17) sized
    // 42×44, against an icon shape at (-16,-12) sized 32×24.
    this.glassShape = new Rectangle2D.Float(-w/2 - space , -h/2 - space, w + space*2, h + space*2 + 10);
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
    return iconShape;
  }

  @Override
  public Shape getGlassShape() {
    return glassShape;
  }
}
