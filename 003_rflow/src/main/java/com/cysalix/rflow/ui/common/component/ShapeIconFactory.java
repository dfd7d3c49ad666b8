/*
 * Draws a filled, anti-aliased triangle pointing right, left, up or down into a square,
 * transparent image of the given size, and wraps it as an icon. create first picks the three
 * vertices from the type constant. It then centres the triangle's bounding box in the size-by-size
 * image before filling it with the given colour. Any other type value yields null instead of an
 * icon.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ShapeIconFactory {

    public static final int RIGHT_TRIANGLE = 0;
    public static final int LEFT_TRIANGLE = 1;
    public static final int UP_TRIANGLE = 2;
    public static final int DOWN_TRIANGLE = 3;

    public static Icon create(int type, int size, Color color) {
        final int[] triangleXs = new int[3];
        final int[] triangleYs = new int[3];
        // This is the triangle's height, side times half the square root of three. size/2 is
        // integer division and happens first, so size 10 gives 5 * 1.732 = 8.66, truncated to 8.
        final int sqrtHalfSize = (int) (size / 2 * Math.sqrt(3));
        Shape shape = null;
        switch (type) {
        case RIGHT_TRIANGLE:
            triangleXs[0] = 0;
            triangleXs[1] = 0;
            triangleXs[2] = sqrtHalfSize;
            triangleYs[0] = 0;
            triangleYs[1] = size;
            triangleYs[2] = size / 2;
            shape = new Polygon(triangleXs, triangleYs, 3);
            break;
        case LEFT_TRIANGLE:
            triangleXs[0] = sqrtHalfSize;
            triangleXs[1] = sqrtHalfSize;
            triangleXs[2] = 0;
            triangleYs[0] = 0;
            triangleYs[1] = size;
            triangleYs[2] = size / 2;
            shape = new Polygon(triangleXs, triangleYs, 3);
            break;
        case UP_TRIANGLE:
            triangleXs[0] = 0;
            triangleXs[1] = size;
            triangleXs[2] = size / 2;
            triangleYs[0] = sqrtHalfSize;
            triangleYs[1] = sqrtHalfSize;
            triangleYs[2] = 0;
            shape = new Polygon(triangleXs, triangleYs, 3);
            break;
        case DOWN_TRIANGLE:
            triangleXs[0] = 0;
            triangleXs[1] = size / 2;
            triangleXs[2] = size;
            triangleYs[0] = 0;
            triangleYs[1] = sqrtHalfSize;
            triangleYs[2] = 0;
            shape = new Polygon(triangleXs, triangleYs, 3);
            break;
        default:
            break;
        }

        if (shape == null) {
            return null;
        }

        final Rectangle bounds = shape.getBounds();
        final BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2d = (Graphics2D) image.getGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(color);
        // Shifts by half the free space on each axis. For RIGHT_TRIANGLE at size 10 the bounds are
        // 8 wide and 10 high, so the translation is (1, 0).
        g2d.translate(size / 2 - bounds.width / 2, size / 2 - bounds.height / 2);
        g2d.fill(shape);
        g2d.dispose();

        final ImageIcon icon = new ImageIcon(image);
        image.flush();
        return icon;
    }
}
