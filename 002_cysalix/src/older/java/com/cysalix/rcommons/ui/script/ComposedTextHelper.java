/*
 * Helpers for showing input-method composed text in a token list. findComposedText walks an
 * element tree depth first in document order and returns the first leaf whose attributes define
 * StyleConstants.ComposedTextAttribute, or null. rebuildToken splits the token containing that
 * leaf's start into text before it, the composed range with type 24, and the remainder, then
 * relinks the list.
 */
package com.cysalix.rcommons.ui.script;

import java.util.LinkedList;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

import org.fife.ui.rsyntaxtextarea.DefaultToken;
import org.fife.ui.rsyntaxtextarea.Token;

public class ComposedTextHelper {

	
	public static Element findComposedText(Element element) {
		LinkedList<Element> elements = new LinkedList<Element>();
		elements.add(element);
		
		Element composed = null;
		
		while (elements.size() > 0) {
			
			Element e = elements.pop();
			
			if (!e.isLeaf()) {
				// Children are pushed to the front in reverse so they are popped in their original
				// order, keeping a preorder walk.
				for (int i = e.getElementCount() - 1; i >= 0; i--) {
					elements.addFirst(e.getElement(i));
				}
			} else {
				AttributeSet as = e.getAttributes();
				if (as != null) {
					if (as.isDefined(StyleConstants.ComposedTextAttribute)) {
						composed = e;
						break;
					}
				}
			}
		}
		
		return composed;
	}
	
	public static Token rebuildToken(Element composed, Token token) {
		
		Token t = token;
		Token lastToken = null;
		
		while (t != null) {
			
			if (t.containsPosition(composed.getStartOffset())) {
				Token next = t.getNextToken();
				
				int count = t.textCount;
				// Adds following tokens until the count reaches the composed end measured from
				// this token's offset, stopping at a NULL-type token; for a 3-character token at
				// 10 and composed text 12..17, it adds a 4-character next token and stops at 7.
				while (next != null && next.type != Token.NULL &&
						count < (composed.getEndOffset() - t.offset)) {
					count += next.textCount;
					next = next.getNextToken();
				}
				
				Token first = new DefaultToken();
				first.copyFrom(t);
				first.textCount = composed.getStartOffset() - first.offset;
				
				Token second = new DefaultToken();
				second.copyFrom(t);
				second.offset = composed.getStartOffset();
				second.textOffset = first.textOffset + first.textCount;
				second.textCount = composed.getEndOffset() - composed.getStartOffset();
				second.type = 24;
				
				Token third = new DefaultToken();
				third.copyFrom(t);
				third.offset = second.offset + second.textCount;
				third.textOffset = second.textOffset + second.textCount;
				// In the example above this is 7 - 5 - 2 = 0, so the third part is left out of the
				// chain.
				third.textCount = count - second.textCount - first.textCount;
				
				if (lastToken != null) {
					// A zero-length first part is skipped, as when the composition starts exactly
					// at the token's offset.
					lastToken.setNextToken(first.textCount == 0 ? second : first);
				} else {
					token = first.textCount == 0 ? second : first;
				}
				
				first.setNextToken(second);
				second.setNextToken(third.textCount == 0 ? next : third);
				// Tokens taken in by the count loop are dropped; the chain resumes at next.
				third.setNextToken(next);
				
				break;
			}
			
			lastToken = t;
			t = t.getNextToken();
		}
		
		return token;
	}
}
