/*
 * Paints a decoration into a CodingTextArea, limited to the given visible rectangle.
 */
package com.cysalix.rflow.ui.component;

import java.awt.Graphics;
import java.awt.Rectangle;

public interface Highlight {
	public void paint(Graphics g, CodingTextArea codingTextArea, Rectangle in);
}
