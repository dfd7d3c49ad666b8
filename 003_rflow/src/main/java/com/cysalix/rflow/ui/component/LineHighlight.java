/*
 * Fills a full-width band from the y of lineStart to the y of lineEnd, skipping the fill when that
 * band lies wholly outside the rectangle being painted.
 */
package com.cysalix.rflow.ui.component;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.text.BadLocationException;

public class LineHighlight implements Highlight {
	private int lineStart;
	private int lineEnd;
	private Color color;

	public LineHighlight(int lineStart, int lineEnd, Color color) {
		this.lineStart = lineStart;
		this.lineEnd = lineEnd;
		this.color = color;
	}

	@Override
	public void paint(Graphics g, CodingTextArea codingTextArea, Rectangle in) {
		try {
			int y1 = codingTextArea.yForLine(lineStart);
			int y2 = codingTextArea.yForLine(lineEnd);

			// Example: with y1 = 40, y2 = 60 and a clip starting at 0 with height 30, y1 >= 30, so
			// nothing is painted.
			if (y1 >= (in.y + in.height) || y2 <= in.y) {
				return;
			}

			g.setColor(this.color);
			g.fillRect(0, y1, codingTextArea.getWidth(), y2 - y1);
		} 
		catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
}
