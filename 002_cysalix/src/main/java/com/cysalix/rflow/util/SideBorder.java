/*
 * A Swing border that paints a one-pixel line in a given color along only one edge of a component.
 * It reserves one pixel of inset on that same edge and restores the graphics color after painting.
 */
package com.cysalix.rflow.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

public class SideBorder extends AbstractBorder {

	public final static int SIDE_TOP = 0;
	public final static int SIDE_LEFT = 1;
	public final static int SIDE_BOTTOM = 2;
	public final static int SIDE_RIGHT = 3;

	/**
	 * One of the SIDE_ constants. Any other value draws nothing and leaves all insets at zero.
	 */
	private int side = SIDE_TOP;
	private Color color;

	public SideBorder(int side, Color color){

		this.side = side;
		this.color = color;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width,
			int height) {
		Color oldColor = g.getColor();
		g.setColor(color);

		// Offset is zero, so the line sits on the outermost pixel row or column. The -1 on width
		// and height keeps the far edges inside the painted area.
		int offset = 0;

		switch(side){
			case SIDE_TOP:
				g.drawLine(x,y - offset,x + width -1,y - offset); // top
				break;
			case SIDE_LEFT:
				g.drawLine(x - offset,y,x - offset,y + height - 1); // left
				break;
			case SIDE_BOTTOM:
				g.drawLine(x,y + height - 1 + offset,x + width -1,y + height - 1 + offset); // bottom
				break;
			case SIDE_RIGHT:
				g.drawLine(x + width - 1 + offset,y,x + width - 1 + offset,y + height - 1); //  right
				break;
		}

		g.setColor(oldColor);
	}

	@Override
	public Insets getBorderInsets(Component c) {

		return setInsets(new Insets(0,0,0,0));
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {

		return setInsets(insets);
	}

	/**
	 * All four fields are zeroed first because a caller may pass an Insets that still holds old
	 * values. One pixel is then added on the painted side.
	 */
	private Insets setInsets(Insets insets){

		insets.bottom = 0;
		insets.right = 0;
		insets.top = 0;
		insets.left = 0;

		int offset = 1;

		switch(side){
			case SIDE_TOP:
				insets.top += offset ;
				break;
			case SIDE_LEFT:
				insets.left += offset ;
				break;
			case SIDE_BOTTOM:
				insets.bottom += offset ;
				break;
			case SIDE_RIGHT:
				insets.right += offset ;
				break;
		}
		return insets;
	}

	@Override
	public boolean isBorderOpaque() {

		return true;
	}
}
