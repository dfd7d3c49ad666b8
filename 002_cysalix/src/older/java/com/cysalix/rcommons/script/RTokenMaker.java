/*
 * RSyntaxTextArea token maker for R source. getTokenList scans a single line left to right into
 * whitespace, comment, number, string, %op%, identifier, operator and separator tokens. A second
 * pass turns identifiers followed by '(' into FUNCTION tokens. addToken swaps known words to
 * reserved-word or literal types. The switch on the token type has only a default branch, so every
 * line is lexed from a fresh state.
 */
package com.cysalix.rcommons.script;

import javax.swing.text.Segment;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMaker;
import org.fife.ui.rsyntaxtextarea.RSyntaxUtilities;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenMap;

public class RTokenMaker extends AbstractTokenMaker {
	/**
	 * Registry key for R syntax.
	 */
    public static final String RSYNTAX_KEY = "RSYNTAX";

	public void addToken(Segment segment, int start, int end, int tokenType, int startOffset)
	{
		switch (tokenType) {
		case Token.IDENTIFIER:
			// Identifier text found in wordsToHighlight takes that word's type, for example "TRUE"
			// becomes LITERAL_BOOLEAN. A result of -1 leaves the identifier unchanged.
			int value = wordsToHighlight.get(segment, start, end);
			if (value != -1) tokenType = value;
			break;
		}
		super.addToken(segment, start,end, tokenType, startOffset);
	}

	public boolean getCurlyBracesDenoteCodeBlocks() {
		return true;
	}

	public boolean getShouldIndentNextLineAfter(Token t) {
		// Only a single-character "{" or "(" token makes the editor indent the following line.
		if (t!=null && t.textCount==1) {
			char ch = t.text[t.textOffset];
			return ch=='{' || ch=='(';
		}
		return false;
	}

	public TokenMap getWordsToHighlight() {
        TokenMap map = new TokenMap();
		map.put("if", Token.RESERVED_WORD);
		map.put("else", Token.RESERVED_WORD);
		map.put("while", Token.RESERVED_WORD);
		map.put("repeat", Token.RESERVED_WORD);
		map.put("for", Token.RESERVED_WORD);
		map.put("break", Token.RESERVED_WORD);
		map.put("next", Token.RESERVED_WORD);
		map.put("function", Token.RESERVED_WORD);
		map.put("TRUE", Token.LITERAL_BOOLEAN);
		map.put("FALSE", Token.LITERAL_BOOLEAN);
		map.put("T", Token.LITERAL_BOOLEAN);
		map.put("F", Token.LITERAL_BOOLEAN);
		// NULL, NaN, NA, Inf and the typed NA constants share the LITERAL_BOOLEAN type with TRUE
		// and FALSE.
		map.put("NULL", Token.LITERAL_BOOLEAN);
		map.put("NaN", Token.LITERAL_BOOLEAN);
		map.put("NA", Token.LITERAL_BOOLEAN);
		map.put("Inf", Token.LITERAL_BOOLEAN);
		map.put("NA_integer_", Token.LITERAL_BOOLEAN);
		map.put("NA_real_", Token.LITERAL_BOOLEAN);
		map.put("NA_character_", Token.LITERAL_BOOLEAN);
		map.put("NA_complex_", Token.LITERAL_BOOLEAN);
		return map;
	}

	public String[] getLineCommentStartAndEnd() {
		return new String[] { "#", null };
	}

	public boolean getMarkOccurrencesOfTokenType(int type) {
		switch (type) {
	        case Token.IDENTIFIER:
			case Token.FUNCTION:
				return true;
			default:
				return false;
		}
	}

	public Token getTokenList(Segment text, int initialTokenType,
			int startOffset) {
		resetTokenList();
		// Maps array indexes to document offsets, for example startOffset 100 and text.offset 20
		// send index 25 to offset 105.
		int newStartOffset = startOffset - text.offset;
		int currentTokenStart = text.offset;
		int currentTokenType = initialTokenType;
		int end = text.offset + text.count;
		char c;
		int i = text.offset;
		while (i < end) {
			currentTokenStart = i; // set currentTokenStart always
			c = text.array[i];
			switch (currentTokenType){
			default:
				currentTokenStart = i;
				
				// skip whitespace char
				while (i < end && RSyntaxUtilities.isWhitespace(text.array[i])) {
					i++;
				}
				
				// A whitespace token is added only when at least one whitespace character was
				// skipped, and one run gives one token.
				if (i > currentTokenStart) {
					addToken(text, currentTokenStart, i-1, Token.WHITESPACE,  newStartOffset+currentTokenStart);
				}
				
				if (i == end) {
					continue;
				}
				// # comment
				if (text.array[i] == '#') {
					// A '#' turns the rest of the line into one comment token.
					addToken(text, i, end-1, Token.COMMENT_EOL, newStartOffset+i);
					i = end;
					continue;
				}
				// a '.' not followed by a digit starts an identifier, not a number
				boolean gotosymbol = (text.array[i] == '.' && (i >= end-1 || !RSyntaxUtilities.isDigit(text.array[i+1])));
				// number
				if (!gotosymbol && ((c=text.array[i]) == '.' || RSyntaxUtilities.isDigit(c))) {
					currentTokenStart = i;
					i++;
					// Eat the entire number so we don't lex part of it as an identifier
					while (i<end && (RSyntaxUtilities.isDigit(c=text.array[i]) ||
							c=='.' || c=='e' || c=='E' || c=='x' || c=='X' || c=='L'))
						i++;
					// The whole run, for example "1e5L", gets one type. A '-' or '+' in an
					// exponent stops the run.
					addToken(text, currentTokenStart,i-1, Token.LITERAL_NUMBER_DECIMAL_INT, newStartOffset+currentTokenStart);
					continue;
				}
				// string or char
				else if ((c=text.array[i])=='"' || c=='\'' || c=='`') {
					char quote = c;
					currentTokenStart = i;
					i++;
					while (i<end && (c=text.array[i])!=quote) {
						// A backslash skips the next character, so an escaped quote does not close
						// the string. A backslash at line end stops the scan.
						if (c=='\\') {
							if (i>=end-1)
								break;
							c = text.array[++i];
						}
						i++;
					}
					// The closing quote is included when found. An unclosed string runs to the end
					// of the line.
					if (i<end)
						i++;
					// Backtick-quoted names such as `my var` become identifiers, and other quotes
					// use type code 14.
					addToken(text, currentTokenStart,i-1, quote=='`' ? Token.IDENTIFIER : 14, newStartOffset+currentTokenStart);
					continue;
				}
				// % % operator
				else if ((c=text.array[i])=='%') {
					currentTokenStart = i;
					i++;
					while (i<end && (c=text.array[i])!='%') {
						i++;
					}
					// For "%in%" the whole span becomes one OPERATOR. A '%' with no partner makes
					// the rest of the line type 31.
					if (i == end) {
						// not end % 
						addToken(text, currentTokenStart, i-1, 31, newStartOffset+currentTokenStart);
					} else {
						// match op
						i++;
						addToken(text, currentTokenStart, i-1, Token.OPERATOR, newStartOffset+currentTokenStart);
					}
					continue;
				}
				// Should have variable / function
				if ((c = text.array[i]) == '.' || Character.isUnicodeIdentifierStart(c) || c == '_') {
					currentTokenStart = i;
					i++;
					while (i<end && (
							Character.isUnicodeIdentifierPart(c=text.array[i]) ||
							c=='.' || c=='_')) {
						i++;
					}
					addToken(text, currentTokenStart, i-1, Token.IDENTIFIER, newStartOffset+currentTokenStart);
					continue;
				}
				// control/bracket		
				currentTokenStart = i;
				i++;
				int type = Token.OPERATOR; //else
				// next is only a placeholder when the character is last on the line, and noNext
				// guards every lookahead.
				char next = ' ';
				boolean noNext = i >= end;
				if (!noNext) {
					next = text.array[i];
				}
				switch (c) {
				case '[':
					// "[[" is kept as a single separator token.
					if (!noNext && next == '[') {
						i++;
					}
					type = Token.SEPARATOR;
					break;
				case ']':
				case '(':
				case ')':
				case '{':
				case '}':
					type = Token.SEPARATOR;
					break;
				case ';':
				case ',':
					break;
						
				case '>':
					if (!noNext && next == '=') {
						i++;
					}
					break;
				case '<':
					if (!noNext && (next == '=' || next == '-' || next == '<')) {
						i++;
						// "<<" is always emitted as a two-character token: OPERATOR when a '-'
						// follows, else type 31. In "<<-" the '-' then becomes its own token on
						// the next pass.
						if (next == '<') {
							addToken(text, currentTokenStart,
									i-1,
									i < end && text.array[i] == '-' ? Token.OPERATOR : 31,
									newStartOffset+currentTokenStart);
							continue;
						}
					}
					break;
				case '-':
					// Covers "->" and "->>".
					if (!noNext && next == '>') {
						i++;
						if (i < end && text.array[i] == '>') {
							i++;
						}
					}
					break;
				case '=':
					if (!noNext && next == '=') {
						i++;
					}
					break;
				case ':':
					// Up to four consecutive colons, or ":=", form one token.
					if (!noNext && next == ':') {
						i++;
						if (i < end && text.array[i] == ':') {
							i++;
							if (i < end && text.array[i] == ':') {
								i++;
							}
						}
					} else if (!noNext && next == '=') {
						i++;
					}
					break;
				case '!':
					if (!noNext && next == '=') {
						i++;
					}
					break;
				case '&':
					if (!noNext && next == '&') {
						i++;
					}
					break;
				case '|':
					if (!noNext && next == '|') {
						i++;
					}
					break;
				case '*':
					if (!noNext && next == '*') {
						i++;
					}
					break;
				}
				// Any other character, such as '+' or '~', becomes a one-character OPERATOR.
				addToken(text, currentTokenStart,i-1, type, newStartOffset+currentTokenStart);
			}
		}
		// last
		addNullToken();
		
		// Mark identifiers followed by '(' as function calls.
		for (Token t = firstToken; t!=null; t = t.getNextToken()) {
			// One whitespace token may sit between the name and '(', so "f (x)" still marks f as a
			// FUNCTION.
			if (t.type == Token.IDENTIFIER) {
				Token target = t;
				t = t.getNextToken();
				if (t == null) break;
				if (t.type == Token.WHITESPACE) {
					t = t.getNextToken();
				}
				if (t == null) break;
				if (t.type == Token.SEPARATOR && t.textCount == 1 && t.text[t.textOffset] == '(') {
					target.type = Token.FUNCTION;
				}
			}
		}
		
		// Return the first token in our linked list.
		return firstToken;
	}
}
