/*
 * A code-editing text pane with tab-based auto-indent, optional closing of parentheses, Ctrl+Z and
 * Ctrl+Y undo and redo, and a right-click menu for cut, copy, paste and select all. One key
 * listener reads the document around the caret and edits it directly, and the undo manager records
 * those edits along with typed text. The intend flag controls the indent handling of Enter and
 * '}', and parenthesisSupport controls the auto-inserted ')'.
 */
package com.cysalix.rflow.tool;

import com.cysalix.rflow.Prefs;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.util.SwingUtils;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.undo.UndoManager;

/**
 * Input field
 * 
 */
public class CodingTextPane extends JTextPane {

	private UndoManager undoManager;

	private boolean intend = true;

	private boolean parenthesisSupport = false;

	public CodingTextPane() {
		this(""); //$NON-NLS-1$
	}

	public CodingTextPane(String text) {
		setFont(Prefs.CODE_FONT);
		setParagraphAttributes(Prefs.CODE_ATTR, false);
		SwingUtils.setTabs(this, 4);
		// The text is set before the undo manager is attached, so the initial content is not part
		// of the undo history.
		setText(text);
		undoManager = new UndoManager();
		getDocument().addUndoableEditListener(undoManager);
		setBorder(new EmptyBorder(3, 3, 3, 3));
		addKeyListener(new KeyHandler());
		addMouseListener(new MouseHandler());
		SupportedInputFactory.setFunctionSupport(this);
	}

	/**
	 * Reads straight from the document; a BadLocationException is printed and then surfaces as a
	 * RuntimeException.
	 */
	public String getRawText() {
		try {
			return getDocument().getText(0, getDocument().getLength());
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		throw new RuntimeException();
	}

	public UndoManager getUndoManager() {
		return undoManager;
	}

	public boolean isIntend() {
		return intend;
	}

	public void setIntend(boolean intend) {
		this.intend = intend;
	}

	public boolean isParenthesisSupport() {
		return parenthesisSupport;
	}

	public void setParenthesisSupport(boolean parenthesisSupport) {
		this.parenthesisSupport = parenthesisSupport;
	}

	private class MouseHandler extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (SwingUtilities.isRightMouseButton(e)) {
				// Each right click builds a new popup menu.
				createPopup().show(CodingTextPane.this, e.getX(), e.getY());
			}
		}
	}

	private class KeyHandler extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent e) {
			// Any Ctrl combination returns here, so indentation and bracket handling never run
			// while Ctrl is held.
			if (e.isControlDown()) {
				switch (e.getKeyCode()) {
				case KeyEvent.VK_Z:
					if (undoManager.canUndo()) {
						undoManager.undo();
					}
					break;
				case KeyEvent.VK_Y:
					if (undoManager.canRedo()) {
						undoManager.redo();
					}
					break;
				}
				return;
			}
			JTextPane pane = (JTextPane) e.getSource();

			switch (e.getKeyCode()) {
			case KeyEvent.VK_ENTER:
				if (isIntend()) {
					// Count leading tabs of the current line.
					String beforeInsert;
					try {
						beforeInsert = pane.getDocument().getText(0, pane.getCaretPosition());
					} catch (BadLocationException e2) {
						e2.printStackTrace();
						return;
					}
					// Keeps only the text of the current line up to the caret, so the "{" check
					// looks at the character just before the caret.
					int lastNewLine = beforeInsert.lastIndexOf('\n');
					if (lastNewLine > -1) {
						beforeInsert = beforeInsert.substring(lastNewLine + 1, beforeInsert.length());
					}
					int tabCount = 0;
					for (int i = 0; i < beforeInsert.length(); i++) {
						if (beforeInsert.charAt(i) == '\t') {
							tabCount++;
						} else {
							break;
						}
					}
					// For example, with the line "\tif (x) {" and the caret at its end: 1 leading
					// tab plus 1 for the brace gives 2, so "\n\t\t" is inserted.
					if (beforeInsert.endsWith("{")) { //$NON-NLS-1$
						tabCount++;
					}
					// With a count of 0 the event is not consumed, so the default Enter handling
					// inserts a plain newline.
					if (tabCount > 0) {
						try {
							int pos = pane.getCaretPosition();
							// The position moves forward after each insert, so the caret ends up
							// after the last inserted tab.
							pane.getDocument().insertString(pos++, "\n", Prefs.SIMPLE_ATTR); //$NON-NLS-1$
							while (tabCount-- > 0) {
								pane.getDocument().insertString(pos++, "\t", Prefs.SIMPLE_ATTR); //$NON-NLS-1$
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
			// Brackets
			case '(':
				// keyPressed runs before the character is inserted. The ')' goes in at the caret,
				// the caret returns to pos, and the '(' typed next lands in front of it, which
				// leaves the caret between the two.
				if (isParenthesisSupport()) {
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
						// At caret position 0 the read at -1 throws BadLocationException, which is
						// caught, so nothing is removed.
						if (pane.getText(getCaretPosition() - 1, 1).equals("\t")) { //$NON-NLS-1$
							pane.getDocument().remove(getCaretPosition() - 1, 1);
						}
					} catch (BadLocationException e1) {
						// no remove
					}
					e.consume();
				}
				break;
			}
		}
	}

	protected JPopupMenu createPopup() {
		// Uses the platform's menu shortcut modifier for the accelerators displayed in the menu.
		int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		Action cut = new DefaultEditorKit.CutAction();
		cut.putValue(Action.NAME, Messages.getString("Action.cut")); //$NON-NLS-1$
		cut.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, mask));

		Action copy = new DefaultEditorKit.CopyAction();
		copy.putValue(Action.NAME, Messages.getString("Action.copy")); //$NON-NLS-1$
		copy.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, mask));

		Action paste = new DefaultEditorKit.PasteAction();
		paste.putValue(Action.NAME, Messages.getString("Action.paste")); //$NON-NLS-1$
		paste.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, mask));

		final Action selectAll_org = getActionMap().get("select-all"); //$NON-NLS-1$
		// The wrapper takes its own name and accelerator, so the action stored in the pane's
		// action map is not changed.
		Action selectAll = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectAll_org.actionPerformed(e);
			}
		};
		selectAll.putValue(Action.NAME, Messages.getString("Action.select_all")); //$NON-NLS-1$
		selectAll.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, mask));

		JPopupMenu popup = new JPopupMenu();
		popup.add(cut);
		popup.add(copy);
		popup.add(paste);
		popup.addSeparator();
		popup.add(selectAll);
		return popup;
	}

}
