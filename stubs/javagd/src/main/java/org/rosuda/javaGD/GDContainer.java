// Stand-in for the JavaGD class of the same name (R package JavaGD, not served by any registry
// here): written from its callers GDInterface and ui.app.r.gd.GDView.
package org.rosuda.javaGD;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A view that holds the drawing objects of one device and paints them.
 */
public interface GDContainer
{
	void add(GDObject o);

	/** Drops all objects; a new page starts. */
	void reset();

	/** Starts a locator request; the container answers it through s.triggerAction. */
	boolean prepareLocator(LocatorSync s);

	void syncDisplay(boolean now);

	void setDeviceNumber(int devNumber);

	void closeDisplay();

	/** Graphics whose font rendering context is used to measure text, or null. */
	Graphics getGDGraphics();

	Dimension getGDSize();
}
