/*
 * Builds a tinted copy of an icon: the constructor stores the source size, paints the source into
 * an ARGB buffer of that size and washes the color over it, and paintIcon then draws that buffer.
 */
package com.cysalix.rflow.util;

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
    int width, height;

    /**
     * 指定した色でアイコン画像をマスクし、マスク色で描画します。
     * 
     * @param icon 描画アイコン
     * @param color マスク色
     * @param alpha アルファ値(0.0〜1.0)
     */
    public ColorMaskedIcon(Icon icon, Color color, float alpha) {
        super();
        // The size must be stored before createMask runs, because the buffer is sized through the
        // overridden getters, which read these fields.
        width  = icon.getIconWidth();
        height = icon.getIconHeight();
        createMask(icon, color, alpha);
    }
    
    private void createMask(Icon icon, Color color, float alpha) {
        BufferedImage maskedImage = new BufferedImage(getIconWidth(), getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D)maskedImage.getGraphics();
        icon.paintIcon(new JLabel(), g2d, 0, 0);
        // SRC_ATOP paints the color only where the source icon left pixels, blended by alpha, so
        // transparent areas of the icon stay transparent.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alpha));
        g2d.setColor(color);
        g2d.fillRect(0, 0, maskedImage.getWidth(), maskedImage.getHeight()); 
        setImage(maskedImage);
    }
    
    @Override
    public int getIconHeight() {
        return height;
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.drawImage(getImage(), x, y, c);
    }
    
    
}
