/*
 * Callback that paints a decoration onto a CodingTextArea within a bound.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.Graphics;
import java.awt.Rectangle;

public interface Highlight {
	public void paint(Graphics g, CodingTextArea textArea, Rectangle bound);
}
