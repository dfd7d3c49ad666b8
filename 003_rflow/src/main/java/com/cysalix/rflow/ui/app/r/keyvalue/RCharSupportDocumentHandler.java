/*
 * Wraps text with RUtility.quote when it is inserted into an empty document and is not already
 * enclosed in matching double or single quotes. The caret is then moved to one character before
 * the end of the quoted text. All other inserts and replacements pass through unchanged.
 */
package com.cysalix.rflow.ui.app.r.keyvalue;

import com.cysalix.rflow.core.app.r.base.RUtility;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;

/**
 * A document filter that quotes the first text entered into an empty document,
 * leaving input method composed text untouched.
 *
 */
public class RCharSupportDocumentHandler extends DocumentFilter {
	/**
	 * Kept only to move the caret after quoting.
	 */
	private JTextComponent textComponent;
	public RCharSupportDocumentHandler(JTextComponent textComponent) {
		this.textComponent = textComponent;
	}
	/**
	 * Composed text is uncommitted input-method text, marked by ComposedTextAttribute.
	 */
	private boolean isComposedText(AttributeSet attr) {
		return attr!=null
				&& attr.isDefined(
						StyleConstants.ComposedTextAttribute);
	}
	public void insertString(FilterBypass fb, int offset, String string,
			AttributeSet attr) throws BadLocationException {
		// Typing a into an empty field is quoted, while "abc" and 'x' pass unchanged. A lone "
		// also passes, because its first and last character are the same quote.
		if (fb.getDocument().getLength() == 0 && string.length()>0
				&& (string.charAt(0)!='"' || string.charAt(string.length()-1)!='"')
				&& (string.charAt(0)!='\'' || string.charAt(string.length()-1)!='\'')
				&& !isComposedText(attr)				
				) {
			final String qstring = RUtility.quote(string);
			fb.insertString(offset, qstring, attr);
			// The document was empty, so the quoted text starts at 0 and this absolute caret
			// position falls inside it.
			textComponent.setCaretPosition(qstring.length()-1);
		} else {
			fb.insertString(offset, string, attr);
		}
	}
	
	public void replace(FilterBypass fb, int offset, int length,
			String text, AttributeSet attrs) throws BadLocationException {
		// Applies the same test as insertString, but only to a replace that removes nothing, as
		// when typing into the empty field.
		if (fb.getDocument().getLength() == 0
				&& length==0 && text.length()>0
				&& (text.charAt(0)!='"' || text.charAt(text.length()-1)!='"')
				&& (text.charAt(0)!='\'' || text.charAt(text.length()-1)!='\'')
				&& !isComposedText(attrs)
		) {
			final String qstring = RUtility.quote(text);
			fb.replace(offset, length,qstring , attrs);
			textComponent.setCaretPosition(qstring.length()-1);
		} else {
			fb.replace(offset, length, text, attrs);  
		}
		
	}

}
