/*
 * Wraps an RflowCodingTextField in a borderless scroll pane with no scrollbars, for use as an
 * editing component in a GeneralTable. Key bindings and focus on the container are passed on to
 * the text field. When the field is resized or text is removed, it asks the table to recompute the
 * editing row height, so the row follows the content.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.ui.app.r.script.RflowCodingTextField;
import com.cysalix.rflow.ui.common.base.TextComponentContainer;
import com.cysalix.rflow.ui.common.table.GeneralTable;

import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class TableRTextFieldContainer extends JScrollPane implements
		ComponentListener, DocumentListener, TextComponentContainer,
		FocusListener {

	private GeneralTable table;

	/**
	 * This default instance is replaced by the field passed to the constructor.
	 */
	private RflowCodingTextField textArea = new RflowCodingTextField();

	public TableRTextFieldContainer(RflowCodingTextField textArea, boolean singleLine,
			GeneralTable table) {
		this.textArea = textArea;
		this.table = table;
		// Wrapping in multi-line mode makes long text grow the field vertically, which fires
		// componentResized and resizes the row.
		textArea.setLineWrap(!singleLine);
		setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		setBorder(null);
		setViewportView(textArea);
		addFocusListener(this);
		textArea.addComponentListener(this);
		textArea.getDocument().addDocumentListener(this);
	}

	public RflowCodingTextField getTextArea() {
		return textArea;
	}

	public void addActionListener(ActionListener e) {
		textArea.addActionListener(e);
	}

	public void removeActionListener(ActionListener e) {
		textArea.removeActionListener(e);
	}

	/**
	 * Both overloads report zero insets, keeping the field flush with the cell edges; final so
	 * subclasses cannot add padding.
	 */
	public final Insets getInsets() {
		return new Insets(0, 0, 0, 0);
	}

	public final Insets getInsets(Insets insets) {
		insets.bottom = 0;
		insets.right = 0;
		insets.top = 0;
		insets.left = 0;
		return insets;
	}

	/**
	 * Keystrokes that reach the container are handled by the text field's bindings, as if typed
	 * into the field.
	 */
	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e,
			int condition, boolean pressed) {
		return textArea.processKeyBinding(ks, e, condition, pressed);
	}

	/**
	 * Any size change of the field, from wrapping or new text, updates the table's editing row
	 * height to match.
	 */
	public void componentResized(ComponentEvent e) {
		table.refreshEditingRowHeight();
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {
	}

	public void componentHidden(ComponentEvent e) {
	}

	public void insertUpdate(DocumentEvent e) {
	}

	/**
	 * Deferred to the event queue so the table measures the field after this removal has been
	 * processed; insertions are left to componentResized.
	 */
	public void removeUpdate(DocumentEvent e) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				table.refreshEditingRowHeight();
			}
		});
	}

	public void changedUpdate(DocumentEvent e) {
	}

	public JTextComponent getTextComponent() {
		return textArea;
	}

	/**
	 * Focus landing on the container is passed on to the text field; the null check covers a null
	 * field given to the constructor.
	 */
	public void focusGained(FocusEvent e) {
		if (textArea == null)
			return;
		textArea.requestFocusInWindow();
	}

	public void focusLost(FocusEvent e) {
	}
}
