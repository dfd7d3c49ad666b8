package com.cysalix.rflow.core.app.r.script;

import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenImpl;
import org.fife.ui.rsyntaxtextarea.TokenMakerFactory;

/**
 * Editor document whose indentation after a line break looks at the line before the current one as
 * well as the current one.
 */
public class RSyntaxDocumentWithIndentChanged extends RSyntaxDocument {

    public RSyntaxDocumentWithIndentChanged(String styleKey) {
        super(styleKey);
    }

    public RSyntaxDocumentWithIndentChanged(TokenMakerFactory tmf, String styleKey) {
        super(tmf, styleKey);
    }

    /**
     * Decides the indentation from the last significant token of this line and
     * of the previous line.
     *
     * @param line The line to analyze.
     * @return Whether the next line should be indented.
     */
    @Override
    public boolean getShouldIndentNextLine(int line) {

        Token t = getTokenListForLine(line).getLastNonCommentNonWhitespaceToken();

        if (t != null) {
            // Copies the token, since the token list may be rebuilt when the previous line is
            // fetched next.
            t = new TokenImpl(t);
        }

        Token previousLineToken = null;

        if (line > 0) {
            Token list = getTokenListForLine(line - 1);
            previousLineToken = list.getLastNonCommentNonWhitespaceToken();
        }

        // Line 0 has no previous line, so null is passed there and a trailing operator on it
        // always indents.
        return RTokenMaker.getShouldIndentNextLine(t, previousLineToken);

    }

}
