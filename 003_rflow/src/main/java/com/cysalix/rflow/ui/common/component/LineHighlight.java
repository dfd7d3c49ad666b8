/*
 * Highlight that fills a full-width band between the y positions yForLine gives for lineStart and
 * lineEnd, painting only when that band overlaps the bound being drawn.
 */
package com.cysalix.rflow.ui.common.component;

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
	public void paint(Graphics g, CodingTextArea textArea, Rectangle bound) {
		try {
			int startY = textArea.yForLine(lineStart);
			int endY = textArea.yForLine(lineEnd);

			// With a band from 40 to 60 and a bound starting at 50 and 100 high, 40 < 150 and 60 >
			// 50, so it is painted.
			if (startY < bound.y + bound.height && endY > bound.y) {
				g.setColor(this.color);
				g.fillRect(0, startY, textArea.getWidth(), endY - startY);
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
}
