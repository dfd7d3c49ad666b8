package com.cysalix.rflow.ui.app.r.script;

import com.cysalix.rflow.core.util.Platform;
import com.cysalix.rflow.ui.common.keyvalue.DescriptionListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.AutoCompletionEvent;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.CompletionProvider;

/**
 * Adds platform-specific trigger keys and a function-call form of the inserted text for R
 * completions.
 */
public class RAutoCompletion extends AutoCompletion {
	/** Set while a description pane's new text waits to be passed on to its completion. */
	private boolean descriptionPending;

	public RAutoCompletion(final CompletionProvider provider) {
		super(provider);
		setTriggerKey(getTriggerKeys()[0]);
		addAutoCompletionListener(e -> {
			if(e.getEventType() == AutoCompletionEvent.Type.POPUP_SHOWN) {
				listenToDescriptionPane();
			}
		});
	}

	/**
	 * AutoCompletion binds one trigger key; the other trigger keys run the same action.
	 */
	@Override
	public void install(JTextComponent c) {
		super.install(c);
		for(KeyStroke key : getTriggerKeys()) {
			c.getInputMap().put(key, c.getInputMap().get(getTriggerKey()));
		}
	}

	public KeyStroke[] getTriggerKeys() {
		if(Platform.isWindowsFamily()) {
			return new KeyStroke[] { getDefaultTriggerKey() };
		}
		if(Platform.isMac()) {
			// On Mac, both Ctrl+Space and Alt+Space open completion.
			return new KeyStroke[] { KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK), KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.ALT_MASK) };
		}
		return new KeyStroke[] { KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK) };
	}

	@Override
	protected String getReplacementText(Completion c, Document doc, int start, int len) {
		if(c instanceof RCompletion) {
			RCompletion rc = (RCompletion) c;
			if(rc.isFunction()) {
				String replacementText = rc.getReplacementText();
				// A trailing "<-" is stripped first, so for example "names<-" is inserted as
				// "names()".
				if(replacementText.endsWith("<-")) {
					replacementText = replacementText.substring(0, replacementText.length() - 2);
				}
				return replacementText + "()";
			}
		}
		return super.getReplacementText(c, doc, start, len);
	}

	@Override
	protected void insertCompletion(Completion c, boolean typedParamListStartChar) {
		super.insertCompletion(c, typedParamListStartChar);
		// Moves the caret back one character so that it sits between the parentheses just
		// inserted.
		if(c instanceof RCompletion && ((RCompletion)c).isFunction()) {
			int caretPos = getTextComponent().getCaretPosition();
			if(caretPos != 0) {
				getTextComponent().setCaretPosition(caretPos - 1);
			}
		}
	}

	/**
	 * AutoCompletion keeps its description window to itself: it is owned by the popup window that
	 * lists the completions. Once its pane is found, a selected completion that is a
	 * DescriptionListener is told each time its description has been set into the pane.
	 */
	private void listenToDescriptionPane() {
		for(Window popup : SwingUtilities.getWindowAncestor(getTextComponent()).getOwnedWindows()) {
			JList<?> list = find(popup, JList.class);
			for(Window descWindow : popup.getOwnedWindows()) {
				JEditorPane pane = find(descWindow, JEditorPane.class);
				if(list != null && pane != null && pane.getClientProperty(DescriptionListener.class) == null) {
					pane.putClientProperty(DescriptionListener.class, list);
					pane.getDocument().addDocumentListener(new DocumentListener() {
						@Override
						public void insertUpdate(DocumentEvent e) {
							descriptionSet(list, pane);
						}

						@Override
						public void removeUpdate(DocumentEvent e) {
						}

						@Override
						public void changedUpdate(DocumentEvent e) {
						}
					});
				}
			}
		}
	}

	private void descriptionSet(JList<?> list, JEditorPane pane) {
		if(!descriptionPending) {
			descriptionPending = true;
			// Runs once the whole text is in and the pane is back at its top.
			SwingUtilities.invokeLater(() -> {
				descriptionPending = false;
				if(list.getSelectedValue() instanceof DescriptionListener) {
					((DescriptionListener) list.getSelectedValue()).descriptionDidSet(pane);
				}
			});
		}
	}

	private static <T> T find(Container container, Class<T> type) {
		for(Component child : container.getComponents()) {
			if(type.isInstance(child)) {
				return type.cast(child);
			}
			T found = child instanceof Container ? find((Container) child, type) : null;
			if(found != null) {
				return found;
			}
		}
		return null;
	}
}
