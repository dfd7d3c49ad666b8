/*
 * Static helpers for the coding views. They extend a syntax scheme with styles for extra token
 * types and find the element holding input-method composed text. They copy and split token lists
 * so that composed text becomes a token of its own, and they convert between document offsets and
 * character columns. A view uses the token helpers in order: find the composed leaf, copy the
 * token list, then split the copy, leaving the list passed in as it was. Columns count ASCII as
 * one, tabs up to the next tab stop, and other characters by their width relative to 'a'.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.FontMetrics;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;
import javax.swing.text.Segment;
import javax.swing.text.StyleConstants;

import org.fife.ui.rsyntaxtextarea.Style;
import org.fife.ui.rsyntaxtextarea.SyntaxScheme;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenImpl;

/**
 * コード記述UI向けのユーティリティ
 */
public class CodingUtility {

    /**
     * Gives the scheme styles for the token types the coding areas add to RSyntaxTextArea's own:
     * 39 (text being composed) and 40 (console prompt, plain-text markers).
     */
    public static SyntaxScheme withOwnTokenTypes(SyntaxScheme scheme) {
        // The array is grown to 41 slots only when it is shorter, so index 40 becomes valid. Every
        // null slot of the grown array then gets a default Style. A scheme already 41 or longer is
        // returned as it is, null slots included.
        Style[] styles = scheme.getStyles();
        if (styles.length < 41) {
            styles = Arrays.copyOf(styles, 41);
            for (int i = 0; i < styles.length; i++) {
                if (styles[i] == null) {
                    styles[i] = new Style();
                }
            }
            scheme.setStyles(styles);
        }
        return scheme;
    }

    /**
     * Tokenリストのコピーを生成<br>
     * リスト中の各Tokenを複製し、新しいリストとしてつなぐ。<br>
     *
     * @param token 対象のToken
     * @return コピーを作成したToken
     */
    public static Token copyTokenList(Token token) {
        if (token == null) {
            return null;
        }

        // Each token is wrapped in a new TokenImpl and linked in the same order; the tokens of the
        // input list are not relinked.
        TokenImpl bToken = new TokenImpl(token);
        Token first = bToken;
        Token aToken;
        for (aToken = token.getNextToken(); aToken != null; aToken = aToken.getNextToken()) {
            TokenImpl nToken = new TokenImpl(aToken);
            bToken.setNextToken(nToken);
            bToken = nToken;
        }
        return first;
    }

    /**
     * Elementのツリーの中から「変換中」の属性を持つ葉を探し出す。<br>
     *
     * @param el 解析対象のElement
     * @return 変換中Element(変換中のものがない場合null)
     */
    public static Element findComposedText(Element el) {
        // Depth-first search in document order. Children are pushed to the front in reverse, so
        // the first child is popped next, and the first matching leaf is returned. Example: with
        // lines A and B where B's second leaf is composed, all of A's leaves are checked, then B's
        // first, and B's second is returned.
        Deque<Element> deck = new ArrayDeque<>();
        deck.add(el);

        Element ret = null;
        while (deck.size() > 0) {
            Element pref = deck.pop();
            if (!pref.isLeaf()) {
                for (int i = pref.getElementCount() - 1; i >= 0; i--) {
                    deck.addFirst(pref.getElement(i));
                }
            }
            else {
                AttributeSet atr = pref.getAttributes();
                // Leaves without attributes are skipped.
                if (atr != null && atr.isDefined(StyleConstants.ComposedTextAttribute)) {
                    ret = pref;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * 変換中用にTokenを再構築する。<br>
     * 変換中の範囲を含むTokenを、変換中の前・変換中・変換中の後の3つのTokenに分割してつなぎなおす。<br>
     *
     * @param changed 変換中のElement
     * @param token 変換中再評価対象のToken
     * @return 変換中用に構築したToken
     */
    public static Token rebuildToken(Element changed, Token token) {
        // Tokenの再構築
        Token next = token;
        // Tracks the token before the one being split, so the new pieces can be linked in its
        // place; null means the split token is the head of the list.
        Token before = null;
        while (next != null) {
            // Only the token holding the composed element's start offset is split, and the loop
            // ends after that split.
            if (next.containsPosition(changed.getStartOffset())) {
                Token nToken = next.getNextToken();
                int len;
                // 変換中の範囲に掛かる後続Tokenの長さを合算する
                for (len = next.length(); nToken != null && nToken.getType() != Token.NULL
                        && len < changed.getEndOffset() - changed.getStartOffset(); len += nToken.length(), nToken = nToken.getNextToken()) {
                }
                // At this point len is the split token's length plus the following tokens absorbed
                // until it reaches the composed length, stopping at a NULL-type token. nToken is
                // the first token after those absorbed.
                TokenImpl preToken = new TokenImpl(next);
                // The before piece keeps the token's start and ends at the composed start; it is
                // empty when the composition starts at the token start.
                preToken.textCount = changed.getStartOffset() - preToken.getOffset();

                TokenImpl tToken = new TokenImpl(next);
                tToken.setOffset(changed.getStartOffset());
                tToken.textOffset = preToken.getTextOffset() + preToken.length();
                // The middle piece covers exactly the composed range and starts in the text array
                // right after the before piece.
                tToken.textCount = changed.getEndOffset() - changed.getStartOffset();
                // 変換中部分のトークン種別
                tToken.setType(39);

                TokenImpl aToken = new TokenImpl(next);
                aToken.setOffset(tToken.getOffset() + tToken.length());
                aToken.textOffset = tToken.getTextOffset() + tToken.length();
                // Example: a token at 3 of length 8 with composition from 5 to 9 gives a before
                // piece from 3 to 5, a middle piece from 5 to 9 of type 39, and an after piece
                // from 9 to 11, whose length is 8 minus 4 minus 2.
                aToken.textCount = len - tToken.length() - preToken.length();

                // 前後のTokenとつなぎなおし
                if (before != null) {
                    ((TokenImpl) before).setNextToken(preToken.length() == 0 ? tToken : preToken);
                }
                else {
                    // With no earlier token, the first non-empty piece becomes the head that is
                    // returned.
                    token = (preToken.length() == 0 ? tToken : preToken);
                }
                // An empty before piece stays linked to the middle but is skipped by the link from
                // the earlier token or head. An empty after piece is skipped the same way by
                // linking the middle straight to nToken.
                preToken.setNextToken(tToken);
                tToken.setNextToken(aToken.length() == 0 ? nToken : aToken);
                aToken.setNextToken(nToken);
                break;
            }
            before = next;
            next = (TokenImpl)next.getNextToken();
        }
        // If no token contains the composed start, the list comes back unchanged.
        return token;
    }

    /**
     * 指定オフセットのrowとcolumnを計算する。<br>
     *
     * @param doc      対象のDocument
     * @param fm       対象の描画に使うフォントメトリクス
     * @param position 対象位置
     * @return 0要素目はrow位置、1要素目はcolumn位置
     * @throws BadLocationException 指定位置が不適切な場合 BadLocationExceptionを投げる
     */
    public static int[] getRowAndColumn(PlainDocument doc, FontMetrics fm, int position) throws BadLocationException {
        Element root = doc.getDefaultRootElement();

        // The row is the index of the line element holding the position. The column is computed
        // from the text between the line start and the position.
        int r = root.getElementIndex(position);
        Element lELement = root.getElement(r);
        int begin = lELement.getStartOffset();

        Segment segment = new Segment();
        doc.getText(begin, position - begin, segment);

        // 縦位置 / 横位置の推定
        int tabSize = getTabSize(doc);
        // The width of 'a' is the unit for non-ASCII characters, so a glyph twice as wide counts
        // as two columns.
        int charWidth = fm.charWidth('a');

        int currentWidth = 0;
        for (int i = 0; i < segment.length(); i++) {
            // Example: with tab size 4, the text "ab\tc" before the position gives columns 1, 2, 4
            // and 5, so the column is 5.
            currentWidth = getColumn(fm, tabSize, currentWidth, charWidth, segment.charAt(i));
        }
        return new int[] { r, currentWidth };
    }

    /**
     * 指定オフセット位置から横にcolumn量移動した位置のoffsetを計算する
     *
     * @param doc      対象Document
     * @param fm       対象のフォントメトリクス
     * @param position 対象の位置
     * @param column   横ポジション
     * @return 指定オフセット位置から横にcolumn量移動した位置のoffset
     * @throws BadLocationException 指定位置が不良な場合BadLocationExceptionを投げる
     */
    public static int columnToOffset(PlainDocument doc, FontMetrics fm, int position, int column) throws BadLocationException {
        // Reads column characters starting at position. When that would run past the document end,
        // 0 is returned without reading.
        if (position + column > doc.getLength()) {
            return 0;
        }

        Segment segment = new Segment();
        doc.getText(position, column, segment);

        int tabSize = getTabSize(doc);
        int currentWidth = 0;
        int charWidth = fm.charWidth('a');
        for (int i = 0; i < segment.length(); i++) {
            currentWidth = getColumn(fm, tabSize, currentWidth, charWidth, segment.charAt(i));
            // Returns the index, counted from position rather than as a document offset, of the
            // first character whose column reaches the target. Example: tab size 4, text "\tab"
            // and column 3: the tab reaches 4 at index 0, so 0 is returned.
            if (currentWidth >= column) {
                return i; // 指定columnに達した位置
            }
        }
        return column; // 指定columnに達しない場合、columnが返る
    }

    // /////////////////////////////////////////////// //

    // ---- tool

    // タブサイズの取得
    private static int getTabSize(PlainDocument doc) {
        // A missing or non-Integer tab size property yields 0.
        int tabSize = 0;
        Object sz = doc.getProperty(PlainDocument.tabSizeAttribute);
        if (sz instanceof Integer) {
            tabSize = (Integer)sz;
        }
        return tabSize;
    }

    // 文字の位置をちょっと複雑に計算
    private static int getColumn(FontMetrics fm, int tabSize, int currentWidth, int charWidth, char sigh) {
        // A tab moves to the next multiple of tabSize. Example: from 5 with size 4, 5 plus 4 is 9,
        // and 9 minus 9 mod 4 gives 8.
        if (sigh == '\t') {
            int w = currentWidth + tabSize;
            currentWidth = w - w % tabSize;
        }
        else if (sigh < 128) {
            // ASCII counts one column. Other characters are rounded relative to 'a', so a glyph
            // 1.4 times as wide counts 1 and one 1.6 times as wide counts 2.
            currentWidth++;
        }
        else {
            currentWidth += Math.round((double)fm.charWidth(sigh) / charWidth);
        }
        return currentWidth;
    }
}
