package com.cysalix.rflow.ui.component;

import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;

import org.fife.ui.rsyntaxtextarea.SyntaxView;
import org.fife.ui.rsyntaxtextarea.Token;

public class CodingSyntaxView extends SyntaxView {
    public CodingSyntaxView(Element elem) {
        super(elem);
    }

    /**
     * Caret rectangles narrower than 3 pixels are widened to 3 pixels, so a zero-width position
     * still gets a visible shape.
     */
    @Override
    public Shape modelToView(int pos, Position.Bias a, int b, Position.Bias b2, Shape alloc)
            throws BadLocationException {
        Shape shape = super.modelToView(pos, a, b, b2, alloc);
        if (shape instanceof Rectangle) {
            Rectangle r = (Rectangle) shape;
            if (r.width < 3) {
                r.width = 3;
            }
        }
        return shape;
    }

    /**
     * When composed input text lies in this element, the token list is rebuilt to include it.
     * RSyntaxTextArea 3.x draws lines in a private SyntaxView method, so painting does not pass
     * through here (the same form as ui.common.component.CodingSyntaxView).
     */
    protected Token rebuildToken(Token token) {
        Element composed = CodingUtility.findComposedText(getElement());
        if (composed != null) {
            token = CodingUtility.rebuildToken(composed, token);
        }
        return token;
    }
}
