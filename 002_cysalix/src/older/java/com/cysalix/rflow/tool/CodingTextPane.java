/*
 * Provides a plain text pane for code with undo and redo on Ctrl+Z and Ctrl+Y, tab indentation
 * after Enter, optional closing-parenthesis insertion and a tab removal before a closing brace.
 * The constructor attaches an UndoManager to the document and installs a key handler; the intend
 * and parenthesisSupport flags are read on each key press and switch those aids on or off.
 */
package com.cysalix.rflow.tool;

import com.cysalix.rflow.Prefs;
import com.cysalix.rflow.util.SwingUtils;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.undo.UndoManager;

/**
 * this special pane has an undo manager and intend support
 */
public class CodingTextPane extends JTextPane {

	/** UndoManager */
	private UndoManager undoManager;

	/** intend */
	private boolean intend = true;

	/** parenthesis support */
	private boolean parenthesisSupport = false;

	/**
	 * Constructor
	 */
	public CodingTextPane() {
		this(""); //$NON-NLS-1$
	}

	/**
	 * Constructor
	 * @param text
	 */
	public CodingTextPane(String text) {

		super();
		setFont(Prefs.CODE_FONT);
		setParagraphAttributes(Prefs.CODE_ATTR, false);
		SwingUtils.setTabs(this, 4);
		setText(text);

		undoManager = new UndoManager();
		getDocument().addUndoableEditListener(undoManager);

		setBorder(new EmptyBorder(3, 3, 3, 3));

		addKeyListener(new KeyHandler());

		SwingUtils.setTextComponentPopupMenu(this);
		SupportedInputFactory.setFunctionSupport(this);

	}

	/**
	 * getter
	 * @return raw text without document attribute set
	 */
	public String getRawText() {
		try {
			return getDocument().getText(0, getDocument().getLength());
		} catch (BadLocationException e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	/**
	 * getter
	 * @return undoManager
	 */
	public UndoManager getUndoManager() {
		return undoManager;
	}

	/**
	 * getter
	 * @return intend
	 */
	public boolean isIntend() {
		return intend;
	}

	/**
	 * setter
	 * @param intend intend
	 */
	public void setIntend(boolean intend) {
		this.intend = intend;
	}

	/**
	 * getter
	 * @return parenthesisSupport
	 */
	public boolean isParenthesisSupport() {
		return parenthesisSupport;
	}

	/**
	 * setter
	 * @param parenthesisSupport whether support pair parentheses
	 */
	public void setParenthesisSupport(boolean parenthesisSupport) {
		this.parenthesisSupport = parenthesisSupport;
	}

	/**
	 * pressKey support
	 */
	private class KeyHandler extends KeyAdapter {

		public void keyPressed(KeyEvent e) {

			// Any key pressed with Ctrl returns here, so Enter, "(" and "}" get no special
			// handling while Ctrl is held; canUndo and canRedo are checked because undo or redo
			// without an available edit throws.
			if (e.isControlDown()) {		// ctrl key

				switch (e.getKeyCode()) {
				case KeyEvent.VK_Z:         // undo
					if (undoManager.canUndo()) {
						undoManager.undo();
					}
					break;
				case KeyEvent.VK_Y:         // redo
					if (undoManager.canRedo()) {
						undoManager.redo();
					}
					break;
				}

				return;

			}

			JTextPane pane = (JTextPane) e.getSource();

			switch (e.getKeyCode()) {

			case KeyEvent.VK_ENTER:         // auto-intend
				if (isIntend()) {
					int tabCount = 0;
					String beforeInsert;
					try {
						beforeInsert = pane.getDocument().getText(0, pane.getCaretPosition());
					} catch (BadLocationException e2) {
						e2.printStackTrace();
						return;
					}
					// Only the text from the last newline up to the caret counts as the current
					// line; with no newline the whole prefix is the first line.
					int lastNewLine = beforeInsert.lastIndexOf('\n');
					if (lastNewLine > -1) {
						beforeInsert = beforeInsert.substring(lastNewLine + 1, beforeInsert.length());
					}
					// Only leading tabs are counted; a space stops the count. Example: "\t\tif (x)
					// {" gives 2 tabs plus 1 for the trailing brace, so Enter inserts a newline
					// and 3 tabs.
					for (int i = 0; i < beforeInsert.length(); i++) {
						if (beforeInsert.charAt(i) == '\t') {
							tabCount ++;
						} else {
							break;
						}
					}
					if (beforeInsert.endsWith("{")) { // indent when curly braces //$NON-NLS-1$
						tabCount ++;
					}
					// With no indentation the event is left alone and the pane inserts the newline
					// itself; otherwise the newline is inserted here and the event consumed.
					if (tabCount > 0) {
						try {
							int pos = pane.getCaretPosition();
							pane.getDocument().insertString(pos ++, "\n", Prefs.SIMPLE_ATTR); //$NON-NLS-1$
							while (tabCount -- > 0) {
								pane.getDocument().insertString(pos ++, "\t", Prefs.SIMPLE_ATTR); //$NON-NLS-1$
							}
							pane.setCaretPosition(pos);
						} catch (BadLocationException e1) {
							e1.printStackTrace();
						}
						e.consume();
					}
				}
				break;

			}

			switch (e.getKeyChar()) {

			case '(':
				if (isParenthesisSupport()) {
					// The ")" is inserted at the caret and the caret is put back in front of it,
					// so the typed "(" lands before it and the caret ends between the pair.
					int pos = pane.getCaretPosition();
					try {
						pane.getDocument().insertString(pos, ")", Prefs.SIMPLE_ATTR); //$NON-NLS-1$
					} catch (BadLocationException e1) {
						e1.printStackTrace();
					}
					pane.setCaretPosition(pos);
				}
				break;
			case '}':
				if (isIntend()) {
					try {
						// A tab just before the caret is removed so the brace sits one level left;
						// at offset 0 the lookup throws and the exception is swallowed.
						if (pane.getText(getCaretPosition() - 1, 1).equals("\t")) { //$NON-NLS-1$
							pane.getDocument().remove(getCaretPosition() - 1, 1);
						}
					}  catch (BadLocationException e1) {
					}
					e.consume();
				}
				break;
			}

		}

	}

}
