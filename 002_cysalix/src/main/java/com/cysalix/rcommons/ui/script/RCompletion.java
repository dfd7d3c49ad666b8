package com.cysalix.rcommons.ui.script;

import javax.swing.text.JTextComponent;

import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.CompletionProvider;

public class RCompletion extends BasicCompletion {

	public RCompletion(CompletionProvider provider, String replacementText,
			String shortDesc, String summary) {
		super(provider, replacementText, shortDesc, summary);
	}

	public RCompletion(CompletionProvider provider, String replacementText,
			String shortDesc) {
		super(provider, replacementText, shortDesc);
	}

	public RCompletion(CompletionProvider provider, String replacementText) {
		super(provider, replacementText);
	}
	
	/**
	 * Always false here, so the function handling in RAutoCompletion applies only to subclasses
	 * that override this.
	 */
	public boolean isFunction() {
		return false;
	}

	/**
	 * Returns the text entered before the caret, keeping only the part
	 * after the last '$'.
	 *
	 * @param comp The text component whose text we are querying.
	 * @return The text preceding the caret.
	 */
	public String getAlreadyEntered(JTextComponent comp) {

		String already = super.getAlreadyEntered(comp);

		if (already.equals("")) {
			return "";
		}

		//converts already to R syntax
		int index = already.lastIndexOf('$');
		
		if (index >= 0) {
			already = already.substring(index + 1);
		}

		return already;
	}
}
