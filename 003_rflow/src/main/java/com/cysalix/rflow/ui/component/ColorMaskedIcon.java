/*
 * Paints a source icon once into an ARGB image and tints it with a color at a given alpha. Every
 * later paint draws only this cached image, at the size of the source icon.
 */
package com.cysalix.rflow.ui.component;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class ColorMaskedIcon extends ImageIcon {
  int width,height;

  public ColorMaskedIcon(Icon icon, Color c, float alpha) {
    // The size is stored before createMask runs because the getters return these fields; a zero
    // size makes the BufferedImage constructor throw.
    width  = icon.getIconWidth();
    height = icon.getIconHeight();
    createMask(icon, c, alpha);
  }

  private void createMask(Icon icon, Color c, float alpha) {
    BufferedImage image = new BufferedImage(getIconWidth(),getIconHeight(),BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = (Graphics2D) image.getGraphics();
    icon.paintIcon(new JLabel(), g2, 0, 0);
    // SRC_ATOP keeps the image's alpha, so only the icon's painted pixels are tinted: alpha 0
    // leaves them unchanged and alpha 1 gives a solid silhouette.
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP,alpha));
    g2.setColor(c);
    g2.fillRect(0,0,image.getWidth(),image.getHeight());
    setImage(image);
  }

  public int getIconHeight() {
    return height;
  }

  public int getIconWidth() {
    return width;
  }

  public void paintIcon(Component c, Graphics g, int x, int y) {
    g.drawImage(getImage(), x, y, c);
  }
}
