/*
 * Icon made by painting an overlay icon onto a copy of a base icon at a given offset.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 *
 * 다른 아이콘이 덮어씌워진 아이콘.
 *
 */
public class OverlaidIcon extends ImageIcon {
    public OverlaidIcon(Icon icon, Icon overlay, int x, int y) {
        int width = icon.getIconWidth();
        int height = icon.getIconHeight();
        // ARGB keeps transparency; the image takes the base icon's size, so any part of the
        // overlay beyond it is cut off.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gr = image.createGraphics();
        icon.paintIcon(null, gr, 0, 0);
        overlay.paintIcon(null, gr, x, y);
        gr.dispose();
        setImage(image);
    }
}
