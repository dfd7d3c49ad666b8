package com.cysalix.rflow.ui.common.component;

import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;

import org.fife.ui.rsyntaxtextarea.SyntaxView;
import org.fife.ui.rsyntaxtextarea.Token;

public class CodingSyntaxView extends SyntaxView {

	public CodingSyntaxView(Element element) {
		super(element);
	}

	@Override
	public Shape modelToView(int pos, Position.Bias bias1, int pos2, Position.Bias bias2, Shape a) throws BadLocationException {
		Shape s = super.modelToView(pos, bias1, pos2, bias2, a);
		if(s instanceof Rectangle) {
			Rectangle r = (Rectangle)s;
			// Widens caret shapes narrower than 3 pixels, for example a zero-width rectangle at a
			// line end, to exactly 3 so they stay visible.
			if(r.width < 3) {
				r.width = 3;
			}
		}

		return s;
	}

	/**
	 * Rebuilds the token list so that it includes the composed text, if any.
	 *
	 * @param token
	 *            the first token of the token list.
	 * @return the rebuilt token list, or the given token if there is no
	 *         composed text.
	 */
	protected Token rebuildToken(Token token) {
		Element composedElem = CodingUtility.findComposedText(super.getElement());
		if(composedElem != null) {
			// Works on a copy so the token list passed in is left as it was.
			token = CodingUtility.rebuildToken(composedElem, CodingUtility.copyTokenList(token));
		}

		return token;
	}

}
