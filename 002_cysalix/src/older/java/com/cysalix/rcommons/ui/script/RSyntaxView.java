/*
 * Extends RSyntaxTextArea's line view in two ways: result rectangles narrower than 3 pixels are
 * widened to 3, and before a line is drawn, its tokens are rebuilt through ComposedTextHelper
 * whenever a composed-text element is found under this view's element.
 */
package com.cysalix.rcommons.ui.script;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;

import org.fife.ui.rsyntaxtextarea.SyntaxView;
import org.fife.ui.rsyntaxtextarea.Token;

/**
 * {@link RSyntaxTextArea}专用视图，加宽过窄的光标并处理输入法的组合文本.
 * 
 */
public class RSyntaxView extends org.fife.ui.rsyntaxtextarea.SyntaxView {

	public RSyntaxView(Element elem) {
		super(elem);
	}

	@Override
	public Shape modelToView(int startOffset, Position.Bias startBias, int endOffset, Position.Bias endBias, Shape allocation)
			throws BadLocationException {
		Shape ret = super.modelToView(startOffset, startBias, endOffset, endBias, allocation);
		// Only Rectangle results are changed; the rectangle is widened in place and returned, so a
		// zero-width result still covers 3 pixels.
		if (ret instanceof Rectangle) {
			Rectangle rect = (Rectangle) ret;
			// 光标过窄
			if (rect.width < 3) {
				rect.width = 3;
			}
		}
		return ret;
	}

	@Override
	public float drawLine(Token token, Graphics2D g, float x, float y) {
		Element composed = ComposedTextHelper.findComposedText(this.getElement());
		// When no composed text is found, the original token chain is drawn unchanged.
		if (composed != null) {
			token = ComposedTextHelper.rebuildToken(composed, token);
		}
		return super.drawLine(token, g, x, y);
	}

}
