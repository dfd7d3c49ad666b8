/*
 * Extends the RSyntaxTextArea line view so that text still being composed by an input method is
 * drawn as a token of its own. Before a line is painted, drawLine searches the element tree for
 * the first leaf carrying the composed-text attribute. It splits the token containing that leaf's
 * start into before, composed and after pieces, and links them into the token list in place of the
 * tokens they cover. The list is then handed to the superclass to paint.
 */
package com.cysalix.rflow.tool;

import java.awt.Graphics2D;
import java.util.LinkedList;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

import org.fife.ui.rsyntaxtextarea.DefaultToken;
import org.fife.ui.rsyntaxtextarea.SyntaxView;
import org.fife.ui.rsyntaxtextarea.Token;

public class RSyntaxView extends SyntaxView {
    
    public RSyntaxView(Element elem) {
        super(elem);
    }

    @Override
    public float drawLine(Token token, Graphics2D g, float x, float y) {
        // Depth-first walk using the list as a stack: children are pushed in reverse so they pop
        // in document order, and the walk stops at the first composed leaf.
        LinkedList<Element> elements = new LinkedList<Element>();
        elements.add(getElement());
        Element composed = null;
        while (elements.size() > 0) {
            Element e = elements.pop();
            if (!e.isLeaf()) {
                for (int i = e.getElementCount() - 1; i >= 0; i--) {
                    elements.addFirst(e.getElement(i));
                }
            } else {
                AttributeSet as = e.getAttributes();
                if (as != null
                        && as
                                .isDefined(StyleConstants.ComposedTextAttribute)) {
                    composed = e;
                    break;
                }
            }
        }
        // When no composed leaf is found, the token list goes to the superclass unchanged.
        if (composed != null) {
            // Split the token holding the composed (input method) text into
            // before / composed / after parts so the composed part is drawn separately.
            Token lastToken = null;
            for (Token t = token; t != null; t = t.getNextToken()) {
                // Only the first token containing the composed start is split; the loop then
                // breaks.
                if (t.containsPosition(composed.getStartOffset())) {
                    Token next = t.getNextToken();
                    int textCount = t.textCount;
                    // Adds up the lengths of following tokens until they reach the end of the
                    // composed text or the line ends; next ends just after the covered tokens.
                    while (next != null && next.type != Token.NULL
                            && textCount < composed.getEndOffset() - t.offset) {
                        textCount += next.textCount;
                        next = next.getNextToken();
                    }
                    Token first = new DefaultToken();
                    first.copyFrom(t);
                    // Characters of t before the composed start; when this is zero the piece is
                    // bypassed by linking straight to second.
                    first.textCount = composed.getStartOffset() - first.offset;
                    
                    Token second = new DefaultToken();
                    second.copyFrom(t);
                    second.offset = composed.getStartOffset();
                    second.textOffset = first.textOffset + first.textCount;
                    second.textCount = composed.getEndOffset()
                            - composed.getStartOffset();
                    // The composed piece gets its own token type in place of the type copied from
                    // t.
                    second.type = 19;
                    
                    Token third = new DefaultToken();
                    third.copyFrom(t);
                    third.offset = second.offset + second.textCount;
                    third.textOffset = second.textOffset + second.textCount;
                    // After part: the rest of the covered tokens; it is skipped when not positive.
                    third.textCount = textCount - second.textCount
                            - first.textCount;
                    
                    if (lastToken != null) {
                        lastToken.setNextToken(first.textCount == 0 ? second
                                : first);
                    } else {
                        // Without a predecessor, the new first piece replaces the head token
                        // passed on to the superclass.
                        token = first.textCount == 0 ? second : first;
                    }
                    first.setNextToken(second);
                    second.setNextToken(third.textCount <= 0 ? next : third);
                    // third always points on to next, so the list continues correctly whether or
                    // not third itself is linked in.
                    third.setNextToken(next);
                    
                    break;
                }
                lastToken = t;
            }
        }
        return super.drawLine(token, g, x, y);
    }
    
}
