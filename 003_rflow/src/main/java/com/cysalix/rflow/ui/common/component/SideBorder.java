/*
 * Draws a one-pixel line in one colour on only the sides chosen by a bit mask. It reports insets
 * of one pixel on exactly those sides, so content does not overlap the lines.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

public class SideBorder extends AbstractBorder {

    public static final int SIDE_TOP = 1;
    public static final int SIDE_LEFT = 2;
    public static final int SIDE_BOTTOM = 4;
    public static final int SIDE_RIGHT = 8;
    /**
     * All low eight bits are set, so this value contains each of the four side bits.
     */
    public static final int SIDE_ALL = 255;

    private int side = SIDE_TOP;
    private Color color;

    public SideBorder(int side, Color color) {
        this.side = side;
        this.color = color;
    }

    /**
     * True only when every bit of targetSide is set in side. For SIDE_TOP | SIDE_BOTTOM, which is
     * 5, this passes for 1 and 4 but not for 2 or 8.
     */
    private boolean isSide(int targetSide) {
        return (side & targetSide) == targetSide;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Color oldColor = g.getColor();
        g.setColor(color);
        int offset = 0;
        if (isSide(SIDE_TOP)) {
            g.drawLine(x, y - offset, x + width - 1, y - offset);
        }
        if (isSide(SIDE_LEFT)) {
            g.drawLine(x - offset, y, x - offset, y + height - 1);
        }
        if (isSide(SIDE_BOTTOM)) {
            g.drawLine(x, y + height - 1 + offset, x + width - 1, y + height - 1 + offset);
        }
        if (isSide(SIDE_RIGHT)) {
            g.drawLine(x + width - 1 + offset, y, x + width - 1 + offset, y + height - 1);
        }
        g.setColor(oldColor);
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return setInsets(new Insets(0, 0, 0, 0));
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        return setInsets(insets);
    }

    /**
     * Zeroes the given insets and adds one per selected side, so mask 5 gives top 1, bottom 1, and
     * left and right 0. The two-argument getBorderInsets reuses the caller's object.
     */
    private Insets setInsets(Insets insets) {
        insets.bottom = insets.right = insets.top = insets.left = 0;
        int thickness = 1;
        if (isSide(SIDE_TOP)) {
            insets.top += thickness;
        }
        if (isSide(SIDE_LEFT)) {
            insets.left += thickness;
        }
        if (isSide(SIDE_BOTTOM)) {
            insets.bottom += thickness;
        }
        if (isSide(SIDE_RIGHT)) {
            insets.right += thickness;
        }
        return insets;
    }

    @Override
    public boolean isBorderOpaque() {
        return true;
    }
}
