/*
 * Extends the R coding text area with an Escape key action and a toggle-breakpoint action, both
 * installed when the area is constructed. The breakpoint action is also added to the context menu.
 * It maps the caret to a line index and asks the enclosing scroll pane to flip the breakpoint on
 * that line.
 */
package com.cysalix.rflow.ui.app.r.script;

import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.LoggableAction;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;

public class RCodingTextAreaEx extends RCodingTextArea {

	private static final Logger LOGGER = Logger.getLogger(RCodingTextAreaEx.class.getName());

	/**
	 * Keys under which the two actions are stored in the CodingActions map. createPopupMenu uses
	 * TOGGLE_BREAKPOINT to look its action up again.
	 */
	private static String ESCAPE_ACTION_KEY = "ESCAPE_ACTION_KEY";

	private static String TOGGLE_BREAKPOINT = "TOGGLE_BREAKPOINT";

	private CodingActions actions;

	public RCodingTextAreaEx() {
		super();
		initEx();
	}

	public RCodingTextAreaEx(String text) {
		super(text);
		initEx();
	}

	@SuppressWarnings("serial")
	private class CodingActions extends Actions {

		public CodingActions() {
			put(ESCAPE_ACTION_KEY, new Escape());
			put(TOGGLE_BREAKPOINT, new ToggleBreakpoint());
		}

		private class Escape extends LoggableAction {
			public Escape() {
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
			}

			@Override
			public void action(ActionEvent e) {
			}
		}

		private class ToggleBreakpoint extends LoggableAction {
			public ToggleBreakpoint() {
				putValue(NAME, Messages.getString("CodingTextArea.toggle_breakpoint"));
			}

			@Override
			public void action(ActionEvent e) {
				RCodingScrollPane sp = getCodingScrollPane();
				// Without an enclosing scroll pane there is nowhere to keep breakpoints, so the
				// action does nothing.
				if (sp == null) { return; }

				int pos = getCaretPosition();
				// Converts the caret offset to a zero-based line index, because the root element's
				// children are lines. For example, in "a <- 1\nb <- 2\n" each line is 7
				// characters, so offset 12 falls in line index 1.
				int line = getDocument().getDefaultRootElement().getElementIndex(pos);

				try {
					sp.toggleBreakpoint(line);
				}
				catch (BadLocationException e1) {
					// A BadLocationException is logged and the toggle is dropped. No breakpoint
					// state changes.
					LOGGER.log(Level.SEVERE, "Failed to toggle a breakpoint.", e1);
				}
			}
		}
	}

	/**
	 * Both constructors call this after the superclass constructor has finished, so the actions
	 * are bound to a fully built area.
	 */
	private void initEx() {
		actions = new CodingActions();
		actions.installActions(this, false, 1);
	}

	@Override
	protected JPopupMenu createPopupMenu() {
		JPopupMenu popup = super.createPopupMenu();
		// The breakpoint action goes at position 6 of the menu built by the superclass.
		popup.insert(actions.get(TOGGLE_BREAKPOINT), 6);

		return popup;
	}
}
