/*
 * Text field with undo support and a popup menu installed through UIUtility. Over the normal text
 * it paints up to three extras: a placeholder while the document is empty, a trailing description
 * after the text, and an optional clear button at the right edge. An inner mouse handler clears
 * the text on release over the button and switches the cursor while hovering over it. Setters
 * repaint so changes show at once, and the preferred width grows to fit the placeholder and the
 * description.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.plaf.TextUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;
import javax.swing.undo.UndoManager;

import org.apache.commons.lang3.StringUtils;
import org.pushingpixels.lafwidget.utils.RenderingUtils;

@SuppressWarnings("serial")
public class JTextFieldEx extends JTextField {
	private static final Logger LOGGER = Logger.getLogger(JTextFieldEx.class.getName());

	private String emptyMessage;
	private Color emptyMessageColor = Color.GRAY;
	private String description;
	private Color descriptionColor = Color.GRAY;
	private boolean clearButtonEnabled;
	private int buttonSize = 10;
	private UndoManager undoManager;

	public JTextFieldEx() {
		this("");
	}

	public JTextFieldEx(String text) {
		super(text);

		// The returned manager is kept for getUndoManager.
		undoManager = UIUtility.setTextComponentUndoable(this);
		UIUtility.setTextComponentPopupMenu(this);

		// One handler serves both the click and the motion listener.
		MouseHandler mouseHandler = new MouseHandler();
		this.addMouseListener(mouseHandler);
		this.addMouseMotionListener(mouseHandler);
	}

	public void setEmptyMessage(String message) {
		this.emptyMessage = message;
		// Revalidates as well because the preferred width depends on the placeholder.
		this.revalidate();
		this.repaint();
	}

	public UndoManager getUndoManager() {
		return undoManager;
	}

	public String getEmptyMessage() {
		return emptyMessage;
	}

	public void setEmptyMessageColor(Color color) {
		this.emptyMessageColor = color;
		this.repaint();
	}

	public Color getEmptyMessageColor() {
		return emptyMessageColor;
	}

	public void setDescription(String description) {
		this.description = description;
		this.repaint();
	}

	public String getDescription() {
		return description;
	}

	public void setDescriptionColor(Color color) {
		// No repaint here, so the new colour shows on the next paint.
		this.descriptionColor = color;
	}

	public Color getDescriptionColor() {
		return descriptionColor;
	}

	public void setClearButtonEnabled(boolean clearButtonEnabled) {
		this.clearButtonEnabled = clearButtonEnabled;
		if (clearButtonEnabled) {
			// Reserves 5 + 10 + 8 = 23 pixels on the right with the default buttonSize, so text
			// stays clear of the button, which sits 8 pixels from the edge.
			this.setMargin(new Insets(0, 0, 0, 5 + this.buttonSize + 8));
		} else {
			this.setMargin(new Insets(0, 0, 0, 0));
		}
	}

	public boolean isClearButtonEnabled() {
		return clearButtonEnabled;
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		// An explicitly set preferred size is returned as is, without the extra width.
		if (isPreferredSizeSet()) {
			return size;
		}

		size.width += 10;

		// Placeholder width counts only while the document is empty.
		if (this.getDocument().getLength() <= 0 && !StringUtils.isEmpty(this.emptyMessage)) {
			FontMetrics fontMetrics = this.getFontMetrics(this.getFont());

			size.width += SwingUtilities.computeStringWidth(fontMetrics,
					this.emptyMessage);
		}

		if (this.description != null) {
			FontMetrics fontMetrics = this.getFontMetrics(this.getFont());

			size.width += SwingUtilities.computeStringWidth(fontMetrics,
					this.description);
		}

		return size;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Extras are drawn after the normal text; the clear button goes last so its background
		// fill covers whatever lies beneath it.
		paintEmptyMessage(g);
		paintDescription(g);
		paintClearButton(g);
	}

	private void paintEmptyMessage(Graphics g) {
		if (this.getDocument().getLength() > 0 || StringUtils.isEmpty(this.emptyMessage)) {
			return;
		}

		// Works on a copy so the hints and colour set here do not leak into later painting.
		Graphics2D g2d = (Graphics2D) g.create();
		RenderingUtils.installDesktopHints(g2d, this);

		TextUI textUI = this.getUI();
		Rectangle r;
		try {
			// The view position of offset 0 gives the x where text begins, so the placeholder
			// lines up with it.
			r = textUI.modelToView(this, 0, Position.Bias.Backward);
		} catch (BadLocationException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			return;
		}

		g2d.setColor(this.emptyMessageColor);
		UIUtility.drawStringCenterY(g2d, this, this.emptyMessage, r.x);
		g2d.dispose();
	}

	private void paintDescription(Graphics g) {
		if (this.description == null) {
			return;
		}

		int tlen = this.getDocument().getLength();
		int space;

		Rectangle r;
		TextUI textUI = this.getUI();
		try {
			// The view rectangle at the end offset puts the description just after the last
			// character, with a 5-pixel space only when there is text.
			r = textUI.modelToView(this, tlen, Position.Bias.Backward);
			space = (tlen == 0 ? 0 : 5);
		} catch (BadLocationException e) {
			LOGGER.log(Level.SEVERE, "Unexpected BadLocationException.", e);
			return;
		}

		Graphics2D g2d = (Graphics2D) g.create();
		RenderingUtils.installDesktopHints(g2d, this);

		g2d.setColor(this.descriptionColor);
		UIUtility.drawStringCenterY(g2d, this, this.description, r.x + r.width + space);
		g2d.dispose();
	}

	private void paintClearButton(Graphics g) {
		if (!this.isClearButtonEnabled() || this.getDocument().getLength() == 0) {
			return;
		}

		// Cursor point in this component's coordinates
		Point mousePoint = this.getMousePosition();
		int stroke = 2;

		Rectangle buttonArea = this.clearButtonArea();

		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Paint over the previous hover effect
		Color bg = this.getBackground();
		g2d.setColor(bg);
		// Erases from 5 pixels left of the button to the right edge, removing both text under it
		// and the previous hover colour.
		g2d.fillRect(buttonArea.x - 5, 0, this.getWidth() - buttonArea.x, this.getHeight());

		// Clear button
		g2d.setStroke(new BasicStroke(stroke));
		// getMousePosition gives null when the pointer is outside, which yields the light grey
		// idle colour.
		Color c = (mousePoint != null && buttonArea.contains(mousePoint)) ? Color.GRAY : Color.LIGHT_GRAY;
		g2d.setColor(c);
		// The two diagonals, inset by the stroke width, form an X within the button square.
		g2d.drawLine(buttonArea.x + stroke, buttonArea.y + stroke, buttonArea.x + this.buttonSize - stroke, buttonArea.y + this.buttonSize - stroke);
		g2d.drawLine(buttonArea.x + stroke, buttonArea.y + this.buttonSize - stroke, buttonArea.x + this.buttonSize - stroke, buttonArea.y + stroke);

		g2d.dispose();
	}

	private Rectangle clearButtonArea() {
		// A buttonSize square 8 pixels from the right edge, centred vertically; in a 200 by 24
		// field it is at (182, 7).
		return new Rectangle(this.getSize().width - 8 - this.buttonSize,
				this.getSize().height / 2 - this.buttonSize / 2, this.buttonSize, this.buttonSize);
	}

	private class MouseHandler extends MouseAdapter {
		@Override
		public void mouseReleased(MouseEvent mouseEvent) {
			if (!JTextFieldEx.this.isClearButtonEnabled()) {
				return;
			}

			// Any release inside the square clears the text, wherever the press began.
			if (JTextFieldEx.this.clearButtonArea().contains(mouseEvent.getPoint())) {
				JTextFieldEx.this.setText("");
			}
		}

		@Override
		public void mouseMoved(MouseEvent mouseEvent) {
			if (!JTextFieldEx.this.isClearButtonEnabled()) {
				return;
			}

			// change cursor if we are over the clear button
			Cursor newCursor;
			if (JTextFieldEx.this.clearButtonArea().contains(mouseEvent.getPoint())) {
				newCursor = Cursor.getDefaultCursor();
			} else {
				newCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
			}

			// Repaints only when the cursor actually changes, that is on entering or leaving the
			// button, so the hover colour updates.
			if (JTextFieldEx.this.getCursor() != newCursor) {
				JTextFieldEx.this.setCursor(newCursor);
				JTextFieldEx.this.repaint();
			}
		}
	}
}
