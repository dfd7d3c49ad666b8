// Stand-in for the JavaGD class of the same name (R package JavaGD, not served by any registry
// here): written from its callers (ui.app.r.gd.GD, core.app.r.base.RServerGD, AppRpc) and from the
// native device of the stand-in R package JavaGD (stubs/javagd/R-package), which creates the class
// named by JAVAGD_CLASS_NAME and calls these methods, one per call of R's graphics engine.
package org.rosuda.javaGD;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

/**
 * One R graphics device: turns the drawing calls into GDObjects for the container c, which a
 * subclass sets in gdOpen. Coordinates are device units (pixels), y growing downwards.
 */
public class GDInterface
{
	/** Where the objects go; set by the subclass in gdOpen. */
	public GDContainer	c;

	/** The font text is measured with; the container's GDState belongs to its painter. */
	private Font		font	= new Font(Font.SANS_SERIF, Font.PLAIN, 12);

	/** Set by gdHold: ends of drawing don't refresh the view until gdFlush(true). */
	private boolean		holding;

	/**
	 * In this stub gdOpen does nothing and leaves c unset; JavaGD's own GDInterface opens a window
	 * here whose panel becomes c.
	 */
	public void gdOpen(double w, double h)
	{
		// The container is made by the subclass, which knows the view to draw in.
	}

	/**
	 * gdActivate and gdDeactivate are empty in this stub; JavaGD's own class marks the active
	 * device in its window title.
	 */
	public void gdActivate()
	{
	}

	public void gdDeactivate()
	{
	}

	public void gdClose()
	{
		if (c != null)
			c.closeDisplay();
	}

	public void gdHold()
	{
		holding = true;
	}

	public void gdFlush(boolean flushNow)
	{
		if (flushNow)
			holding = false;
		if (c != null)
			c.syncDisplay(flushNow);
	}

	/** mode 1 starts drawing, 0 ends it. */
	public void gdMode(int mode)
	{
		if (mode == 0 && !holding && c != null)
			c.syncDisplay(true);
	}

	public void gdNewPage()
	{
		if (c != null)
			c.reset();
	}

	/** devNr is R's device index (0 is the null device). */
	public void gdNewPage(int devNr)
	{
		if (c != null)
		{
			c.setDeviceNumber(devNr);
			c.reset();
		}
	}

	private void add(GDObject o)
	{
		if (c != null)
			c.add(o);
	}

	public void gdCircle(double x, double y, double r)
	{
		add(GDObject.Draw.circle(x, y, r));
	}

	public void gdClip(double x0, double x1, double y0, double y1)
	{
		add(new GDObject.Clip(x0, x1, y0, y1));
	}

	public void gdLine(double x1, double y1, double x2, double y2)
	{
		add(GDObject.Draw.line(x1, y1, x2, y2));
	}

	public void gdRect(double x0, double y0, double x1, double y1)
	{
		add(GDObject.Draw.rect(x0, y0, x1, y1));
	}

	public void gdPolygon(int n, double[] x, double[] y)
	{
		add(GDObject.Draw.path(1, new int[] { n }, x, y, true, false));
	}

	public void gdPolyline(int n, double[] x, double[] y)
	{
		add(GDObject.Draw.path(1, new int[] { n }, x, y, false, false));
	}

	public void gdPath(int npoly, int[] nper, double[] x, double[] y, boolean winding)
	{
		add(GDObject.Draw.path(npoly, nper, x, y, true, winding));
	}

	public void gdRaster(byte[] img, int w, int h, double x, double y, double width, double height, double rot,
			boolean interpolate)
	{
		add(new GDObject.Raster(img, w, h, x, y, width, height, rot, interpolate));
	}

	public void gdText(double x, double y, String s, double rot, double hadj)
	{
		add(new GDObject.Text(x, y, s, rot, hadj));
	}

	public void gdcSetColor(int cc)
	{
		add(new GDObject.SetColor(cc));
	}

	public void gdcSetFill(int cc)
	{
		add(new GDObject.SetFill(cc));
	}

	public void gdcSetLine(double lwd, int lty)
	{
		add(new GDObject.SetLine(lwd, lty));
	}

	/**
	 * Size cex * ps; fontface 1 plain, 2 bold, 3 italic, 4 bold italic, 5 symbol; family "" is sans
	 * serif, "serif" and "mono" as R names them.
	 */
	public void gdcSetFont(double cex, double ps, double lineheight, int fontface, String fontfamily)
	{
		String name = "serif".equals(fontfamily) ? Font.SERIF
				: "mono".equals(fontfamily) ? Font.MONOSPACED
						: fontfamily == null || fontfamily.isEmpty() || "sans".equals(fontfamily) ? Font.SANS_SERIF
								: fontfamily;
		int style = fontface == 2 ? Font.BOLD : fontface == 3 ? Font.ITALIC
				: fontface == 4 ? Font.BOLD | Font.ITALIC : Font.PLAIN;
		font = new Font(name, style, 1).deriveFont((float) (cex * ps));
		add(new GDObject.SetFont(font));
	}

	/** {left, right, bottom, top} of the container, or null before there is one. */
	public double[] gdSize()
	{
		Dimension d = c == null ? null : c.getGDSize();
		return d == null ? null : new double[] { 0, d.width, d.height, 0 };
	}

	public double gdStrWidth(String s)
	{
		return font.getStringBounds(s, fontRenderContext()).getWidth();
	}

	/** {ascent, descent, width} of character ch (a Unicode point; 0 asks for the font's "M"). */
	public double[] gdMetricInfo(int ch)
	{
		String s = new String(Character.toChars(ch == 0 ? 'M' : Math.abs(ch)));
		GlyphVector gv = font.createGlyphVector(fontRenderContext(), s);
		Rectangle2D b = gv.getVisualBounds();
		return new double[] { -b.getY(), b.getMaxY(), gv.getGlyphMetrics(0).getAdvance() };
	}

	/** Blocks until the user picks a point in the container ({x, y}) or cancels (null). */
	public double[] gdLocator()
	{
		LocatorSync ls = new LocatorSync();
		if (c == null || !c.prepareLocator(ls))
			return null;
		return ls.waitForAction();
	}

	private FontRenderContext fontRenderContext()
	{
		Graphics g = c == null ? null : c.getGDGraphics();
		if (g instanceof Graphics2D)
		{
			FontRenderContext frc = ((Graphics2D) g).getFontRenderContext();
			g.dispose();
			return frc;
		}
		return new FontRenderContext(null, true, false);
	}
}
