/*
 * Splits one line of R-like source into RSyntaxTextArea tokens. getTokenList scans the segment
 * left to right and emits whitespace, comment, number, quoted, %...% operator, identifier,
 * operator and separator tokens through addToken. addToken promotes identifiers found in the word
 * map to reserved words or literals. After the line ends, a null token closes the list, and a
 * second pass marks identifiers followed by '(' as functions. Curly braces and a lone '{' or '('
 * token drive auto-indent.
 */
package com.cysalix.rflow.tool;

import javax.swing.text.Segment;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMaker;
import org.fife.ui.rsyntaxtextarea.RSyntaxUtilities;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenMap;

public class RTokenMaker extends AbstractTokenMaker {
    @Override
	public void addToken(Segment segment, int start, int end, int tokenType, int startOffset) {
	  // Only identifiers are looked up: the map turns 'function' into RESERVED_WORD and 'TRUE'
	  // into LITERAL_BOOLEAN, while a -1 miss keeps IDENTIFIER.
	  switch (tokenType) {
	  case Token.IDENTIFIER:
		int value = wordsToHighlight.get(segment, start, end);
		if (value != -1) {
		  tokenType = value;
		}
		break;
	  }
	  super.addToken(segment, start, end, tokenType, startOffset);
	}
  
	public boolean getCurlyBracesDenoteCodeBlocks() {
	  return true;
	}
  
	public boolean getShouldIndentNextLineAfter(Token t) {
	  // Only one-character tokens are checked, and only '{' and '(' return true.
	  if (t != null && t.textCount == 1) {
		char ch = t.text[t.textOffset];
		if (ch == '{' || ch == '(') {
		  return true;
		}
	  }
	  return false;
	}
  
	/**
	 * A new map is built on each call; the superclass keeps the result as the wordsToHighlight
	 * that addToken consults.
	 */
	public TokenMap getWordsToHighlight() {
	  TokenMap tokenMap = new TokenMap();
	  tokenMap.put("if", Token.RESERVED_WORD);
	  tokenMap.put("else", Token.RESERVED_WORD);
	  tokenMap.put("while", Token.RESERVED_WORD);
	  tokenMap.put("repeat", Token.RESERVED_WORD);
	  tokenMap.put("for", Token.RESERVED_WORD);
	  tokenMap.put("break", Token.RESERVED_WORD);
	  tokenMap.put("next", Token.RESERVED_WORD);
	  tokenMap.put("function", Token.RESERVED_WORD);
	  tokenMap.put("TRUE", Token.LITERAL_BOOLEAN);
	  tokenMap.put("FALSE", Token.LITERAL_BOOLEAN);
	  tokenMap.put("T", Token.LITERAL_BOOLEAN);
	  tokenMap.put("F", Token.LITERAL_BOOLEAN);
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
  
	public String[] getLineCommentStartAndEnd() {
	  // '#' starts a comment and there is no end marker, because comments run to the end of the
	  // line.
	  return new String[]{"#", null};
	}
  
	public Token getTokenList(Segment text, int initialTokenType, int startOffset) {
	  resetTokenList();
	  char[] array = text.array;
	  int offset = text.offset;
	  int count = text.count;
	  // Converts an array index into a document offset: with text.offset 40 and startOffset 1000,
	  // index 42 maps to 1002.
	  int newStartOffset = startOffset - offset;
	  int currentTokenStart = offset;
	  int currentTokenType = initialTokenType;
	  int end = offset + count;
	  for (int i = offset; i < end; i++) {
		currentTokenStart = i;
		char c = array[i];
		currentTokenStart = i;
		// A run of whitespace becomes one WHITESPACE token; if the line ends in whitespace, the
		// scan stops here.
		while (i < end && RSyntaxUtilities.isWhitespace(array[i])) {
		  i++;
		}
		if (i > currentTokenStart) {
		  addToken(text, currentTokenStart, i - 1, Token.WHITESPACE,
				  newStartOffset + currentTokenStart);
		  if (i == end) {
		    break;
		  }
		}

		// '#' outside a quote takes the rest of the line as COMMENT_EOL.
		if (array[i] == '#') {
		  addToken(text, i, end - 1, Token.COMMENT_EOL, newStartOffset + i);
		  i = end;
		  break;
		}

		// a '.' not followed by a digit starts an identifier, not a number
		boolean gotosymbol = (array[i]=='.' && !((i < end - 1) && RSyntaxUtilities.isDigit(array[i + 1])));
		// When the '.' check fails, numbers, quotes and %...% are tried in that order before the
		// identifier and operator branches.
		if (!gotosymbol) {
		  c = array[i];
		  if (c == '.' || RSyntaxUtilities.isDigit(c)) {
			currentTokenStart = i;
			// The number run accepts digits, '.', e/E, x/X and L. For example, '3.5L' is one
			// token, but '1e-5' stops at '-'.
			for (i++; i < end && (RSyntaxUtilities.isDigit(c=array[i]) || c == '.' || c == 'e' || c == 'E' || c == 'x' || c == 'X' || c == 'L'); i++) ;
			addToken(text, currentTokenStart, i - 1, Token.LITERAL_NUMBER_DECIMAL_INT, newStartOffset + currentTokenStart);
			// Each branch leaves i one past its token; the decrement offsets the for loop's i++.
			i--;
			continue;
		  }
		  c = array[i];
		  if (c == '"' || c == '\'' || c == '`') {
			char quote = c;
			currentTokenStart = i;
			// Scans to the matching quote character; a backslash skips the next character, so an
			// escaped quote does not end the string.
			for (i++; i < end && (c=array[i]) != quote; i++) {
			  if (c == '\\') {
				// escape character - don't count the next character as
				// a string delimiter.
				if (i >= end - 1) { // Escape on end of line
				  break;
				}
				i++;
			  }
			}
			// Without a closing quote the token runs to the end of the line; otherwise i steps
			// past the quote so the quote is included.
			if (i < end) { // No line break
			  i++;
			}
			// Backtick-quoted text is typed IDENTIFIER, so the second pass can mark it FUNCTION.
			addToken(text, currentTokenStart, i - 1, quote == '`' ? Token.IDENTIFIER : 11, newStartOffset + currentTokenStart);
			i--;
			continue;
		  }
		  if (c == '%') {
			// special operators
			currentTokenStart = i;
			// '%in%' becomes one OPERATOR token; a '%' with no partner on the line runs to the end
			// of the line and gets the other type code.
			for (i++; i < end && (c=array[i]) != '%'; i++) ;
			if (i < end) {
			  i++;
			  addToken(text, currentTokenStart, i - 1, Token.OPERATOR, newStartOffset + currentTokenStart);
			} else {
			  addToken(text, currentTokenStart, i - 1, 20, newStartOffset + currentTokenStart);
			}
			i--;
			continue;
		  }
		}
		
		c = array[i];
		// An identifier starts with '.', '_' or a Unicode identifier start and continues with
		// identifier parts, '.' or '_', so 'my.var_2' is one token.
		if (c == '.' || Character.isUnicodeIdentifierStart(c) || c == '_') {
		  currentTokenStart = i;
		  for (i++; i < end && (Character.isUnicodeIdentifierPart(c=array[i]) || c == '.' || c == '_'); i++) ;
		  addToken(text, currentTokenStart, i - 1, Token.IDENTIFIER, newStartOffset + currentTokenStart);
		  i--;
		  continue;
		}
		currentTokenStart = i;
		c = array[i];
		i++;
		// At the end of the line, next is a space, which no two-character case accepts.
		boolean noNext = (i >= end);
		char next = noNext ? ' ' : array[i];
		int type = Token.OPERATOR;
		switch (c) {
		case '=':
		  if (!noNext && next == '=') {
		    i++;
		  }
		  break;
		case '!':
		  if (!noNext && next == '=') {
		    i++;
		  }
		  break;
		case '>':
		  if (!noNext && (next == '=')) {
		    i++;
		  }
		  break;
		case '<':
		  // '<=', '<-' and '<<' each take two characters. For '<<-', the '<<' is emitted as
		  // OPERATOR and the '-' is left to become its own token; '<<' without a following '-'
		  // gets the other type code.
		  if (!noNext && (next == '=' || next == '-' || next == '<')) {
		    i++;
		    if (next == '<') {
		      // Super assignment operator
			  addToken(text, currentTokenStart, i - 1, (i < end && array[i] == '-') ? Token.OPERATOR : 20, newStartOffset + currentTokenStart);
			  i--;
			  continue;
			}
		  }
		  break;
		case '-':
		  // '->' and '->>' are each a single OPERATOR token.
		  if (!noNext && next == '>') {
		    i++;
			if (i < end && array[i] == '>') {
			  // Super assignment operator
			  i++;
			}
		  }
		  break;
		case '*':
		  if(!noNext && next == '*') {
			i++;
		  }
		  break;
		case ':':
		  if(!noNext && next == '=') {
			i++;
			if(i < end && array[i] == ':') {
			  i++;
			  if(i < end && array[i] == ':') {
				i++;
			  }
			}
		  }
			else if(!noNext && next == '=') {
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
		// Brackets are SEPARATOR tokens; '[[' is one token, but ']]' is two.
		case '(':
		case '{':
		case '}':
		case ')':
		  type = Token.SEPARATOR;
		  break;
		case '[':
		  if(!noNext && next == '[') {
			i++;
		  }
		  type = Token.SEPARATOR;
		  break;
		case ']':
		  type = Token.SEPARATOR;
		  break;
		}
		// Characters that no case matches, such as '+' or '$', become one-character OPERATOR
		// tokens.
		addToken(text, currentTokenStart, i - 1, type, newStartOffset + currentTokenStart);
		i--;
	  }
	  // The null token ends the line's list; the pass below walks the finished list.
	  addNullToken();

	  // Mark identifiers followed by '(' (optionally after whitespace) as functions
	  for (Token t = firstToken; t != null; t=t.getNextToken()) {
		if (t.type == Token.IDENTIFIER) {
		  Token other = t;
		  // One WHITESPACE token is allowed between the name and '(', so both 'f(' and 'f (' mark
		  // f as FUNCTION.
		  t = t.getNextToken();
		  if(t == null){
			break;
		  }
		  if(t.type == Token.WHITESPACE){
			t = t.getNextToken();
		  }
		  if(t == null){
			break;
		  }
		  if (t.type == Token.SEPARATOR && t.textCount == 1 && t.text[t.textOffset] == '(') {
			other.type = Token.FUNCTION;
		  }
		}
	  }
	  return firstToken;
	}
  }
