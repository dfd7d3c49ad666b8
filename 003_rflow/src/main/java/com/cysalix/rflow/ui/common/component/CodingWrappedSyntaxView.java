/*
 * Wrapped syntax view for coding areas with line wrap on. It widens zero-width caret rectangles,
 * offers a token rebuild that splits out text being composed by an input method, and picks wrap
 * points token by token. Wrap choices compare each token's x position with a margin 100 units
 * short of the available width. Tokens left of the margin split inside, while those past it break
 * at token boundaries.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.WrappedSyntaxView;

/**
 * 「変換中」の際の領域を設定できるようにカスタマイズされたWrappedSyntaxView
 */
public class CodingWrappedSyntaxView extends WrappedSyntaxView {

	public CodingWrappedSyntaxView(Element elem) {
		super(elem);
	}

	@Override
	public Shape modelToView(int pos, Position.Bias fb, int pos1, Position.Bias b1,
			Shape a) throws BadLocationException {
		Shape rect = super.modelToView(pos, fb, pos1, b1, a);
		if (rect instanceof Rectangle) {
			Rectangle r = (Rectangle) rect;
			// A zero-width rectangle, as on an empty line, is widened to 3 so the caret has an
			// area to paint.
			if (r.width == 0) {
				r.width = 3; // Empty text box, show a small caret
			}
		}
		return rect;
	}

	protected Token rebuildToken(Token in) {
		// 変換中のものがあれば再構築に向かう
		Element comp = CodingUtility.findComposedText(this.getElement());
		Token token = in;
		// Only when a composed leaf exists is the list copied and split, so the list passed in
		// stays as it was; otherwise the input list itself is returned.
		if (comp != null) {
			// copiedのリスト
			token = CodingUtility.copyTokenList(in);
			token = CodingUtility.rebuildToken(comp, token);
		}
		return token;
	}

	@Override
	protected int calculateBreakPosition(int offs, Token token, float tX) {
		int startOffs = offs;
		int select = offs;
		float vHeadX = tX;
		float vBeforeX = tX;

		RSyntaxTextArea textArea = (RSyntaxTextArea) getContainer();
		float maxWidth = getWidth();

		// An unbounded width of Integer.MAX_VALUE is replaced by the view's preferred span. The
		// result is then kept at 20 or more.
		if (maxWidth == Integer.MAX_VALUE) {
			// Determine the width of the scrollpane the textarea is in
			maxWidth = getPreferredSpan(X_AXIS);
		}
		maxWidth = Math.max(maxWidth, 20);
		// Example: a width of 500 gives a margin of 400. A token that overflows while starting at
		// x 350 is split inside itself, while a non-whitespace token starting at x 420 is moved
		// whole to the next row.
		float hasHorizontalmargin = Math.max(maxWidth - 100, 0);

		Token trBefore = null;
		while (token != null && token.isPaintable()) {

			float currentWidth = token.getWidth(textArea, this, vHeadX);
			// maxWidth shrinks by each token that fits, so here it is the width left on the row.
			if (currentWidth > maxWidth) {

				if (select == startOffs) {
					// there were no breaks
					return token.getOffsetBeforeX(textArea, this, (float) 0.0, maxWidth);
				}
				if (vHeadX < hasHorizontalmargin) {
					// 余白領域に達していなければ、処理中トークンの中で区切る
					return token.getOffsetBeforeX(textArea, this, (float) 0.0, maxWidth);
				}
				if (!token.isWhitespace()) {
					// 非whitespaceはトークンの手前で区切る
					return select;
				}
				// A whitespace token past the margin breaks before the token ahead of it when that
				// token also started past the margin.
				if (vBeforeX > hasHorizontalmargin && trBefore != null) {
					// 直前のトークンの手前で区切る
					return select - trBefore.length();
				}
				// できるだけcolumnまでの間に収まるように区切る
				return token.getOffsetBeforeX(textArea, this, (float) 0.0, maxWidth);
			}
			maxWidth -= currentWidth;
			vBeforeX = vHeadX;
			vHeadX += currentWidth;
			select += token.length();
			trBefore = token;
			token = token.getNextToken();
		}
		// When every paintable token fits, the break is one past the offset after them.
		return select + 1;
	}
}
