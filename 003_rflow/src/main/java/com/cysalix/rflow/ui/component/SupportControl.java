/*
 * Offers completion for the word at the caret of a text component, shown in a SupportPopup.
 * Ctrl+Space opens the popup; while it is open, caret moves refresh the word list through
 * stateChanged, and the arrow, Enter and Escape keys drive the list. Accepting an entry notifies
 * every registered ItemAcceptListener; the control registers itself, so its own itemAccepted
 * replaces the word with the chosen text. Subclasses supply the words through getSupportWords,
 * where null or an empty array closes the popup.
 */
package com.cysalix.rflow.ui.component;

import com.cysalix.rflow.ui.base.Prefs;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public abstract class SupportControl implements ChangeListener, ItemAcceptListener {
	private static final Logger LOGGER = Logger.getLogger(SupportControl.class.getName());

	protected JTextComponent input;
	private boolean autoSupport = false;
	private boolean allowLeftRightInput = true;
	/**
	 * Set on Ctrl+Space to 1 when there is no word at the caret and to 0 otherwise, then passed
	 * unchanged to getSupportWords.
	 */
	private int supportListIndex;
	/**
	 * Gates caret-driven refreshes in stateChanged. It becomes true when a popup is shown and
	 * false when the popup closes, unless auto support keeps it on.
	 */
	private boolean supportFlag = false;
	private Queue<ItemAcceptListener> itemAcceptListeners = new ConcurrentLinkedQueue<ItemAcceptListener>();
	SupportPopup popup;

	public SupportControl(JTextComponent input) {
		this.input = input;
		input.addKeyListener(new InputKeyListener(this));
		input.getCaret().addChangeListener(this);
		addItemAcceptListener(this);
		input.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// Focus moving into the popup's own list must not close it, or clicking a
				// suggestion would discard the popup before the click is handled.
				if (popup != null && e.getOppositeComponent() != popup.getList()) {
					removeSupportPopup();
				}
			}
		});
	}

	/**
	 * @return null if text is invalid.
	 */
	protected abstract String[] getSupportWords(String text, int supportListIndex);

	protected Point getPopupPoint() {
		Point point;
		try {
			// partsPos holds the start of the word last found by getCaretPosPart, so the popup
			// appears just under that word's first character.
			int pos = partsPos;
			Rectangle r = input.modelToView(pos);
			point = new Point(r.x, r.y + r.height);
		} catch (BadLocationException e) {
			LOGGER.log(Level.SEVERE, "", e);
			return null;
		}
		SwingUtilities.convertPointToScreen(point, input);
		return point;
	}

	protected int getPopupWidth() {
		return 200;
	}

	public void addItemAcceptListener(ItemAcceptListener l) {
		itemAcceptListeners.add(l);
	}

	public void removeItemAcceptListener(ItemAcceptListener l) {
		itemAcceptListeners.remove(l);
	}

	public void setCaretSupport(boolean b) {
		// Removing first keeps the caret from holding this listener twice when caret support is
		// switched on repeatedly.
		input.getCaret().removeChangeListener(this);
		if (b) {
			input.getCaret().addChangeListener(this);
		}
	}

	public void stateChanged(ChangeEvent e) {
		// Refreshes the list as the caret moves, but only while a popup is open or auto support is
		// on.
		if (supportFlag && input.isEnabled()) {
			showSupport(getText(e));
		}
	}

	public void itemAccepted(JTextComponent c, String text) {
		Document doc = input.getDocument();
		String current = getCaretPosPart();
		if (current == null) {
			current = "";
		}
		// Only the part after the first '$' in the word is replaced. For example, with the word
		// "df$co" before the caret, pos is 3, so the edit starts 2 characters back, removes "co"
		// and inserts the accepted text after "df$". With no '$', pos is 0 and the whole word is
		// replaced.
		int caret = input.getCaretPosition() - current.length();
		int pos = current.indexOf('$') + 1;
		caret += pos;
		try {
			doc.remove(caret, current.length() - pos);
			doc.insertString(caret, text, Prefs.SIMPLE_ATTR);
		} catch (BadLocationException e) {
			throw new RuntimeException(e);
		}
	}

	public void showSupport(String text) {
		String[] words = getSupportWords(text, supportListIndex);
		// Covers both an invalid word and a word with no matches, so a stale popup never stays
		// open.
		if (words == null || (words != null && words.length < 1)) {
			removeSupportPopup();
			return;
		}
		if (popup == null) {
			// modelToView and convertPointToScreen need the input on screen; while it is hidden,
			// no popup is created.
			if (!input.isShowing()) {
				return;
			}
			Point p = getPopupPoint();
			if (p == null) {
				return;
			}

			popup = new SupportPopup(input, p.x, p.y, new Dimension(getPopupWidth(), 100));
			popup.getList().addKeyListener(popupListKeyListener);
			popup.getList().addMouseListener(popupListMouseListener);
			showSupportPopup();
		}
		// An open popup is reused and only its model is swapped, so typing refreshes the entries
		// without moving the popup.
		popup.setListModel(words);
	}

	protected String getText(DocumentEvent e) {
		String allText = null;
		try {
			allText = e.getDocument().getText(0, e.getDocument().getLength());
		} catch (BadLocationException e1) {
		}
		return allText;
	}

	protected String getText(ChangeEvent e) {
		return getCaretPosPart();
	}

	public void showSupportPopup() {
		if (popup != null) {
			popup.show();
			supportFlag = true;
		}
	}

	public void removeSupportPopup() {
		if (popup != null) {
			popup.hide();
			popup = null;
			// With auto support on, the flag stays set so the next caret move can reopen the popup
			// by itself.
			if (!autoSupport) {
				supportFlag = false;
			}
		}
	}

	public boolean isSupportPopup() {
		return popup != null;
	}

	synchronized public void acceptItem() {
		// The flag is off while listeners edit the document, so caret changes caused by those
		// edits do not reach showSupport. It is set again afterwards and then cleared by
		// removeSupportPopup unless auto support is on.
		supportFlag = false;
		String text = popup.getSelected();
		for (ItemAcceptListener l : itemAcceptListeners) {
			l.itemAccepted(input, text);
		}
		supportFlag = true;
		removeSupportPopup();
	}

	KeyListener popupListKeyListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			switch (e.getKeyCode()) {
			case KeyEvent.VK_ENTER:
				acceptItem();
				break;
			case KeyEvent.VK_ESCAPE:
				removeSupportPopup();
				break;
			}
		}
	};

	MouseListener popupListMouseListener = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			if (UIUtility.isLeftMouseButton(e)) {
				if (e.getClickCount() == 2) {
					acceptItem();
				}
			}
		}
	};

	private class InputKeyListener extends KeyAdapter {
		private SupportControl supportControl;

		public InputKeyListener(SupportControl supportControl) {
			this.supportControl = supportControl;
		}

		public void keyPressed(KeyEvent e) {
			SupportPopup popup = supportControl.popup;
			if (popup == null) {
				switch (e.getKeyCode()) {
				case KeyEvent.VK_SPACE:
					if (e.isControlDown()) {
						String caretParts = getCaretPosPart();
						// An empty word asks for list index 1 and anything else for index 0.
						supportListIndex = (caretParts == null || caretParts.length() == 0) ? 1 : 0;
						supportControl.showSupport(caretParts);
						e.consume();
					}
					break;
				}
				return;
			}

			switch (e.getKeyCode()) {
			// The arrow, Enter and Escape keys are consumed so that the text field does not also
			// move the caret or act on them while the list is open.
			case KeyEvent.VK_DOWN:
				popup.selectNext();
				e.consume();
				break;
			case KeyEvent.VK_UP:
				popup.selectPrevious();
				e.consume();
				break;
			case KeyEvent.VK_ENTER: {
				// Enter with nothing selected only closes the popup; the typed text stays as it
				// is.
				if (popup.isSelectionEmpty()) {
					supportControl.removeSupportPopup();
					e.consume();
				} else {
					supportControl.acceptItem();
					e.consume();
				}
			}
				break;
			case KeyEvent.VK_ESCAPE:
				supportControl.removeSupportPopup();
				e.consume();
				break;
			case KeyEvent.VK_RIGHT:
			case KeyEvent.VK_LEFT:
				if (!supportControl.allowLeftRightInput) {
					supportControl.removeSupportPopup();
				}
				break;
			}
		}
	}

	public boolean isAutoSupport() {
		return autoSupport;
	}

	public void setAutoSupport(boolean autoSupport) {
		this.autoSupport = autoSupport;
		supportFlag = autoSupport;
	}

	/**
	 * 補完表示中に左右の矢印入力が可能かを設定します。
	 * @param value
	 */
	public void setAllowLeftRightInput(boolean value) {
		allowLeftRightInput = value;
	}

	/**
	 * @return the whole text of the input document.
	 */
	public String getRawText() {
		try {
			Document doc = input.getDocument();
			return doc.getText(0, doc.getLength());
		} catch (BadLocationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Characters that end a word when scanning back from the caret; '.', '_' and '$' are not among
	 * them, so "df$co" or "a.b" counts as one word.
	 */
	private static final char non[] = new char[] { '#', '"', '\'', '%', '`', '<', '-', '>', '!', '=', ':', '&', '|',
			'{', '}', '(', ')', '[', ']', '?', '*', '+', '/', '^', '~', '@', ' ', '\t', '\f', '\n', ',', '\\' };

	private static final TreeSet<Character> nonSet = new TreeSet<Character>();
	static {
		for (char a : non) {
			nonSet.add(a);
		}
	}

	private int partsPos;

	/**
	 * Scans back from the caret to the character just after the nearest delimiter. For "x <-
	 * foo.ba" with the caret at 11, the space at 5 stops the scan, so "foo.ba" is returned and
	 * partsPos becomes 6. When the caret sits right after a delimiter or at the start, null is
	 * returned and partsPos stays at the caret.
	 */
	private String getCaretPosPart() {
		String text = getRawText();
		int pos = input.getCaretPosition();
		partsPos = pos;
		if (pos > text.length()) {
			pos = text.length();
		}
		int i = pos;
		for (i = i - 1; i > -1; i--) {
			char val = text.charAt(i);
			if (nonSet.contains(val)) {
				i = i + 1;
				break;
			}
		}
		if (i < 0) {
			i = 0;
		}
		if (pos <= i) {
			return null;
		}

		partsPos = i;
		return text.substring(i, pos);
	}
}
