package com.cysalix.rflow.ui.app.r.script;

import com.cysalix.rflow.core.util.Platform;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.text.Document;

import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.CompletionProvider;

/**
 * Adds platform-specific trigger keys and a function-call form of the inserted text for R
 * completions.
 */
public class RAutoCompletion extends AutoCompletion {
	public RAutoCompletion(final CompletionProvider provider) {
		super(provider);
	}

	@Override
	public KeyStroke[] getDefaultTriggerKey() {
		if(Platform.isWindowsFamily()) {
			return super.getDefaultTriggerKey();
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
}
