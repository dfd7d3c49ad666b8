/*
 * Draws a filled, antialiased triangle pointing right, left, up or down into a square transparent
 * image and wraps it as an icon. The direction constant picks the vertex lists, and an unknown
 * direction yields null.
 */
package com.cysalix.rflow.ui.common.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * 図形のアイコンを生成する。
 */
public class ShapeIconFactory {

	/**
	 * 右に向いた三角形を示す。
	 */
	public static final int RIGHT_TRIANGLE = 0;

	/**
	 * 左に向いた三角形を示す。
	 */
	public static final int LEFT_TRIANGLE = 1;

	/**
	 * 上に向いた三角形を示す。
	 */
	public static final int UP_TRIANGLE = 2;

	/**
	 * 下に向いた三角形を示す。
	 */
	public static final int DOWN_TRIANGLE = 3;

	/**
	 * 指定した向き、大きさ、色の三角形のアイコンを生成する。
	 *
	 * @param direction 向き
	 * @param size アイコンの大きさ
	 * @param color 塗りつぶす色
	 * @return アイコン。向きが不正な場合は<code>null</code>
	 */
	public static Icon create(int direction, int size, Color color) {
		Shape polygon = null;
		// Height of a roughly equilateral triangle with side size, where size / 2 uses integer
		// division first: for size 16, 8 * 1.732 truncates to 13, and for size 15, 7 * 1.732
		// truncates to 12.
		int dx = (int)(size / 2 * Math.sqrt(3));
		switch (direction) {
		case RIGHT_TRIANGLE: {
			polygon = new Polygon(new int[] { 0, 0, dx }, new int[] { 0, size,
					size / 2 }, 3);
			break;
		}
		case LEFT_TRIANGLE: {
			polygon = new Polygon(new int[] { dx, dx, 0 }, new int[] { 0, size,
					size / 2 }, 3);
			break;
		}
		case UP_TRIANGLE: {
			polygon = new Polygon(new int[] { 0, size, size / 2 }, new int[] {
					dx, dx, 0 }, 3);
			break;
		}
		case DOWN_TRIANGLE: {
			polygon = new Polygon(new int[] { 0, size / 2, size }, new int[] {
					0, dx, 0, }, 3);
			break;
		}
		default: {
			break;
		}
		}
		if (polygon == null) {
			return null;
		}
		Rectangle bounds = polygon.getBounds();
		BufferedImage image = new BufferedImage(size, size,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = (Graphics2D)image.getGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(color);
		// Centres the triangle in the size-by-size image: for size 16 and a right triangle the
		// bounds are 13 wide and 16 tall, so it shifts by 8 - 6 = 2 horizontally and 8 - 8 = 0
		// vertically.
		g2d.translate(
				size / 2 - bounds.width / 2,
				size / 2 - bounds.height / 2);
		g2d.fill(polygon);
		g2d.dispose();
		Icon icon = new ImageIcon(image);
		image.flush();
		return icon;
	}

}
