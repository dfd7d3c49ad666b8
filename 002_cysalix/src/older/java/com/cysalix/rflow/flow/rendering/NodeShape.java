/*
 * Defines the four selectable node outlines, each with a localized display name and a shape built
 * once in the static block at DEFAULT_SIZE and placed around the origin, so a vertex drawn at (x,
 * y) is centred there. A 16x16 icon is rendered from the shape on first request and cached on the
 * constant, so every caller shares it. All constants share one glass shape.
 */
package com.cysalix.rflow.flow.rendering;

import com.cysalix.rflow.resource.Messages;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * ノード形状
 */
public enum NodeShape {

	CIRCLE(Messages.getString("NodeShape.circle")), //$NON-NLS-1$
	TRIANGLE(Messages.getString("NodeShape.triangle")), //$NON-NLS-1$
	RECTANGLE(Messages.getString("NodeShape.rectangle")), //$NON-NLS-1$
	STAR(Messages.getString("NodeShape.star")); //$NON-NLS-1$

	private String name;
	private Shape shape;
	private Icon smallIcon;

	public static final int DEFAULT_SIZE = 22;
	public static final int DEFAULT_GLASS_SIZE = DEFAULT_SIZE + 8;
	public static final int DEFAULT_SPACE = 5;

	/**
	 * GLASS_SHAPE spans x -20..20 and y -20..30, so it reaches further below the centre than above
	 * it.
	 */
	private static final Shape GLASS_SHAPE;

	static {
		// DEFAULT_SIZE / 2 is integer division, so the circle and the rectangle both span -11..11
		// on each axis.
		CIRCLE.shape = new Ellipse2D.Double(
				-DEFAULT_SIZE / 2, -DEFAULT_SIZE / 2, DEFAULT_SIZE, DEFAULT_SIZE);
		TRIANGLE.shape = getTriangle(DEFAULT_SIZE);
		RECTANGLE.shape = new Rectangle(
				-DEFAULT_SIZE / 2, -DEFAULT_SIZE / 2, DEFAULT_SIZE, DEFAULT_SIZE);
		STAR.shape = getRegularStar(5, DEFAULT_SIZE);
		GLASS_SHAPE = new Rectangle(-20, -20, 40, 50);
	}

	private NodeShape(String name) {
		this.name = name;
	}

	public Shape getShape() {
		return shape;
	}

	public Icon getSmallIcon() {
		if (smallIcon == null) {
			Shape s = getShape();
			Rectangle rect = s.getBounds();
			// The image is the size of the shape's integer bounds, and the translate below moves
			// the bounds' top-left corner to (0, 0) so the whole shape lands inside the image
			// before it is scaled to 16x16.
			BufferedImage image = new BufferedImage(
					rect.width, rect.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = (Graphics2D) image.getGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			s = AffineTransform.getTranslateInstance(-rect.x, -rect.y).createTransformedShape(s);
			g.setPaint(NodeRendering.FILLPAINT);
			g.fill(s);
			smallIcon = new ImageIcon(image.getScaledInstance(16, 16, Image.SCALE_AREA_AVERAGING));
			image.flush();
		}
		return smallIcon;
	}

	public String getName() {
		return name;
	}

	public static Shape getGlassShape() {
		return GLASS_SHAPE;
	}

	private static Shape getTriangle(int size) {
		int num = 3;
		int w = size;
		double theta = (2 * Math.PI) / num;
		double angle = 0;
		GeneralPath path = new GeneralPath();
		path.moveTo(0, 0);
		// Each step lowers the angle by 120 degrees; with size 22 the points are (-11, -19.05),
		// (-22, 0) and back to (0, 0), giving an upward triangle with its base on y = 0.
		for (int i = 0; i < num; i++) {
			angle -= theta;
			float delta_x = (float) (w * Math.cos(angle));
			float delta_y = (float) (w * Math.sin(angle));
			Point2D prev = path.getCurrentPoint();
			path.lineTo(
					(float) prev.getX() + delta_x,
					(float) prev.getY() + delta_y);
		}
		path.closePath();
		// getBounds rounds out to whole pixels, here a height of 20, so h is 10 and the shift by
		// (11, 10) puts the base from (-11, 10) to (11, 10) and the apex near (0, -9).
		double h = path.getBounds().getHeight() / 2;
		Shape tri = AffineTransform.getTranslateInstance(w / 2.0, h)
				.createTransformedShape(path);
		return tri;
	}

	/**
	 * 指定サイズの星形を作成
	 * @param num_points >= 5
	 * @param size
	 */
	private static Shape getRegularStar(int num_points, int size) {
		if (num_points < 5) {
			throw new IllegalArgumentException("Number of sides must be >= 5");
		}
		GeneralPath thePolygon = new GeneralPath();

		float width = size;
		float height = size;
		double theta = (2 * Math.PI) / num_points;

		// make an initial angle to provide a regular orientation to the polygon
		double angle = -theta / 2;

		thePolygon.reset();
		thePolygon.moveTo(0, 0);

		// add the new point to the polygon path
		float delta_x = width * (float) Math.cos(angle);
		float delta_y = width * (float) Math.sin(angle);
		Point2D prev = thePolygon.getCurrentPoint();
		thePolygon.lineTo((float) prev.getX() + delta_x, (float) prev.getY()
				+ delta_y);

		// Each pass turns forward by theta for one edge and then back by two theta for the next,
		// alternating outer and inner points; with five points this gives ten edges including the
		// closing one.
		for (int i = 1; i < num_points; i++) {
			angle += theta;
			delta_x = width * (float) Math.cos(angle);
			delta_y = width * (float) Math.sin(angle);

			prev = thePolygon.getCurrentPoint();
			thePolygon.lineTo((float) prev.getX() + delta_x, (float) prev.getY()
					+ delta_y);

			angle -= theta * 2;
			delta_x = width * (float) Math.cos(angle);
			delta_y = width * (float) Math.sin(angle);

			prev = thePolygon.getCurrentPoint();
			thePolygon.lineTo((float) prev.getX() + delta_x, (float) prev.getY()
					+ delta_y);
		}
		thePolygon.closePath();

		// lastly, scale the polygon to the given size and center it
		// at the origin
		Rectangle2D r = thePolygon.getBounds2D();
		double scale_x = width / r.getWidth();
		double scale_y = height / r.getHeight();
		float translationX = (float) (r.getMinX() + r.getWidth() / 2);
		float translationY = (float) (r.getMinY() + r.getHeight() / 2);

		// The translate is applied to points before the scale, so the star is first moved until
		// its bounds centre is at the origin and then stretched to exactly size by size.
		AffineTransform at = AffineTransform.getScaleInstance(scale_x, scale_y);
		at.translate(-translationX, -translationY);

		Shape shape = at.createTransformedShape(thePolygon);

		return shape;
	}

}
