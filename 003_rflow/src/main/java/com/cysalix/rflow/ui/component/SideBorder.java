/*
 * Draws a one-pixel border in a single color on any combination of sides, selected by bit flags.
 * Painting and insets use the same flag test, so each drawn side reserves exactly one pixel.
 */
package com.cysalix.rflow.ui.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

public class SideBorder extends AbstractBorder {
	public static final int SIDE_TOP = 0x01;
	public static final int SIDE_LEFT = 0x02;
	public static final int SIDE_BOTTOM = 0x04;
	public static final int SIDE_RIGHT = 0x08;
	public static final int SIDE_ALL = 0xff;

	private int side = SIDE_TOP;
	private Color color;

	/**
	 * @param side SIDE_[TOP, LEFT, BOTTOM, RIGHT or ALL]. If use multiple side, use 'or' operator ('|').
	 * @param color Color of Border. 
	 */
	public SideBorder(int side, Color color) {
		this.side = side;
		this.color = color;
	}

	/**
	 * True only when every bit of the given side is set; SIDE_ALL, 0xff, contains all four side
	 * bits.
	 */
	private boolean isSide(int side) {
		return (this.side & side) == side;
	}

	@Override
	public void paintBorder(Component comp, Graphics g, int x, int y,
			int width, int height) {
		Color oldColor = g.getColor();
		g.setColor(color);
		int offset = 0;
		if (isSide(SIDE_TOP)) {
			// Lines sit on the outermost pixel row or column, with the bottom at y+height-1 and
			// the right at x+width-1. offset is 0, so it shifts nothing.
			g.drawLine(x, y - offset, x+width-1, y - offset);
		}
		if (isSide(SIDE_LEFT)) {
			g.drawLine(x - offset, y, x - offset, y+height-1);
		}
		if (isSide(SIDE_BOTTOM)) {
			g.drawLine(x, y+height-1 + offset, x+width-1, y+height -1 + offset);
		}
		if (isSide(SIDE_RIGHT)) {
			g.drawLine(x+width-1 + offset, y, x+width-1 + offset, y+height-1);
		}
		// Restores the caller's color so later painting on the same Graphics is unaffected.
		g.setColor(oldColor);
	}

	@Override
	public Insets getBorderInsets(Component c) {
		Insets insets = new Insets(0, 0, 0, 0);
		setInsets(insets);
		return insets;
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		setInsets(insets);
		return insets;
	}

	/**
	 * Zeroes the insets, then adds 1 for each drawn side. For example, SIDE_TOP|SIDE_BOTTOM (0x05)
	 * gives top 1, bottom 1, and left and right 0.
	 */
	private Insets setInsets(Insets insets) {
		insets.bottom = insets.right = insets.top = insets.left = 0;
		int d = 1;
		if (isSide(SIDE_TOP)) {
			insets.top += d;
		}
		if (isSide(SIDE_LEFT)) {
			insets.left += d;
		}
		if (isSide(SIDE_BOTTOM)) {
			insets.bottom += d;
		}
		if (isSide(SIDE_RIGHT)) {
			insets.right += d;
		}
		return insets;
	}

	@Override
	public boolean isBorderOpaque() {
		return true;
	}
}
