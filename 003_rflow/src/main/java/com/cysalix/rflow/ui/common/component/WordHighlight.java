/*
 * Paints a filled background behind a text range of a CodingTextArea, using the caret rectangles
 * the text UI returns for the start and end offsets. A range on one visual line is filled as the
 * union of the two rectangles. A range across lines is filled as a first-line tail, an optional
 * full-width middle band and a last-line head, with the horizontal ends taken from the paint area.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.plaf.TextUI;
import javax.swing.text.BadLocationException;

/**
 * Implement Highlight in order to highlight a word.
 */
public class WordHighlight implements Highlight {
	private int startOffset;
	private int endOffset;
	private Color color;

	public WordHighlight(int startOffset, int endOffset, Color color) {
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.color = color;
	}

	public void paint(Graphics g, CodingTextArea textArea, Rectangle paintArea) {
		try {
			TextUI textUI = textArea.getUI();
			Rectangle start = textUI.modelToView(textArea, startOffset);
			Rectangle end = textUI.modelToView(textArea, endOffset);
			g.setColor(color);

            // Equal y values mean both offsets sit on one visual line.
            if (start.y == end.y) {
                Rectangle union = start.union(end);
                g.fillRect(union.x, union.y, union.width, union.height);
            } else {
                int width1 = paintArea.x + paintArea.width - start.x;
                g.fillRect(start.x, start.y, width1, start.height);

                // The middle band is drawn only when whole lines lie between the two; e.g. start.y
                // 0 with height 15 and end.y 30 fills y 15 to 30.
                if (start.y + start.height != end.y) {
                    int y = start.y + start.height;
                    int height = end.y - y;
                    g.fillRect(paintArea.x, y, paintArea.width, height);
                }

                int width2 = end.x + end.width - paintArea.x;
                g.fillRect(paintArea.x, end.y, width2, end.height);
            }
		} catch (BadLocationException e) {
		}
	}
}
