package com.cysalix.rcommons.ui.script;

import javax.swing.text.Document;

import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.CompletionProvider;

public class RAutoCompletion extends AutoCompletion {

	public RAutoCompletion(CompletionProvider provider) {
		super(provider);
	}
	
	/**
	 * Returns the text to insert into the text component.  Function
	 * completions lose a trailing "<-" and get "()" appended.
	 *
	 * @param c The completion being inserted.
	 * @param doc The document into which the completion is being inserted.
	 * @param start The start of where the completion is being inserted.
	 * @param len The length of already-entered text that one could argue is
	 *        being "replaced" by the completion.
	 * @return The text to actually insert into the document.
	 */
	protected String getReplacementText(Completion c, Document doc,
										int start, int len) {
		
		if (c instanceof RCompletion) {
			RCompletion rc = (RCompletion)c;
			if (rc.isFunction()) {
				String r = rc.getReplacementText();
				// A trailing "<-" is removed before "()" is appended, so a name ending in "<-"
				// does not produce "<-()".
				if (r.endsWith("<-")) {
					r = r.substring(0, r.length() - 2);
				}
				return r + "()";
			}
		}
		
		return super.getReplacementText(c, doc, start, len);
	}
	
	/**
	 * Inserts the completion; for functions the caret is then moved
	 * back one position, between the parentheses.
	 *
	 * @param c The completion being inserted.
	 */
	protected void insertCompletion(Completion c) {
		super.insertCompletion(c);
		
		if (c instanceof RCompletion) {
			RCompletion rc = (RCompletion)c;
			if (rc.isFunction()) {
				// Steps back over the appended ")", placing the caret between the parentheses; at
				// position 0 there is nothing to step back over.
				int pos = getTextComponent().getCaretPosition();
				if (pos != 0) {
					getTextComponent().setCaretPosition(pos - 1);
				}
			}
		}
	}
}
