/*
 * Finds matches of a SearchContext query in R script text and replaces them inside a text area.
 * The search entry points return TextSearchResult offset/length pairs, either by scanning raw text
 * (plain substring or multi-line regex) or, in object-match mode, by comparing whole words or R
 * tokens. find, isNext, canReplace and replace locate entries by binary search against a start
 * position, so the list must stay in TextSearchResult's natural order. Each replacement shifts the
 * offsets of the later entries and disables the replaced one, and replaceAll runs replace for
 * every entry inside one atomic edit.
 */
package com.cysalix.rflow.core.feature.search;

import com.cysalix.rflow.core.app.r.script.RTokenMaker;
import com.cysalix.rflow.ui.app.r.script.RScriptUtility;
import com.cysalix.rflow.ui.common.component.CodingTextArea;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Segment;

import org.apache.commons.lang3.StringUtils;
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rtextarea.SearchEngine;

/**
 * 検索に関して共通のユーティリティークラスです。
 */
public class SearchUtility {
    /**
     * Used only to log unexpected exceptions from the document variant of searchRScript.
     */
    private static final Logger LOGGER = Logger.getLogger(SearchUtility.class.getName());

    /**
     * R言語のスクリプトを検索する処理です。
     *
     * @param context スクリプトの検索条件
     * @param document R言語のソースコード
     * @return SearchResultのリスト
     */
    public static List<TextSearchResult> searchRScript(SearchContext context, RSyntaxDocument document) {
        final List<TextSearchResult> result = new ArrayList<TextSearchResult>();

        try {
            // Object mode tokenizes line by line; tokens from getTokenListForLine carry document
            // offsets, so results from different lines need no further adjustment.
            if (context.isMatchObject()) {
                final Element element = document.getDefaultRootElement();
                for (int i = 0; i < element.getElementCount(); i++) {
                    final Token list = document.getTokenListForLine(i);
                    searchToken(context, list, result);
                }
            } else {
                // Text mode scans the whole document as one string, so a multi-line regex match
                // can span lines.
                searchText(context, document.getText(0, document.getLength()), result);
            }
        } catch (BadLocationException|ParseException e) {
            // A BadLocationException or ParseException yields an empty list without logging,
            // discarding any results already gathered.
            return new ArrayList<TextSearchResult>(0);
        } catch (Exception e) {
            // Any other failure is logged at SEVERE and also yields an empty list.
            LOGGER.log(Level.SEVERE, "Failed to search", e);
            return new ArrayList<TextSearchResult>(0);
        }

        return result;
    }

    /**
     * R言語のスクリプトを検索する処理です。
     *
     * @param context スクリプトの検索条件
     * @param text スクリプト
     * @return SearchResultのリスト
     */
    public static List<TextSearchResult> searchRScript(SearchContext context, String text) {
        final List<TextSearchResult> result = new ArrayList<TextSearchResult>();

        // Unlike the document variant, only ParseException is caught, and results added before it
        // are still returned.
        try {
            if (context.isMatchObject()) {
                // Tokenizes the whole string in one pass with a fresh RTokenMaker, so token
                // offsets equal string indices.
                searchToken(context, text, new RTokenMaker(), result);
            } else {
                searchText(context, text, result);
            }
        } catch (ParseException ignore) {
        }

        return result;
    }

    /**
     * スクリプトを検索する処理です。
     *
     * @param context スクリプトの検索条件
     * @param text スクリプト文字列
     * @param isEntireText true ならテキスト全体が一致するかを判定し、false なら単語ごとに検索します。
     * @return SearchResultのリスト
     */
    public static List<TextSearchResult> searchText(SearchContext context, String text, boolean isEntireText) {
        final List<TextSearchResult> result = new ArrayList<TextSearchResult>();

        try {
            if (context.isMatchObject()) {
                // With isEntireText the whole string must match (full regex match or equality) and
                // gives at most one result spanning the text; otherwise each run of letters or
                // digits is tested on its own.
                if (isEntireText) {
                    if (matchText(context, text)) {
                        result.add(new TextSearchResult(0, text.length()));
                    }
                } else {
                    searchWord(context, text, result);
                }
            } else {
                searchText(context, text, result);
            }
        } catch (ParseException ignore) {
        }

        return result;
    }

    private static void searchText(SearchContext context, String text, List<TextSearchResult> result)
            throws ParseException {
        // Empty text yields no results.
        if (text.isEmpty()) {
            return;
        }

        if (context.isRegularExpression()) {
            // Collects every non-overlapping regex match, each recorded as its start and its
            // length (end - start).
            final Matcher matcher = context.getMultiLineRegexPattern().matcher(text);
            while (matcher.find()) {
                result.add(new TextSearchResult(matcher.start(), matcher.end() - matcher.start()));
            }
        } else {
            String searchText = text;
            String query = context.getQuery();
            // Case-insensitive mode lowercases both sides and then uses ordinary indexOf.
            if (!context.isMatchCase()) {
                searchText = searchText.toLowerCase();
                query = query.toLowerCase();
            }
            int index = 0;
            while (index >= 0 && index < searchText.length()) {
                index = searchText.indexOf(query, index);

                if (index >= 0) {
                    result.add(new TextSearchResult(index, query.length()));
                    // Jumping past the whole hit keeps hits non-overlapping: searching "aaaa" for
                    // "aa" gives offsets 0 and 2, not 0, 1 and 2.
                    index += query.length();
                }
            }
        }
    }

    private static void searchWord(SearchContext context, String text, List<TextSearchResult> result)
            throws ParseException {
        final int totalLength = text.length();

        // Alternates between a run of letters or digits, tested as a whole, and the separators
        // after it, which are skipped. For "ab+c1" the tested runs are "ab" at offset 0 and "c1"
        // at offset 3, each of length 2.
        int offset = 0;
        while (offset < totalLength) {
            final int start = offset;
            while (offset < totalLength && Character.isLetterOrDigit(text.charAt(offset))) {
                offset++;
            }

            if (matchText(context, text.subSequence(start, offset))) {
                result.add(new TextSearchResult(start, offset - start));
            }

            while (offset < totalLength && !Character.isLetterOrDigit(text.charAt(offset))) {
                offset++;
            }
        }
    }

    private static boolean matchText(SearchContext context, CharSequence text) throws ParseException {
        // The whole sequence must match: a regex uses matches() rather than find(), and a plain
        // query uses equality, ignoring case through StringUtils.equalsIgnoreCase when match-case
        // is off.
        if (context.isRegularExpression()) {
            final Pattern pattern = context.getRegexPattern();
            return pattern.matcher(text).matches();
        } else {
            final String query = context.getQuery();
            return (context.isMatchCase() ? StringUtils.equals(text, query) : StringUtils.equalsIgnoreCase(text, query));
        }
    }

    private static void searchToken(SearchContext context, String text, RTokenMaker maker, List<TextSearchResult> result) {
        final char[] charArray = text.toCharArray();
        final Segment segment = new Segment(charArray, 0, charArray.length);
        // Initial token type 0 and start offset 0, so the returned token offsets are indices into
        // text.
        final Token list = maker.getTokenList(segment, 0, 0);

        try {
            // A ParseException only stops the walk; results already added stay in result.
            searchToken(context, list, result);
        } catch (ParseException ignore) {}
    }

    private static void searchToken(SearchContext context, Token list, List<TextSearchResult> result) throws ParseException {
        // Walks the linked token list through getNextToken until null, skipping type 0 and empty
        // tokens. Tokens of types 13, 14, 15 and 1 are split into words and each word is compared;
        // any other token is compared as a whole.
        Token token = list;
        while (token != null) {
            if (token.getType() != 0 && token.length() > 0) {
                if (token.getType() == 13 || token.getType() == 14 || token.getType() == 15 || token.getType() == 1) {
                    // These offsets index the token's text array starting at getTextOffset, not
                    // the document.
                    int offset = token.getTextOffset();
                    final int totalLength = offset + token.length();
                    while (offset < totalLength) {
                        final int start = offset;
                        final char[] textArray = token.getTextArray();
                        // Type 1 breaks on anything that is not a letter or digit; types 13, 14
                        // and 15 keep Unicode identifier characters and '.' together, so "a.b" is
                        // one word there.
                        if (token.getType() == 1) {
                            while (offset < totalLength && Character.isLetterOrDigit(textArray[offset])) {
                                offset++;
                            }
                        } else {
                            while (offset < totalLength
                                    && (Character.isUnicodeIdentifierPart(textArray[offset])
                                    || textArray[offset] == '.')) {
                                offset++;
                            }
                        }
                        final int wordLength = offset - start;

                        // A zero-length word comes from adjacent separators or a token that starts
                        // with one; it is skipped.
                        if (wordLength > 0) {
                            final boolean isMatch;

                            if (context.isRegularExpression()) {
                                final Pattern pattern = context.getRegexPattern();
                                // A Segment over the token array lets the regex test the word
                                // without copying it into a String.
                                isMatch = pattern.matcher(new Segment(textArray, start, wordLength)).matches();
                            } else {
                                final String query = context.getQuery();
                                final String text = new String(textArray, start, wordLength);
                                isMatch = (context.isMatchCase() ? query.equals(text) : query.equalsIgnoreCase(text));
                            }
                            if (isMatch) {
                                // Maps the array position back to a document position: with
                                // getTextOffset 5, getOffset 105 and a word at array index 8, the
                                // result offset is 105 + (8 - 5) = 108.
                                result.add(new TextSearchResult(token.getOffset() + (start - token.getTextOffset()), wordLength));
                            }
                        }

                        // Steps over the single separator that ended the word; any further
                        // separators produce empty words on later passes.
                        offset++;
                    }

                } else {
                    // Other token types must match as a whole, and the result spans the entire
                    // token.
                    boolean isMatch = false;
                    if (context.isRegularExpression()) {
                        final Pattern pattern = context.getRegexPattern();
                        isMatch = pattern.matcher(RScriptUtility.tokenToSegment(token)).matches();
                    } else {
                        // Whole-token comparison honours the match-case option, like the split
                        // branch above.
                        isMatch = (context.isMatchCase() ? context.getQuery().equals(token.getLexeme())
                                : context.getQuery().equalsIgnoreCase(token.getLexeme()));
                    }

                    if (isMatch) {
                        result.add(new TextSearchResult(token.getOffset(), token.length()));
                    }
                }
            }
            token = token.getNextToken();
        }
    }

    /**
     * 正規表現による置換処理です。
     *
     * @param context スクリプトの検索条件
     * @param text 検索対象の文字列
     * @param start フラグメントの開始位置
     * @param length フラグメントの長さ
     * @param replaceString 置換えテキスト
     * @return 置換えテキスト
     */
    public static String replaceStringForRegex(SearchContext context, String text, int start, int length, String replaceString) {
        try {
            // Returns the replacement text for the match at start, or null when nothing matches
            // there or a ParseException occurs. Object mode re-matches only text[start, start +
            // length) against the full-match pattern; text mode runs find from start over the
            // whole text with the multi-line pattern, so the match it finds may begin after start.
            if (context.isMatchObject()) {
                return replaceObjectStringForRegex(context, text.substring(start, start + length), replaceString);
            } else {
                return replaceStringForRegex(context, text, start, replaceString);
            }
        } catch (ParseException e) {
            return null;
        }
    }

    private static String replaceStringForRegex(SearchContext context, String text, int start, String replaceString) throws ParseException {
        final Matcher matcher = context.getMultiLineRegexPattern().matcher(text);
        if (matcher.find(start)) {
            // SearchEngine.getReplacementText builds the final text from the replacement template
            // and this matcher's groups.
            return SearchEngine.getReplacementText(matcher, replaceString);
        }

        return null;
    }

    private static String replaceObjectStringForRegex(SearchContext context, String text, String replaceString) throws ParseException {
        final Matcher matcher = context.getRegexPattern().matcher(text);
        if (matcher.matches()) {
            return SearchEngine.getReplacementText(matcher, replaceString);
        }
        return null;
    }

    /**
     * 置換後の検索オフセットの位置合わせ処理を行います。
     *
     * @param searchResultArray SearchResultの配列
     * @param result 置換された SearchResult
     * @param newSize 新しい文字列の長さ
     */
    public static void repositionSearchResultsAfterReplace(
            SearchResult[] searchResultArray, TextSearchResult result, int newSize) {

        // Entries that are not TextSearchResult are left as they are.
        for (SearchResult searchResult : searchResultArray) {
            if (searchResult instanceof TextSearchResult) {
                final TextSearchResult sr = (TextSearchResult)searchResult;
                // Only results after the replaced one move, by newSize minus the replaced length:
                // replacing 3 characters at offset 10 with 5 moves a result at 20 to 22.
                // result.getLength() must still hold the old length when this runs.
                if (sr.getOffset() > result.getOffset()) {
                    sr.setOffset(sr.getOffset() - result.getLength() + newSize);
                }
            }
        }
    }

    /**
     * 置換後の検索オフセットの位置合わせ処理を行います。
     *
     * @param searchResultList 検索結果のリスト
     * @param result 置換された SearchResult
     * @param newSize 新しい文字列の長さ
     */
    public static void repositionSearchResultsAfterReplace(Iterable<TextSearchResult> searchResultList, TextSearchResult result, int newSize) {
        for (TextSearchResult searchResult : searchResultList) {
            // Same shift as the array variant: later offsets change by newSize -
            // result.getLength().
            if (searchResult.getOffset() > result.getOffset()) {
                searchResult.setOffset(searchResult.getOffset() - result.getLength() + newSize);
            }
        }
    }

    /**
     * 次の一致があるかどうかの確認を行います。
     * @param area 検索対象のテキストフィールド
     * @param context 検索の条件
     * @param isForward trueなら前方向、falseなら後方向に検索
     * @param matchResultList 一致検索リスト
     * @return 次の一致があるかどうか
     */
    public static boolean isNext(JTextArea area, SearchContext context, boolean isForward, List<TextSearchResult> matchResultList) {
        if (matchResultList == null) {
            return false;
        }

        // Starting one past (or one before) the selection start keeps the currently selected match
        // from being found again.
        int searchStart =
                (isForward ? area.getSelectionStart() + 1 : area.getSelectionStart() - 1);

        TextSearchResult result = SearchUtility.findMatch(area, context, isForward, matchResultList, searchStart);

        if (result == null) {
            return false;
        }

        // Confirms the candidate lies on the requested side of searchStart before reporting that a
        // next match exists.
        if (isForward) {
            return (result.getOffset() >= searchStart);
        } else {
            return (result.getOffset() <= searchStart);
        }
    }

    /**
     * 検索した位置の文字列を選択します。
     *
     * @param area 検索対象のテキストフィールド
     * @param context 検索の条件
     * @param isForward 前方向に検索するならtrue、後方向に検索するならfalse
     * @param matchResultList 一致検索リスト
     * @return 検索で一致があった場合はtrue
     */
    public static boolean find(JTextArea area, SearchContext context, boolean isForward, List<TextSearchResult> matchResultList) {
        int searchStart =
                (isForward ? area.getSelectionStart() + 1 : area.getSelectionStart() - 1);

        return find(area, context, isForward, matchResultList, searchStart);
    }

    /**
     * 検索した位置の文字列を選択します。
     * @param area 検索対象のテキストフィールド
     * @param context 検索の条件
     * @param isForward trueなら前方向、falseなら後方向に検索
     * @param list 検索結果のリスト
     * @param searchStart 検索開始位置
     * @return 選択対象があればtrueを、なければfalseを返す
     */
    public static boolean find(JTextArea area, SearchContext context, boolean isForward,
            List<TextSearchResult> list, int searchStart) {
        TextSearchResult result = findMatch(area, context, isForward, list, searchStart);
        if (result == null) {
            return false;
        }
        // Selects the whole match, from its offset to offset + length.
        area.select(result.getOffset(), result.getOffset() + result.getLength());
        return true;
    }

    private static TextSearchResult findMatch(JTextArea area, SearchContext context, boolean isForward,
            List<TextSearchResult> list, int searchStart) {
        TextSearchResult result = null;

        // The probe is a zero-length result at searchStart; an exact hit is returned as it is.
        int idx = Collections.binarySearch(list, new TextSearchResult(searchStart, 0));
        if (idx < 0) {
            if (isForward) {
                // binarySearch returns -(insertionPoint) - 1, so abs - 1 is the insertion point,
                // the first entry after searchStart: a return of -4 gives index 3.
                idx = Math.abs(idx) - 1;
            } else {
                // Backward, abs - 2 is the entry just before the insertion point: a return of -4
                // gives index 2.
                idx = Math.abs(idx) - 2;
            }

            // An index beyond either end means there is no match in that direction; the search
            // does not wrap around.
            if (idx >= 0 && idx < list.size()) {
                result = list.get(idx);
            }
        } else {
            result = list.get(idx);
        }
        return result;
    }

    /**
     * 現在の選択位置で置換が可能かどうかを確認します。
     *
     * @param area 検索対象のテキストフィールド
     * @param context 検索の条件
     * @param matchResultList 一致検索リスト
     * @return 置換が可能な場合は true を返却します。
     */
    public static boolean canReplace(CodingTextArea area, SearchContext context, List<TextSearchResult> matchResultList) {
        if (matchResultList == null) {
            return false;
        }

        // Only a match starting exactly at the selection start counts, and it must still be
        // enabled.
        TextSearchResult result = SearchUtility.findCurrentMatch(area, context, matchResultList, area.getSelectionStart());
        return (result != null && result.isEnabled());
    }

    /**
     * テキスト文字列を置換処理します。
     *
     * @param area 検索対象のテキストフィールド
     * @param context 検索の条件
     * @param replaceString 置換えテキスト
     * @param matchResultList 一致検索リスト
     * @return 置換えが成功した場合に true を返却します。
     */
    public static boolean replace(CodingTextArea area, SearchContext context, String replaceString, List<TextSearchResult> matchResultList) {
        return replace(area, context, replaceString, matchResultList, area.getSelectionStart());
    }

    /**
     * テキスト文字列を置換処理します。
     * @param area 検索対象のテキストフィールド
     * @param context 検索の条件
     * @param replaceString 置換えテキスト
     * @param matchResultList 一致検索リスト
     * @param searchStart 置換え開始位置
     * @return 置換が成功した場合に true を返却します。
     */
    public static boolean replace(CodingTextArea area, SearchContext context, String replaceString,
            List<TextSearchResult> matchResultList, int searchStart) {

        // Needs an enabled result found exactly at searchStart; a result disabled by an earlier
        // replace is refused.
        TextSearchResult result = SearchUtility.findCurrentMatch(area, context, matchResultList, searchStart);
        if (result != null && result.isEnabled()) {
            if (context.isRegularExpression()) {
                // For regex queries the template is expanded against the current area text; null
                // means the text there no longer matches, and nothing is changed.
                replaceString = SearchUtility.replaceStringForRegex(context, area.getText(), result.getOffset(), result.getLength(), replaceString);
                if (replaceString == null) {
                    return false;
                }
            }

            area.replaceRange(replaceString, result.getOffset(), result.getOffset() + result.getLength());
            // Later results must be shifted before setLength, because repositioning reads the old
            // length from result.
            SearchUtility.repositionSearchResultsAfterReplace(matchResultList, result, replaceString.length());

            // The replaced result now covers the new text and is disabled so it cannot be replaced
            // twice; the new text is then selected.
            result.setLength(replaceString.length());
            result.setEnabled(false);

            area.select(result.getOffset(), result.getOffset() + result.getLength());
            return true;
        }
        return false;
    }

    /**
     * 一括置換処理を行います。
     * @param area 検索対象のテキストフィールド
     * @param context 検索の条件
     * @param replaceString 置換えテキスト
     * @param matchResultList 一致検索リスト
     * @return すべてに置換が成功した場合に true を返却します。
     */
    public static boolean replaceAll(CodingTextArea area, SearchContext context, String replaceString, List<TextSearchResult> matchResultList) {
        area.beginAtomicEdit();
        try {
            for (TextSearchResult result : matchResultList) {
                // Each entry is replaced at its current offset, which earlier replacements have
                // already shifted. The first failure returns false, leaving earlier replacements
                // in place.
                if (!SearchUtility.replace(area, context, replaceString, matchResultList, result.getOffset())) {
                    return false;
                }
            }

            return true;
        } finally {
            // endAtomicEdit sits in finally so it also runs on the early return and on exceptions,
            // keeping it paired with beginAtomicEdit.
            area.endAtomicEdit();
        }
    }

    private static TextSearchResult findCurrentMatch(CodingTextArea area, SearchContext context, List<TextSearchResult> matchResultList, int start) {
        // Exact-offset lookup only: a start inside or between matches gives null.
        final int idx = Collections.binarySearch(matchResultList, new TextSearchResult(start, 0));
        if (idx < 0) {
            return null;
        } else {
            return matchResultList.get(idx);
        }
    }

}
