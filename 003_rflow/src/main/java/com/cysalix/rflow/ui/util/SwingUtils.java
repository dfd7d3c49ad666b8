/*
 * Static helpers for Swing. Text components gain undo and redo on the menu-shortcut Z and Y keys,
 * plus a right-click menu for cut, copy, paste and select all. Other helpers set tab stops,
 * reorder mouse listeners, tidy popup separators, build Box layouts from mixed component and
 * spacing arguments, create grouped radio buttons and escape text for HTML labels. Menu labels
 * come from Messages and the shortcut mask comes from UIUtility. Each helper acts only on the
 * components passed in and keeps no state of its own.
 */
package com.cysalix.rflow.ui.util;

import com.cysalix.rflow.resource.Messages;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;
import javax.swing.undo.UndoManager;

public class SwingUtils {

	/**
	 * Applies both undo support and the popup menu; the UndoManager created along the way is not
	 * returned here.
	 */
	public static void setDefaultTextComponentOption(JTextComponent c) {
		setTextComponentUndoable(c);
		setTextComponentPopupMenu(c);
	}

	/**
	 * Registers a new UndoManager as the document's edit listener and returns it, so the caller
	 * can reach the same edit history the keys act on.
	 */
	public static UndoManager setTextComponentUndoable(JTextComponent c) {
		final UndoManager undoManager = new UndoManager();
		c.getDocument().addUndoableEditListener(undoManager);
		c.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Only a modifier set exactly equal to the menu mask passes, so adding Shift or
				// Alt to Z or Y does nothing here.
				if (e.getModifiers() != UIUtility.MENU_KEY_MASK) {
					return;
				}
				switch (e.getKeyCode()) {
				case KeyEvent.VK_Z:
					// The canUndo and canRedo checks avoid the CannotUndoException or
					// CannotRedoException that UndoManager throws when there is nothing to undo or
					// redo.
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
			}
		});
		return undoManager;
	}

	public static void setTextComponentPopupMenu(JTextComponent c) {
		// Declared final so the anonymous actions and the mouse listener below can capture it.
		final JTextComponent TEXT_COMPONENT = c;
		Action cut = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TEXT_COMPONENT.cut();
			}
		};
		cut.putValue(AbstractAction.NAME, Messages.getString("Action.cut"));
		// The accelerator set on each action is shown beside its menu item.
		cut.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X,
				UIUtility.MENU_KEY_MASK));
		Action copy = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TEXT_COMPONENT.copy();
			}
		};
		copy.putValue(AbstractAction.NAME, Messages.getString("Action.copy"));
		copy.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C,
				UIUtility.MENU_KEY_MASK));
		Action paste = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TEXT_COMPONENT.paste();
			}
		};
		paste.putValue(AbstractAction.NAME, Messages.getString("Action.paste"));
		paste.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V,
				UIUtility.MENU_KEY_MASK));
		Action selectAll = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TEXT_COMPONENT.selectAll();
			}
		};
		selectAll.putValue(AbstractAction.NAME, Messages.getString("Action.select_all"));
		selectAll.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A,
				UIUtility.MENU_KEY_MASK));

		final JPopupMenu popup = new JPopupMenu();
		popup.add(cut);
		popup.add(copy);
		popup.add(paste);
		popup.addSeparator();
		popup.add(selectAll);
		c.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					// The click point is in the text component's own coordinates, which matches
					// showing the popup relative to that component.
					popup.show(TEXT_COMPONENT, e.getPoint().x, e.getPoint().y);
				}
			}
		});
	}

	/**
	 * Gives the bounds of the default screen device only; other monitors are not included.
	 */
	public static Rectangle getScreenBounds() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration().getBounds();
	}

	// Re-adds the existing listeners after the given one so that it is notified first.
	public static void insertMouseListener(Component c, MouseListener listener) {
		// The array is taken before anything is removed, so adding it back afterwards restores the
		// earlier order behind the new listener.
		MouseListener[] listeners = c.getMouseListeners();
		for (MouseListener l : listeners) {
			c.removeMouseListener(l);
		}
		c.addMouseListener(listener);
		for (MouseListener l : listeners) {
			c.addMouseListener(l);
		}
	}

	/**
	 * Sets ten stops spaced charactersPerTab widths of 'w' apart; e.g. an 8-pixel 'w' with 4
	 * characters per tab gives stops at 32, 64 and so on up to 320 pixels. Passing false merges
	 * the tab set into the paragraph attributes instead of replacing them.
	 */
	public static void setTabs(JTextPane textPane, int charactersPerTab) {
		FontMetrics fm = textPane.getFontMetrics(textPane.getFont());
		int charWidth = fm.charWidth('w');
		int tabWidth = charWidth * charactersPerTab;

		TabStop[] tabs = new TabStop[10];

		for (int j = 0; j < tabs.length; j++) {
			int tab = j + 1;
			tabs[j] = new TabStop(tab * tabWidth);
		}

		TabSet tabSet = new TabSet(tabs);
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setTabSet(attributes, tabSet);
		textPane.setParagraphAttributes(attributes, false);
	}

	public static Box createGluedHorizontalBox(Component c) {
		Box box = Box.createHorizontalBox();
		box.add(c);
		// Glue after the component takes up the spare width, which keeps c at the left.
		box.add(Box.createHorizontalGlue());
		return box;
	}

	/**
	 * Components are added in order. An Integer adds glue when it is negative and otherwise a
	 * strut of that many pixels, and other objects are ignored. E.g. (label, 5, field, -1) gives
	 * the label, a 5-pixel gap, the field, then glue.
	 */
	public static Box createHorizotalBox(Object... components) {
		Box box = Box.createHorizontalBox();
		for (Object c : components) {
			if (c instanceof Component) {
				box.add((Component) c);
			} else if (c instanceof Integer) {
				Integer width = (Integer) c;
				if (width < 0) {
					box.add(Box.createHorizontalGlue());
				} else {
					box.add(Box.createHorizontalStrut(width));
				}
			}
		}
		return box;
	}

	public static Box createHorizotalGluedBox(Component... components) {
		Box box = Box.createHorizontalBox();
		for (Component c : components) {
			box.add(c);
		}
		// Glue after all the components packs them to the left.
		box.add(Box.createHorizontalGlue());
		return box;
	}

	/**
	 * Uses the same argument rule as the horizontal version: a negative height adds vertical glue
	 * and any other height adds a vertical strut.
	 */
	public static Box createVerticalBox(Object... components) {
		Box box = Box.createVerticalBox();
		for (Object c : components) {
			if (c instanceof Component) {
				box.add((Component) c);
			} else if (c instanceof Integer) {
				Integer height = (Integer) c;
				if (height < 0) {
					box.add(Box.createVerticalGlue());
				} else {
					box.add(Box.createVerticalStrut(height));
				}
			}
		}
		return box;
	}

	public static JRadioButton[] createRadioButtons(String[] labels) {
		JRadioButton[] buttons = new JRadioButton[labels.length];
		// The shared ButtonGroup lets at most one button be selected; none is selected at first.
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < labels.length; i++) {
			buttons[i] = new JRadioButton(labels[i]);
			group.add(buttons[i]);
		}
		return buttons;
	}

	// Removes leading, consecutive and trailing separators.
	public static void clearPopupSeparator(JPopupMenu popup) {
		if (popup.getComponentCount() == 0)
			return;

		// isItem records whether the previous entry was not a separator. A separator is marked
		// when it comes first or directly after another separator; e.g. [sep, a, sep, sep, b, sep]
		// marks entries 0 and 3 here and entry 5 below.
		boolean isItem = false;
		Set<Component> removeSepSet = new HashSet<Component>();
		for (int i = 0; i < popup.getComponentCount(); i++) {
			boolean sep = popup.getComponent(i) instanceof JSeparator;
			if (sep && !isItem) {
				removeSepSet.add(popup.getComponent(i));
			}
			isItem = !sep;
		}
		Component last = popup.getComponent(popup.getComponentCount() - 1);
		if (last instanceof JSeparator) {
			removeSepSet.add(last);
		}
		// Separators are removed only after the scan, so indices do not shift while looping.
		for (Component c : removeSepSet) {
			popup.remove(c);
		}
	}

	public static String replaceCharForHtml(String str) {
		// The & is escaped first; otherwise the &lt; and similar output of the later lines would
		// become &amp;lt;.
		str = str.replaceAll("&", "&amp;");
		str = str.replaceAll("<", "&lt;");
		str = str.replaceAll(">", "&gt;");
		str = str.replaceAll("\"", "&quot;");
		return str;
	}

	public static String convertToHTML(String s, boolean replaceChar) {
		if (replaceChar) {
			s = replaceCharForHtml(s);
		}
		// Escaping runs before wrapping, so the html tags themselves stay unescaped. The regex \n
		// then turns each newline into <br>, e.g. a\nb becomes <html>a<br>b</html>.
		String html = new StringBuilder("<html>").append(s).append("</html>").toString();
		html = html.replaceAll("\\n", "<br>");
		return html;
	}

	public static void setShortDescription(Action action) {
		// Passes the action to UIUtility unchanged.
		UIUtility.setShortDescription(action);
	}

	public static void setWidth(int w, Component... components) {
		// Passes the width and components to UIUtility unchanged.
		UIUtility.setWidth(w, components);
	}
}
