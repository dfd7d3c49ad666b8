/*
 * Hosts an R coding text field inside a scroll pane with no scroll bars, for use as a table cell
 * editor, and keeps the table's editing row as tall as the text field wants to be. A resize of the
 * text field refreshes the row height at once. Removing text refreshes it through invokeLater. Key
 * bindings and focus that reach the pane are handed on to the text field, and the pane and the
 * field's line border both report zero insets so only the inner padding takes space.
 */
package com.cysalix.rflow.ui.app.r.keyvalue;

import com.cysalix.rflow.ui.app.r.script.RCodingTextField;
import com.cysalix.rflow.ui.common.component.TextComponentContainer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * A scroll pane wrapping an R text area that adjusts the editing row height of its table
 */
public class TableRTextArea extends JScrollPane implements ComponentListener,
		DocumentListener, TextComponentContainer, FocusListener {

	/**
	 * The table whose editing row is resized; refreshRowHeight dereferences it, so it must not be
	 * null.
	 */
	private JTable table;
	private RCodingTextField textArea = new RCodingTextField();

	/**
	 * When noWrap is true, line wrapping is turned off. The pane listens for focus, while the text
	 * field's size and document changes drive the row height.
	 */
	public TableRTextArea(boolean noWrap, JTable table) {
		this.table = table;
		textArea.setLineWrap(!noWrap);
		// The gray line border reports zero insets, so only the 2 by 4 pixel EmptyBorder padding
		// affects the preferred height.
		textArea.setBorder(new CompoundBorder(
			new LineBorder(Color.GRAY) {
				@Override
				public Insets getBorderInsets(Component c) {
					return new Insets(0, 0, 0, 0);
				}
				@Override
				public Insets getBorderInsets(Component c, Insets insets) {
					insets.bottom = 0;
					insets.right = 0;
					insets.top = 0;
					insets.left = 0;
					return insets;
				}
			},
			new EmptyBorder(2, 4, 2, 4)
		));
		// With no scroll bars, the field's extra height can only be shown by making the row
		// taller.
		setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
		setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_NEVER);
		setBorder(null);
		setViewportView(textArea);
		addFocusListener(this);
		textArea.addComponentListener(this);
		textArea.getDocument().addDocumentListener(this);
	}

	public RCodingTextField getTextArea() {
		return textArea;
	}

	public String getText() {
		return textArea.getText();
	}

	public void setText(String text) {
		textArea.setText(text);
	}

	public void discardAllEdits() {
		textArea.discardAllEdits();
	}

	private void refreshRowHeight(boolean runLater) {
		// Read at call time and -1 when the table is not editing, in which case nothing is
		// resized. In the deferred case this captured row is used even if editing has moved on.
		final int row = table.getEditingRow();
		if(row < 0) return;
		if(!runLater) {
			refreshRowHeight(row);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					refreshRowHeight(row);
				}
			});
		}
	}

	private void refreshRowHeight(int row) {
		setFont(getFont());
		// For example, a preferred height of 34 against a row height of 16 sets the row to 34. An
		// equal height leaves the table untouched.
		int textAreaHeight = (int) textArea.getPreferredSize().getHeight();
		if(textAreaHeight != table.getRowHeight(row)) {
			table.setRowHeight(row, textAreaHeight);
		}
	}

	// *********** override methods ***********************

	@Override
	public final Insets getInsets() {
		return new Insets(0, 0, 0, 0);
	}

	@Override
	public final Insets getInsets(Insets insets) {
		insets.bottom = 0;
		insets.right = 0;
		insets.top = 0;
		insets.left = 0;
		return insets;
	}

	@Override
	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
		// Keystrokes delivered to the pane are run against the text field's bindings instead of
		// the scroll pane's.
		return textArea.processKeyBinding(ks, e, condition, pressed);
	}

	/** Refresh the row height immediately */
	@Override
	public void componentResized(ComponentEvent e) {
		refreshRowHeight(false);
	}

	@Override
	public void componentMoved(ComponentEvent e) {}

	@Override
	public void componentShown(ComponentEvent e) {}

	@Override
	public void componentHidden(ComponentEvent e) {}

	// *********** DocumentListener ********************
	@Override
	public void insertUpdate(DocumentEvent e) {}

	/** Refresh the row height later, after text has been removed */
	@Override
	public void removeUpdate(DocumentEvent e) {
		// Deferred to a later event-queue turn so the preferred size is measured after the removal
		// has been applied.
		refreshRowHeight(true); // runLater
	}

	@Override
	public void changedUpdate(DocumentEvent e) {}

	// ********* TextComponentContainer implementor ***************

	@Override
	public JTextComponent getTextComponent() {
		return textArea;
	}

	// ********* FocusListener implementor *****************************************

	@Override
	public void focusGained(FocusEvent e) {
		/* Pass the focus on to the textArea */
		if(textArea == null) return;
		// The pane itself never keeps focus.
		textArea.requestFocusInWindow();
	}

	@Override
	public void focusLost(FocusEvent e) {}
}
