/*
 * Lists the node outline shapes offered in the node settings dialog. Each has a localised name, a
 * shape 22 units across placed around the origin, and a small icon built on first request. The
 * static block creates the shapes after the constants exist, using builders for the triangle and a
 * five-point star. A single glass rectangle serves all shapes.
 */
package com.cysalix.rflow.ui.flow.rendering;

import com.cysalix.rflow.resource.Messages;

import java.awt.Graphics2D;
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

public enum NodeShape {
	/** 円 */
	CIRCLE( Messages.getString("NodeShape.circle")), //$NON-NLS-1$
	/** 正三角形 */
	TRIANGLE( Messages.getString("NodeShape.triangle")), //$NON-NLS-1$
	/* 四角。 */
	RECTANGLE( Messages.getString("NodeShape.rectangle")), //$NON-NLS-1$
	/** 星型 */
	STAR( Messages.getString("NodeShape.star")), //$NON-NLS-1$
	;

	/** ノード設定ダイアログで表示の名前部 */
	private String name;

	/** 通常表示の形状 */
	private Shape shape;

	/** 小さいアイコン */
	private Icon smallIcon;
	NodeShape( String name) {
		this.name = name;
	}

	/* 標準形の取得。 */
	public Shape getShape() {
		return shape;
	}

	/** 形状を塗りつぶした小さいアイコンの取得 */
	public Icon getSmallIcon() {
		if( smallIcon == null) {

			// The shape sits around the origin, so translating by half the 26 by 26 canvas puts it
			// in the middle of the image.
			Shape sizeShape = getShape();
			int w = 26;
			int h = 26;
			BufferedImage img = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = (Graphics2D)img.getGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Shape shape = AffineTransform.getTranslateInstance(w/2, h/2).createTransformedShape(sizeShape);

			g.setPaint(NodeRendering.FILLPAINT);
			g.fill( shape);
			// スモールの表示のみ縮小して、アンチエイリアスを表示させる
			smallIcon = new ImageIcon(img.getScaledInstance( 16, 16, BufferedImage.SCALE_AREA_AVERAGING));
			img.flush();
		}
		return smallIcon;
	}

	public String getName() {
		return name;
	}

	// =========== static関数
	/** デフォルト枠線サイズ */
	public static final int DEFAULT_SIZE = 22;
	/** デフォルトガラス領域枠線サイズ */
	public static final int DEFAULT_GLASS_SIZE = 30;
	/** デフォルトノード領域 */
	public static final int DEFAULT_SPACE = 5;

	// Glass表示時の表示領域
	private static final Shape GLASS_SHAPE = new Rectangle( -20, -20, 40, 50);

	// static初期化
	static{
		// Integer division gives -11, so the circle and square both span -11 to 11 on each axis.
		CIRCLE.shape = new Ellipse2D.Double( -DEFAULT_SIZE/2, -DEFAULT_SIZE/2, DEFAULT_SIZE, DEFAULT_SIZE);
		TRIANGLE.shape = getTriangle( DEFAULT_SIZE);
		RECTANGLE.shape = new Rectangle( -DEFAULT_SIZE/2, -DEFAULT_SIZE/2, DEFAULT_SIZE, DEFAULT_SIZE);
		STAR.shape = getRegularStar( 5, DEFAULT_SIZE);
	}

	public static Shape getGlassShape() {
		return GLASS_SHAPE;
	}

	/**
	 * Draws three sides of length n from the origin at headings of -120, -240 and -360 degrees.
	 * For n = 22 the corners are (0,0), (-11,-19.05) and (-22,0), an upward-pointing triangle. The
	 * final translate by r/2 and half the integer bounds height moves it to about the origin's
	 * centre.
	 */
	private static Shape getTriangle( int n){

		int nPoints = 3;
		int r  = n;

		double range = 2*Math.PI/nPoints;
		double r2 = 0;
		GeneralPath path = new GeneralPath();
		path.moveTo(0,0);
		for(int i=0; i<nPoints; i++) {
			r2 -= range;
			float relativeX = (float) (Math.cos(r2)*r);
			float relativeY = (float) (Math.sin(r2)*r);
			Point2D m = path.getCurrentPoint();
			path.lineTo(
					(float)(m.getX()+relativeX),
					(float)(m.getY()+relativeY));
		}
		path.closePath();

		return AffineTransform.getTranslateInstance(r/2d, path.getBounds().getHeight()/2d)
			.createTransformedShape(path);
	}
	/**
	 * getRegularStar, with returned polygon appropriately scaled and centered to the specified size
	 * 指定サイズに合わせて適切な拡縮、中心点を持ったshapeを返す
	 * @param n 頂点の数
	 * @param size 縦横のサイズ
	 * @return 星型の形状
	 */
	private static Shape getRegularStar( int n, int size) {
		if( n < 5) {
			throw new IllegalArgumentException("Number of sides must be >= 5");
		}

		float r1 = size;

		double range = 2*Math.PI/n;

		GeneralPath path = new GeneralPath();

		// For n = 5, range is 72 degrees; the first spoke of length size leaves the origin at -36
		// degrees.
		double currentAngle = -range / 2;
		float r = r1;
		path.reset();
		path.moveTo(0, 0);
		float relativeX = r * (float)Math.cos(currentAngle);
		float relativeY = r * (float)Math.sin(currentAngle);
		Point2D m = path.getCurrentPoint();
		path.lineTo((float)(m.getX() + relativeX), (float)(m.getY() + relativeY));

		for(int i = 1; i < n; i++) {

			// Each pass turns forward one step and then back two, drawing two edges. For n = 5 the
			// headings run -36, 36, -108, -36, -180 and so on, giving nine edges before closePath
			// adds the tenth.
			currentAngle += range;
			relativeX = r * (float)Math.cos(currentAngle);
			relativeY = r * (float)Math.sin(currentAngle);
			m = path.getCurrentPoint();
			path.lineTo((float)(m.getX() + relativeX), (float)(m.getY() + relativeY));

			currentAngle -= (range * 2);
			relativeX = r * (float)Math.cos(currentAngle);
			relativeY = r * (float)Math.sin(currentAngle);
			m = path.getCurrentPoint();
			path.lineTo((float)(m.getX() + relativeX), (float)(m.getY() + relativeY));
		}

		path.closePath();

		Rectangle2D dim = path.getBounds2D();

		//scale appropriately
		double xScale = size / dim.getWidth();
		// Each axis is scaled separately, so the bounding box becomes exactly size by size even if
		// that stretches the star.
		double yScale = size / dim.getHeight();

		//translate to center the shape on (0, 0)
		final float x0 = (float)(dim.getMinX() + (dim.getWidth() / 2));
		final float y0 = (float)(dim.getMinY() + (dim.getHeight() / 2));

		AffineTransform xform = AffineTransform.getScaleInstance(xScale, yScale);
		// Concatenated after the scale, the translate acts first on each point. The box centre is
		// moved to (0, 0) and then scaled.
		xform.translate(-x0, -y0);

		return xform.createTransformedShape(path);
	}
}
