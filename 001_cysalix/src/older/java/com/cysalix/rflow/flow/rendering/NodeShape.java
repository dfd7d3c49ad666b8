/*
 * Lists the node outlines on offer, each with a display name and a shape about 22 units across,
 * centred on the origin. The shapes are assigned once, in a static block that runs after all the
 * constants exist. getSmallIcon draws a shape in the node fill colour and caches the 16 by 16
 * result for each constant. All constants share one glass rectangle.
 */
package com.cysalix.rflow.flow.rendering;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public enum NodeShape {
	CIRCLE("丸"), TRIANGLE("三角"), RECTANGLE("四角"), STAR("星");

	private String name;
	private Shape shape;
	private Icon smallIcon;

	public static final int DEFAULT_SIZE = 22;
	public static final int DEFAULT_SPACE = 5;

	static {
		// Circle and square both span -11 to 11 on each axis, so the origin is their centre and
		// their width matches DEFAULT_SIZE.
		CIRCLE.shape = new Ellipse2D.Double(-11, -11, 22, 22);
		TRIANGLE.shape = getTriangle();
		RECTANGLE.shape = new Rectangle(-11, -11, 22, 22);
		STAR.shape = getRegularStar(5);
	}

	NodeShape(String name) {
		this.name = name;
	}

	public Shape getShape() {
		return shape;
	}

	public Icon getSmallIcon() {
		// Built on the first call and reused on every later call.
		if (smallIcon == null) {
			Shape s = getShape();
			Rectangle rect = s.getBounds();
			BufferedImage image = new BufferedImage(rect.width, rect.height,
					BufferedImage.TYPE_INT_ARGB);

			Graphics2D g = (Graphics2D) image.getGraphics();
			// The shape is moved so its bounds start at 0,0; without this, its negative-coordinate
			// half would fall outside the image. The circle's bounds, -11,-11 and 22 by 22, become
			// 0,0 and 22 by 22.
			s = AffineTransform.getTranslateInstance(-rect.x, -rect.y)
					.createTransformedShape(s);
			g.setPaint(NodeRendering.FILLPAINT);
			g.fill(s);

			// The 22 by 22 raster is scaled down smoothly to a 16 by 16 list icon.
			smallIcon = new ImageIcon(image.getScaledInstance(16, 16,
					Image.SCALE_SMOOTH));
			image.flush();
		}
		return smallIcon;
	}

	public String getName() {
		return name;
	}

	/*
	 * ノードのガラス部分の図形。
	 */
	private static final Shape GLASS_SHAPE = new Rectangle(-16, -16, 32, 42);

	/**
	 * The same rectangle is returned for every shape. It spans x from -16 to 16 and y from -16 to
	 * 26, so it reaches 10 units further below the centre than above it.
	 */
	public static Shape getGlassShape() {
		return GLASS_SHAPE;
	}

	/**
	 * 3角形のshapeを生成
	 * 
	 * @return
	 */
	private static Shape getTriangle() {
		int num = 3;
		int w = 22;

		/*
		 * 多角形の描画
		 */
		final double theta = 2 * Math.PI / num;
		double angle = -0;
		GeneralPath path = new GeneralPath();
		path.moveTo(0f, 0f);
		// Starting at the origin with angle 0, the three steps use -120, -240 and -360 degrees.
		// They reach (-11,-19.05), then (-22,0), then back to (0,0), which gives an equilateral
		// triangle of side 22 with its apex up in screen coordinates.
		for (int i = 0; i < num; i++) { // draw num 多角形

			angle -= theta; // calc coord of a vertex
			float delta_x = (float) (w * Math.cos(angle));
			float delta_y = (float) (w * Math.sin(angle));

			Point2D prev = path.getCurrentPoint();
			path.lineTo((float) prev.getX() + delta_x, (float) prev.getY()
					+ delta_y);

		}
		path.closePath();

		// 重心を原点に
		// 重心は高さの1/3の位置
		double h = path.getBounds().getHeight() / 3;
		// The bounds height is about 19.05, so h is about 6.35. Shifting by (11, 6.35) moves the
		// corners to (11,6.35), (0,-12.7) and (-11,6.35), whose centroid is the origin.
		Shape tri = AffineTransform.getTranslateInstance(w / 2, h)
				.createTransformedShape(path);
		return tri;

	}

	/**
	 * 引数で指定した角数の星型のshape返す
	 * 
	 * @param num_points
	 * @return
	 */
	private static Shape getRegularStar(int num_points) {
		// Only values of 5 or more are accepted; the static block calls it with 5.
		if (num_points < 5)
			throw new IllegalArgumentException("Number of sides must be >= 5");

		// First make a polygon.
		GeneralPath thePolygon = new GeneralPath();
		float width = 22f;
		float height = 22f;

		final double theta = 2 * Math.PI / num_points;
		// For five points, theta is 72 degrees, so the first edge leaves the origin at -36
		// degrees.
		double angle = -theta / 2;

		thePolygon.reset();
		thePolygon.moveTo(0f, 0f);

		// first vertex
		float delta_x = width * (float) Math.cos(angle);
		float delta_y = width * (float) Math.sin(angle);
		Point2D prev = thePolygon.getCurrentPoint();
		thePolygon.lineTo((float) prev.getX() + delta_x, (float) prev.getY()
				+ delta_y);

		// Each pass turns one step forward and draws, then turns two steps back and draws again.
		// For five points the angles run 36 and -108, -36 and -180, -108 and -252, and -180 and
		// -324 degrees. Together with the first edge that makes nine 22-unit edges, and closePath
		// closes the outline.
		for (int i = 1; i < num_points; i++) { // draw num polygons

			angle += theta; // calc coord of a vertex
			delta_x = width * (float) Math.cos(angle);
			delta_y = width * (float) Math.sin(angle);

			prev = thePolygon.getCurrentPoint();

			thePolygon
					.lineTo((float) prev.getX() + delta_x, (float) prev.getY()
							+ delta_y);

			// Retrace some of the prev vertex.

			angle -= theta * 2;
			delta_x = width * (float) Math.cos(angle);
			delta_y = width * (float) Math.sin(angle);

			prev = thePolygon.getCurrentPoint();

			thePolygon
					.lineTo((float) prev.getX() + delta_x, (float) prev.getY()
							+ delta_y);
		}

		thePolygon.closePath();

		// translate polygon back to origin.
		Rectangle2D r = thePolygon.getBounds2D(); // enclosing rectangle
		// Width and height are scaled separately, so the result is exactly 22 by 22 even if the
		// raw outline is not square.
		double scale_x = width / r.getWidth();
		double scale_y = height / r.getHeight();
		float translationX = (float) (r.getMinX() + (r.getWidth() / 2));
		float translationY = (float) (r.getMinY() + (r.getHeight() / 2));

		AffineTransform at = AffineTransform.getScaleInstance(scale_x, scale_y);
		// translate is applied to points before the scale, so the box centre moves to the origin
		// first and then stays there when scaled.
		at.translate(-translationX, -translationY);
		Shape shape = at.createTransformedShape(thePolygon);
		return shape;
	}

}
