package com.cysalix.rflow.core.app.r.script;

import javax.swing.text.Segment;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMaker;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenMap;

/**
 * R 스크립트의 토큰을 생성한다.
 *
 * @see org.fife.ui.rsyntaxtextarea.TokenMaker
 * @see Token
 */
public class RTokenMaker extends AbstractTokenMaker {

    /**
     * Constant string key; nothing in this class reads it.
     */
    public static final String RSYNTAX_KEY = "RSYNTAX";

    /**
     * @see org.fife.ui.rsyntaxtextarea.AbstractTokenMaker#addToken(Segment, int, int, int, int)
     */
    @Override
    public void addToken(Segment segment, int start, int end, int tokenType, int startOffset) {
        // Only identifiers are looked up, so keywords inside strings or comments are never
        // recolored.
        switch (tokenType) {
        // 식별자
        case Token.IDENTIFIER:
            // A map hit replaces IDENTIFIER with the mapped type, e.g. "TRUE" becomes
            // LITERAL_BOOLEAN; -1 means no entry.
            int value = wordsToHighlight.get(segment, start, end);
            if (value != -1) {
                tokenType = value;
            }
            break;

        default:
            break;
        }

        super.addToken(segment, start, end, tokenType, startOffset);
    }

    /**
     * @see org.fife.ui.rsyntaxtextarea.AbstractTokenMaker#getCurlyBracesDenoteCodeBlocks(int)
     */
    public boolean getCurlyBracesDenoteCodeBlocks(int lang) {
        return true;
    }

    /**
     * @see org.fife.ui.rsyntaxtextarea.AbstractTokenMaker#getShouldIndentNextLineAfter(Token)
     */
    public boolean getShouldIndentNextLineAfter(Token tokenType) {
        if (tokenType != null && tokenType.length() == 1) {
            // Only a one-character token can trigger indentation, so "{" or "(" alone qualifies
            // but "((" would not.
            char c = tokenType.getTextArray()[tokenType.getTextOffset()];
            return (c == '{' || c == '(');
        }
        return false;
    }

    /**
     * Whether the line after a line that ends with <code>t</code> is indented: after an opening
     * brace or parenthesis, or after a trailing operator, unless the line before also ended with
     * an operator (the line is then a continuation line, already indented).
     *
     * @param t The last significant token of the line, or <code>null</code>.
     * @param previousLineToken The last significant token of the line before, or <code>null</code>.
     */
    public static boolean getShouldIndentNextLine(Token t, Token previousLineToken) {
        if (t == null) {
            return false;
        }
        if (t.isSingleChar('{') || t.isSingleChar('(')) {
            return true;
        }
        return t.getType() == Token.OPERATOR
                && (previousLineToken == null || previousLineToken.getType() != Token.OPERATOR);
    }

    /**
     * @see org.fife.ui.rsyntaxtextarea.AbstractTokenMaker#getWordsToHighlight()
     */
    public TokenMap getWordsToHighlight() {
        TokenMap tokenMap = new TokenMap();

        // 제어 구문 등에서 사용하는 키워드
        tokenMap.put("if", Token.RESERVED_WORD);
        tokenMap.put("else", Token.RESERVED_WORD);
        tokenMap.put("while", Token.RESERVED_WORD);
        tokenMap.put("repeat", Token.RESERVED_WORD);
        tokenMap.put("for", Token.RESERVED_WORD);
        tokenMap.put("in", Token.RESERVED_WORD);
        tokenMap.put("break", Token.RESERVED_WORD);
        tokenMap.put("next", Token.RESERVED_WORD);
        tokenMap.put("function", Token.RESERVED_WORD);

        // 리터럴
        tokenMap.put("TRUE", Token.LITERAL_BOOLEAN);
        tokenMap.put("FALSE", Token.LITERAL_BOOLEAN);
        tokenMap.put("T", Token.LITERAL_BOOLEAN);
        tokenMap.put("F", Token.LITERAL_BOOLEAN);

        // NULL, NaN, NA, Inf and the typed NA constants share the boolean literal color with TRUE
        // and FALSE.
        tokenMap.put("NULL", Token.LITERAL_BOOLEAN);

        tokenMap.put("NaN", Token.LITERAL_BOOLEAN);
        tokenMap.put("NA", Token.LITERAL_BOOLEAN);
        tokenMap.put("Inf", Token.LITERAL_BOOLEAN);
        tokenMap.put("NA_integer_", Token.LITERAL_BOOLEAN);
        tokenMap.put("NA_real_", Token.LITERAL_BOOLEAN);
        tokenMap.put("NA_character_", Token.LITERAL_BOOLEAN);
        tokenMap.put("NA_complex_", Token.LITERAL_BOOLEAN);

        return tokenMap;
    }

    /**
     * @see org.fife.ui.rsyntaxtextarea.AbstractTokenMaker#getLineCommentStartAndEnd(int)
     */
    public String[] getLineCommentStartAndEnd(int languageIndex) {
        // Null end marker means the comment runs to end of line.
        return new String[] { "#", null };
    }

    /**
     * @see org.fife.ui.rsyntaxtextarea.AbstractTokenMaker#getMarkOccurrencesOfTokenType(int)
     */
    public boolean getMarkOccurrencesOfTokenType(int type) {
        return type == Token.IDENTIFIER || type == Token.LITERAL_BACKQUOTE || type == Token.FUNCTION;
    }

    /**
     * 현재 오프셋부터 {@code endChar}로 끝나는 문자열을 읽어 토큰을 추가한다.
     * 종료 문자가 발견되면 그 문자까지 토큰에 포함한다.
     *
     * @param segment  대상이 되는 세그먼트
     * @param endChar  문자열을 끝내는 문자
     * @param offsetHolder  처리하는 중의 오프셋
     * @param end  세그먼트의 끝
     * @param startOffset  시작 오프셋
     * @param skipOpen  {@code offsetHolder[0]}를 이동하지 않고 처리하는 경우는 {@code false},
     * 시작 구분자를 건너 뛰는 경우{@code true} ('&lt;start&gt;&lt;text&gt;&lt;end&gt;'로 되어 있음)
     * @return 종료 문자를 찾지 못하고 입력이 끝난 경우는 true
     */
    private boolean string(Segment segment, char endChar, int[] offsetHolder, int end, int startOffset, boolean skipOpen) {
        // offsetHolder is both input and output; on return it points just past the token.
        int offs = offsetHolder[0];
        boolean didntFindEnd = false;
        int tokenOffset = offs;

        if (skipOpen) {
            offs++;
        }

        for (; offs < end; offs++) {
            char c = segment.array[offs];
            if (c == endChar) {
                break;
            }
            // A backslash as the last character ends the scan without consuming anything, so the
            // token is reported as unterminated.
            if (c == '\\') {
                if (offs >= end - 1) {
                    break;
                }
                // 이스케이프된 다음 문자를 건너뛴다.
                offs++;
            }
        }
        // 종료 글자를 읽고 있는 경우 한 글자 진행
        if (offs < end) {
            // Step over the closing delimiter so it belongs to this token.
            offs++;
        } else {
            // True lets getTokenList skip the null token so the string type continues on the next
            // line.
            didntFindEnd = true;
        }

        int type;
        switch (endChar) {
        case '\'':
            type = Token.LITERAL_CHAR;
            break;
        case '`':
            type = Token.LITERAL_BACKQUOTE;
            break;
        case '"':
        default:
            type = Token.LITERAL_STRING_DOUBLE_QUOTE;
        }

        // token 개체를 작성하고 포인터를 증가시킨다.
        addToken(segment, tokenOffset, offs - 1, type, startOffset + tokenOffset);

        offsetHolder[0] = offs;

        return didntFindEnd;
    }

    /**
     * 현재 오프셋부터 수치 리터럴을 읽어 토큰을 추가한다.
     * 10진수, 지수 표기, 16진수(p 표기 포함)와 허수('i'), 정수('L') 지시를 처리한다.
     *
     * @param segment  대상이 되는 세그먼트
     * @param offsetHolder  처리하는 중의 오프셋
     * @param end  세그먼트의 끝
     * @param startOffset  시작 오프셋
     */
    private void number(Segment segment, int[] offsetHolder, int end, int startOffset) {
        int tokenType = Token.LITERAL_NUMBER_DECIMAL_INT;
        char ch;
        boolean exp = false;
        // dot is 1 after a decimal point; 2 marks an exponent seen before any point, which blocks
        // a later "." from joining the number.
        int dot = 0;
        char prev;
        int offs = offsetHolder[0];
        int numStart = offs;

        ch = prev = charAt(segment, offs);
        if (ch == '.') {
            dot = 1;
        }
        while (true) {
            offs++;
            ch = charAt(segment, offs);
            if (isDigit(ch) || ch == '.' || ch == 'e' || ch == 'E' || ch == 'x' || ch == 'X') {
                if (ch == 'x' || ch == 'X' ) {
                    // Hex only when x is the second character after a leading 0, e.g. "0x1F";
                    // "10x" ends the number before the x.
                    if (offs - numStart <= 2 && prev == '0') {
                        // 16진수
                        int len = 0;
                        do {
                            offs++;
                            ch = charAt(segment, offs);
                            // "." is accepted inside hex digits so binary-exponent forms such as
                            // "0x1.8p3" stay one token.
                            if (isDigit(ch) || ('a' <= ch && ch <= 'f' ) || ('A' <= ch && ch <= 'F' ) || ch == '.') {
                                if (ch == '.') {
                                    if (dot > 0) {
                                        // 소수점이 두 번 나타나면 비정상적인 형식이 된다.
                                        tokenType = Token.ERROR_NUMBER_FORMAT;
                                        // Breaking here leaves offs on the second point, so the
                                        // token ends before it.
                                        break;
                                    }
                                    dot = 1;
                                }
                                len++;
                            } else {
                                if (len == 0) {
                                    // 값이 지정되어 있지 않다.
                                    tokenType = Token.ERROR_NUMBER_FORMAT;
                                    break;
                                }

                                if (ch == 'p' || ch == 'P') {
                                    // p 표기가 있음.
                                    exp = true;
                                    offs++;
                                    ch = charAt(segment, offs);
                                    if (isDigit(ch) || ch == '+' || ch == '-') {
                                        // 부호가 있으면 건너뛰고 연속하는 숫자를 센다.
                                        if (ch == '+' || ch == '-') {
                                            offs++;
                                            ch = charAt(segment, offs);
                                        }
                                        int expLen = 0;
                                        while (isDigit(ch)) {
                                            offs++;
                                            ch = charAt(segment, offs);
                                            expLen++;
                                        }
                                        if (expLen == 0) {
                                            // 지수의 부분에 값이 지정되어 있지 않다.
                                            tokenType = Token.ERROR_NUMBER_FORMAT;
                                            break;
                                        }
                                    } else {
                                        // 지수의 부분에 값이 지정되어 있지 않다.
                                        tokenType = Token.ERROR_NUMBER_FORMAT;
                                        break;
                                    }
                                }
                                // Hex fraction without p, e.g. "0x1.8", is flagged but still
                                // tokenized up to the next character.
                                if (dot > 0 && !exp) {
                                    // p 표기가 없는 16진수에는 소수부를 쓸 수 없음
                                    tokenType = Token.ERROR_NUMBER_FORMAT;
                                }
                                break;
                            }
                        } while(true);
                    }
                    // x가 나타나면 16진수 여부와 관계없이 여기서 수치를 끝낸다.
                    break;
                } else if (ch == 'E' || ch == 'e') {
                    // 지수 표기가 있음
                    if (exp) {
                        // 이미 지수 표기가 있음(2회째는 다른 토큰)
                        break;
                    } else {
                        // Exponent before any point: set dot so a following "." ends the number,
                        // e.g. "1e5.2" splits at the dot.
                        if (dot == 0) {
                            dot = 2;
                        }
                        exp = true;
                    }
                    // 지수 표기 다음은 숫자, +, -만 가능
                    offs++;
                    ch = charAt(segment, offs);
                    // "1e" or "1ex" is flagged as a number format error.
                    if (!isDigit(ch) && ch != '+' && ch != '-') {
                        tokenType = Token.ERROR_NUMBER_FORMAT;
                        break;
                    }
                    if (ch == '+' || ch == '-') {
                        // 부호가 지정되어 있는 경우는 그 다음의 문자가 숫자 여야 한다.
                        offs++;
                        ch = charAt(segment, offs);
                        if (!isDigit(ch)) {
                            tokenType = Token.ERROR_NUMBER_FORMAT;
                            break;
                        }
                    }
                } else if (ch == '.') {
                    if (dot > 0) {
                        // 이미 소수점이 있는 경우는 여기서 수치를 끝낸다.
                        break;
                    } else {
                        dot = 1;
                    }
                }
                // prev tracks the last accepted character so the hex check sees the preceding "0".
                prev = ch;
            } else {
                break;
            }
        }

        // 허수 또는 정수 지시사항
        if (ch == 'i' || ch == 'L') {
            // One trailing i or L is included, e.g. "3L" or "2i", even after an error.
            offs++;
        }

        // End index is inclusive, hence offs - 1.
        addToken(segment, numStart, offs - 1, tokenType, startOffset + numStart);

        offsetHolder[0] = offs;
    }

    /**
     * 세그먼트의 지정된 인덱스의 문자를 반환한다.
     * 세그먼트의 끝을 초과하는 인덱스가 지정된 경우는 널 문자 '{@code \0}'를 반환한다.
     *
     * @param segment  대상이 되는 세그먼트
     * @param index  대상 문자의 인덱스
     *
     * @return 지정된 인덱스의 문자
     */
    private static char charAt(Segment segment, int index) {
        // Bound is offset + count, not count, because the array is shared; '\0' acts as a stop
        // sentinel for every scanning loop in number.
        return (index >= (segment.offset + segment.count)) ? '\0' : segment.array[index];
    }

    /**
     * 지정된 문자가 R의 수치 상수에 사용되는 숫자인지 판정한다.
     *
     * @param ch  조사 대상의 문자
     * @return 숫자인 경우는 {@code true}, 그렇지 않으면 {@code false}
     */
    private static boolean isDigit(char ch) {
        return (ch>='0' && ch<='9');
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Token getTokenList(Segment segment, int initialTokenType, int startOffset) {

        // 글자 위치
        int currentTokenStart = segment.offset;
        // 글자 종류
        int currentTokenType = initialTokenType;
        // end is exclusive in the backing array.
        int end = segment.offset + segment.count;
        // 세그먼트 내의 위치를 문서 내의 오프셋으로 변환하기 위한 차이
        int offsetShift = startOffset - segment.offset;

        char ch;

        // 문자열이 닫히지 않은 채 줄이 끝났는지를 나타내는 플래그
        boolean closeStringEnd = false;

        // Must run before any addToken so tokens from the previous line are discarded.
        resetTokenList();

        int[] indexHolder = new int[1];

        int offset = segment.offset;
        while (offset < end) {

            int currentTokenStartOffset = offset;
            ch = segment.array[offset];
            indexHolder[0] = offset;

            // A nonzero initial type means the previous line ended inside that string, so scanning
            // resumes without an opening quote.
            switch (currentTokenType) {

            // 이전 줄에서 이어진 문자열
            case Token.LITERAL_STRING_DOUBLE_QUOTE:
                closeStringEnd = string(segment, '"', indexHolder, end, offsetShift, false);
                offset = indexHolder[0];
                // After one continuation token the line is scanned normally.
                currentTokenType = Token.NULL;
                break;

            case Token.LITERAL_CHAR:
                closeStringEnd = string(segment, '\'', indexHolder, end, offsetShift, false);
                offset = indexHolder[0];
                currentTokenType = Token.NULL;
                break;

            case Token.LITERAL_BACKQUOTE:
                closeStringEnd = string(segment, '`', indexHolder, end, offsetShift, false);
                offset = indexHolder[0];
                currentTokenType = Token.NULL;
                break;

            default:
                int whitespaceStart = offset;
                while (offset < end && Character.isWhitespace(segment.array[offset])) {
                    offset++;
                }

                if (offset > whitespaceStart) {
                    // 공백 토큰을 추가한다.
                    addToken(segment, whitespaceStart, offset - 1, Token.WHITESPACE, offsetShift + whitespaceStart);
                }

                if (offset == end) {
                    // With offset == end the loop ends; whitespace-only lines still get a null
                    // token.
                    continue;
                }

                // 주석의 시작인지 판정(주석은 #부터의 주석만 사용 가능)
                if (segment.array[offset] == '#') {
                    // Everything from # to end of line is one comment token.
                    addToken(segment, offset, end - 1, Token.COMMENT_EOL, offsetShift + offset);
                    offset = end;
                    continue;
                }

                // .으로 시작하는 경우도 그 다음 문자가 숫자인 경우는
                // 숫자 처리를 해야 하기 때문에 여기서 판정한다.
                if ((segment.array[offset] == '.' && (offset >= end - 1 || !isDigit(segment.array[offset + 1])))) {
                    // 다음 문자가 없거나 숫자가 아닌 경우는
                    // 아래의 식별자 처리로 진행한다.
                } else {
                    ch = segment.array[offset];
                    // 수치의 시작인지 판정(.으로 시작하는 경우도 판정)
                    if (ch == '.' || isDigit(ch)) {
                        indexHolder[0] = offset;
                        number(segment, indexHolder, end, offsetShift);
                        offset = indexHolder[0];
                        continue;
                    }
                    ch = segment.array[offset];
                    // 문자열의 시작인지 판정
                    if (ch == '"' || ch == '\'' || ch == '`') {
                        indexHolder[0] = offset;
                        closeStringEnd = string(segment, ch, indexHolder, end, offsetShift, true);
                        offset = indexHolder[0];
                        continue;
                    }
                    // 특수 연산자(%...%)인지 판정
                    if (ch == '%') {
                        int begin = offset;
                        offset++;
                        while (offset < end) {
                            ch = segment.array[offset];
                            if (ch == '%') {
                                break;
                            }
                            offset++;
                        }
                        // An unclosed %...% runs to end of line and is shown as an error.
                        if (offset == end) {
                            // 닫는 %가 없으면 오류로 표시한다.
                            addToken(segment, begin, offset - 1, Token.ERROR_IDENTIFIER, offsetShift + begin);
                        } else {
                            offset++;
                            addToken(segment, begin, offset - 1, Token.OPERATOR, offsetShift + begin);
                        }
                        continue;
                    }
                }
                // 식별자인지 확인한다.
                ch = segment.array[offset];
                // '.', '_' 또는 Unicode 식별자 시작 문자이면 식별자 처리
                if (ch == '.' || Character.isUnicodeIdentifierStart(ch) || ch == '_') {
                    int begin = offset;
                    offset++;
                    while (offset < end) {
                        // 언더바, 피리어드 또는 Unicode 식별자 문자가 아닌 문자가 출현할 때까지
                        // 식별자
                        ch = segment.array[offset];
                        // Periods and underscores continue identifiers, e.g. "my.var_1" is one
                        // token.
                        if (!Character.isUnicodeIdentifierPart(ch) && ch != '.' && ch != '_') {
                            break;
                        }
                        offset++;
                    }
                    addToken(segment, begin, offset - 1, Token.IDENTIFIER, offsetShift + begin);
                    continue;
                }

                // 그 이외의 문자는 연산자 또는 구분자로 처리한다.
                int last = offset;
                offset++;
                // Space as a dummy keeps the two-character checks false at segment end.
                char next = ' '; // 더미로 공백 넣어 두기
                boolean endOfSeg = offset >= end;
                if (!endOfSeg) {
                    next = segment.array[offset];
                }

                int tokenType = Token.OPERATOR;
                switch (ch) {
                case '!':
                    // !=
                    if (!endOfSeg && next == '=') {
                        offset++;
                    }
                    break;
                case '&':
                    // &&
                    if (!endOfSeg && next == '&') {
                        offset++;
                    }
                    break;
                case '(':
                case ')':
                case '{':
                case '}':
                    tokenType = Token.SEPARATOR;
                    break;
                case '*':
                    // **
                    if (!endOfSeg && next == '*') {
                        offset++;
                    }
                    break;
                case '-':
                    // ->, ->>
                    if (!endOfSeg && next == '>' && ++offset < end && segment.array[offset] == '>') {
                        offset++;
                    }
                    break;
                case ':':
                    // ::, ::: (네임 스페이스 연산자)
                    if (offset < end && segment.array[offset] == ':') {
                        if (++offset < end && segment.array[offset] == ':') {
                            offset++;
                        }
                        break;
                    }
                    // :=
                    if (!endOfSeg && next == '=') {
                        offset++;
                    }
                    break;
                case '<':
                    // <=, <-, <<
                    if (!endOfSeg && (next == '=' || next == '-' || next == '<')) {
                        offset++;
                        // "<<" alone is an error; "<<-" is emitted as one operator including the
                        // "-".
                        if (next == '<') {
                            // << 다음에 -가 없으면 오류로 표시한다.
                            addToken(segment, last, offset - 1,
                                    offset < end && segment.array[offset] == '-' ? Token.OPERATOR : Token.ERROR_IDENTIFIER,
                                    offsetShift + last);
                            continue;
                        }
                    }
                    break;
                case '=':
                    // ==
                    if (!endOfSeg && next == '=') {
                        offset++;
                    }
                    break;
                case '>':
                    // >=
                    if (!endOfSeg && next == '=') {
                        offset++;
                    }
                    break;
                case '[':
                    // [[
                    if (!endOfSeg && next == '[') {
                        offset++;
                    }
                    tokenType = Token.SEPARATOR;
                    break;
                case ']':
                    tokenType = Token.SEPARATOR;
                    break;
                case '|':
                    // ||
                    if (!endOfSeg && next == '|') {
                        offset++;
                    }
                    break;
                default:
                    break;
                }
                addToken(segment, last, offset - 1, tokenType, offsetShift + last);
                continue;
            }// end of switch
        }// end of while

        // 문자열이 닫히지 않은 채 줄이 끝난 경우 외에는 널 토큰을 추가한다.
        if (!closeStringEnd) {
            // A null token marks the line as ending in a normal state; it is omitted when a string
            // is left open.
            addNullToken();
        }

        Token ret = firstToken;
        for (Token currentToken = ret; currentToken != null; currentToken = currentToken.getNextToken()) {
            // 식별자 다음에 '('가 오면 함수로 표시한다.
            if (currentToken.getType() == Token.IDENTIFIER || currentToken.getType() == Token.LITERAL_BACKQUOTE) {
                Token identifierToken = currentToken;
                // This advances the loop variable too, so the token after the name is not itself
                // checked as an identifier.
                currentToken = currentToken.getNextToken();
                if (currentToken == null) {
                    break;
                }
                if (currentToken.getType() == Token.WHITESPACE) {
                    currentToken = currentToken.getNextToken();
                    if (currentToken == null) {
                        break;
                    }
                }
                if (currentToken.getType() == Token.SEPARATOR &&
                        currentToken.length() == 1 &&
                        currentToken.getTextArray()[currentToken.getTextOffset()] == '(') {
                    identifierToken.setType(Token.FUNCTION);
                }
            }
        }

        return firstToken;
    }

    @Override
    public int getLastTokenTypeOnLine(Segment text, int initialTokenType) {
        // An empty line carries the incoming state through unchanged, so an open string survives
        // blank lines.
        if (text.count == 0) {
            return initialTokenType;
        } else {
            return super.getLastTokenTypeOnLine(text, initialTokenType);
        }
    }
}
