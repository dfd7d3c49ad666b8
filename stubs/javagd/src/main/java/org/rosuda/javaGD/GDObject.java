// Stand-in for the JavaGD class of the same name (R package JavaGD, not served by any registry
// here): written from its callers GDInterface and ui.app.r.gd.GDView, which paints the objects in
// order with one GDState.
package org.rosuda.javaGD;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * One drawing call of R's graphics engine, kept so the page can be painted again. Objects that set
 * colour, fill, line or font change the GDState; the drawing objects after them read it.
 */
public abstract class GDObject
{
	public abstract void paint(Component c, GDState gs, Graphics g);

	/**
	 * The state carried from one object to the next while a page is painted.
	 */
	public static class GDState
	{
		/** Stroke and fill colour; null is transparent (not drawn). */
		public Color		col;
		public Color		fill;
		public Font			f;
		/** The area that is shown; a clip never reaches beyond it. Null when all is shown. */
		public Rectangle	viewRect;
	}

	/** R colour (0xAABBGGRR) to a Color, null when fully transparent. */
	static Color color(int rc)
	{
		int alpha = (rc >>> 24) & 255;
		return alpha == 0 ? null : new Color(rc & 255, (rc >> 8) & 255, (rc >> 16) & 255, alpha);
	}

	static void draw(GDState gs, Graphics g, Shape s, boolean filled)
	{
		Graphics2D g2 = (Graphics2D) g;
		if (filled && gs.fill != null)
		{
			g2.setColor(gs.fill);
			g2.fill(s);
		}
		if (gs.col != null)
		{
			g2.setColor(gs.col);
			g2.draw(s);
		}
	}

	static class SetColor extends GDObject
	{
		private final Color	col;

		SetColor(int rc)
		{
			col = color(rc);
		}

		public void paint(Component c, GDState gs, Graphics g)
		{
			gs.col = col;
		}
	}

	static class SetFill extends GDObject
	{
		private final Color	fill;

		SetFill(int rc)
		{
			fill = color(rc);
		}

		public void paint(Component c, GDState gs, Graphics g)
		{
			gs.fill = fill;
		}
	}

	static class SetLine extends GDObject
	{
		private final BasicStroke	stroke;

		/** lty as R codes it: 0 solid, else dash/gap lengths in units of lwd, one per 4 bits. */
		SetLine(double lwd, int lty)
		{
			float w = (float) lwd;
			float[] dash = null;
			if (lty != 0 && lty != -1)
			{
				int n = 0;
				for (int l = lty; n < 8 && (l & 15) != 0; l >>>= 4)
					n++;
				dash = new float[n];
				for (int i = 0; i < n; i++)
					dash[i] = ((lty >>> (4 * i)) & 15) * Math.max(w, 1f);
			}
			stroke = new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f, dash, 0f);
		}

		public void paint(Component c, GDState gs, Graphics g)
		{
			((Graphics2D) g).setStroke(stroke);
		}
	}

	static class SetFont extends GDObject
	{
		private final Font	font;

		SetFont(Font font)
		{
			this.font = font;
		}

		public void paint(Component c, GDState gs, Graphics g)
		{
			gs.f = font;
			g.setFont(font);
		}
	}

	static class Clip extends GDObject
	{
		private final Rectangle2D	rect;

		Clip(double x0, double x1, double y0, double y1)
		{
			rect = new Rectangle2D.Double(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
		}

		public void paint(Component c, GDState gs, Graphics g)
		{
			((Graphics2D) g).setClip(gs.viewRect == null ? rect : rect.createIntersection(gs.viewRect));
		}
	}

	static class Draw extends GDObject
	{
		private final Shape		shape;
		private final boolean	filled;

		Draw(Shape shape, boolean filled)
		{
			this.shape = shape;
			this.filled = filled;
		}

		public void paint(Component c, GDState gs, Graphics g)
		{
			draw(gs, g, shape, filled);
		}

		static Draw line(double x1, double y1, double x2, double y2)
		{
			return new Draw(new Line2D.Double(x1, y1, x2, y2), false);
		}

		static Draw rect(double x0, double y0, double x1, double y1)
		{
			return new Draw(new Rectangle2D.Double(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0),
					Math.abs(y1 - y0)), true);
		}

		static Draw circle(double x, double y, double r)
		{
			return new Draw(new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r), true);
		}

		/** Polygons (closed and filled) or a polyline, npoly parts of nper[i] points each. */
		static Draw path(int npoly, int[] nper, double[] x, double[] y, boolean closed, boolean winding)
		{
			Path2D.Double p = new Path2D.Double(winding ? Path2D.WIND_NON_ZERO : Path2D.WIND_EVEN_ODD);
			int k = 0;
			for (int i = 0; i < npoly; i++)
			{
				for (int j = 0; j < nper[i]; j++, k++)
				{
					if (j == 0)
						p.moveTo(x[k], y[k]);
					else
						p.lineTo(x[k], y[k]);
				}
				if (closed)
					p.closePath();
			}
			return new Draw(p, closed);
		}
	}

	static class Text extends GDObject
	{
		private final double	x, y, rot, hadj;
		private final String	s;

		Text(double x, double y, String s, double rot, double hadj)
		{
			this.x = x;
			this.y = y;
			this.s = s;
			this.rot = rot;
			this.hadj = hadj;
		}

		/** Drawn with its baseline at (x, y), turned rot degrees anticlockwise, hadj of its width left of x. */
		public void paint(Component c, GDState gs, Graphics g)
		{
			if (gs.col == null)
				return;
			Graphics2D g2 = (Graphics2D) g;
			AffineTransform at = g2.getTransform();
			g2.translate(x, y);
			if (rot != 0)
				g2.rotate(-Math.toRadians(rot));
			g2.setColor(gs.col);
			float w = (float) g2.getFont().getStringBounds(s, g2.getFontRenderContext()).getWidth();
			g2.drawString(s, (float) (-hadj * w), 0f);
			g2.setTransform(at);
		}
	}

	static class Raster extends GDObject
	{
		private final BufferedImage	img;
		private final double		x, y, width, height, rot;
		private final boolean		interpolate;

		/** img holds w*h pixels, row by row from the top, 4 bytes each: red, green, blue, alpha. */
		Raster(byte[] img, int w, int h, double x, double y, double width, double height, double rot,
				boolean interpolate)
		{
			this.img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			for (int i = 0; i < w * h; i++)
				this.img.setRGB(i % w, i / w, ((img[4 * i + 3] & 255) << 24) | ((img[4 * i] & 255) << 16)
						| ((img[4 * i + 1] & 255) << 8) | (img[4 * i + 2] & 255));
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.rot = rot;
			this.interpolate = interpolate;
		}

		/** (x, y) is the bottom-left corner; height is negative where y grows downwards. */
		public void paint(Component c, GDState gs, Graphics g)
		{
			Graphics2D g2 = (Graphics2D) g;
			AffineTransform at = g2.getTransform();
			Object hint = g2.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolate
					? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			g2.translate(x, y);
			g2.rotate(-Math.toRadians(rot));
			g2.scale(width / img.getWidth(), height / img.getHeight());
			g2.translate(0, img.getHeight());
			g2.scale(1, -1);
			g2.drawImage(img, 0, 0, null);
			g2.setTransform(at);
			if (hint != null)
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
		}
	}
}
