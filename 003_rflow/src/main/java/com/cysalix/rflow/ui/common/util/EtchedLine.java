/*
 * Paints an etched horizontal separator: a line in a darker shade of the background at mid-height,
 * then a brighter one a pixel below it.
 */
package com.cysalix.rflow.ui.common.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

public class EtchedLine extends JComponent {
	protected void paintComponent(Graphics g) {
		Dimension size = getSize();
		Color dark = getBackground().darker();
		Color light = getBackground().brighter();
		int y = size.height / 2;
		g.setColor(dark);
		g.drawLine(0, y, size.width, y);
		g.setColor(light);
		g.drawLine(0, y + 1, size.width, y + 1);
	}
}
