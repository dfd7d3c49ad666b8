/*
 * Paints a filled, antialiased triangle pointing right, left, up or down into a transparent square
 * image of the given side, then wraps the image as an icon. The triangle is centred in the square.
 */
package com.cysalix.rcommons.ui.common;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ShapeIconFactory{
	public static final int RIGHT_TRIANGLE = 0;
	public static final int LEFT_TRIANGLE = 1;
	public static final int UP_TRIANGLE = 2;
	public static final int DOWN_TRIANGLE = 3;
	
	public static Icon create(int type, int size, Color color){
		Shape shape = null;
		// Uses the integer half side times the square root of 3; size 16 gives 8 * 1.732,
		// truncated to 13.
		int triangleHeight = (int)((size / 2) * Math.sqrt(3)); 
		switch(type){
		case RIGHT_TRIANGLE:
			shape = new Polygon(
					new int[]{0, 0, triangleHeight},
					new int[]{0, size, size / 2},
					3);
			break;
		case LEFT_TRIANGLE:
			shape = new Polygon(
					new int[]{triangleHeight, triangleHeight, 0},
					new int[]{0, size, size / 2},
					3);
			break;
		case UP_TRIANGLE:
			shape = new Polygon(
					new int[]{0, size, size / 2},
					new int[]{triangleHeight, triangleHeight, 0},
					3);
			break;
		case DOWN_TRIANGLE:
			shape = new Polygon(
					new int[]{0, size / 2, size},
					new int[]{0, triangleHeight, 0},
					3);
			break;
		}
		// A type outside the four constants returns null instead of an icon.
		if(shape == null) return null;
		Rectangle bounds = shape.getBounds();
		BufferedImage img =
			new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D)img.getGraphics();
		g.setRenderingHint(
				RenderingHints.KEY_ANTIALIASING, 
				RenderingHints.VALUE_ANTIALIAS_ON );

		g.setColor(color);
		// Centres the shape by its bounds; for a 16 pixel right triangle, 13 wide and 16 high, the
		// shift is (2, 0).
		g.translate(size / 2 - bounds.width / 2,
					size / 2 - bounds.height / 2);
		g.fill( shape);
		g.dispose();
		ImageIcon icon = new ImageIcon(img);
		img.flush();
		return icon;
	}
}
