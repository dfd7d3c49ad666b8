/*
 * Supports R script editing in an RSyntaxTextArea. It tokenizes text with a shared RTokenMaker,
 * finds the function call that encloses the caret along with its arguments, re-indents selected
 * lines with tabs, matches brackets, and does small document and string conversions.
 * getCurrentFunction scans the tokens up to the caret and, for the innermost call still open
 * there, builds a CurrentFunctionInfo whose arguments come from getArgList; both skip nested
 * brackets by pushing expected closers through checkBlockStart. correctIndentation walks the
 * selected lines top to bottom with one BlockStack that carries open brackets from each line to
 * the next, so line order matters. getMatchingBracketPosition scans characters line by line but
 * counts only those the tokenizer marks as separators.
 */
package com.cysalix.rflow.ui.app.r.script;

import com.cysalix.rflow.core.app.r.base.ArgEntry;
import com.cysalix.rflow.core.app.r.base.ArgList;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.SentenceInfo;
import com.cysalix.rflow.core.app.r.script.RTokenMaker;
import com.cysalix.rflow.ui.common.component.CodingSearchBar;

import java.awt.BorderLayout;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Segment;

import org.fife.ui.rsyntaxtextarea.ErrorStrip;
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.RSyntaxUtilities;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.parser.ParserNotice;

public class RScriptUtility {
	private static final Logger LOGGER = Logger.getLogger(RScriptUtility.class.getName());
	
	/**
	 * A single token maker instance shared by every call of getTokenList.
	 */
	public static final RTokenMaker RTOKENMAKER = new RTokenMaker();
	
	/**
	 * Tokenizes the whole string as one line with initial token type 0 and start offset 0, so
	 * token offsets are indexes into s.
	 */
	public static Token getTokenList(String s) {
		Segment seg = new Segment(s.toCharArray(), 0, s.length());
		return RTOKENMAKER.getTokenList(seg, 0, 0);
	}
	
	
	
	/**
	 * Result of getCurrentFunction: the namespace prefix including its "::" or ":::" operator, the
	 * function token, whether the caret is after an '=' in the current argument, and the parsed
	 * arguments.
	 */
	public static class CurrentFunctionInfo {
		private String namespace;
		private Token function;
		private boolean paramterValuePosition;
		private ArgList args;
		public CurrentFunctionInfo(String namespace, Token function, boolean paramterValuePosition, ArgList args) {
			this.namespace = namespace;
			this.function = function;
			this.paramterValuePosition = paramterValuePosition;
			this.args = args;
		}
		public String getNamespace() {
			return namespace;
		}
		
		public boolean isNamespace() {
			return namespace != null && !namespace.isEmpty();
		}
		public Token getFunction() {
			return function;
		}
		/**
		 * The namespace already ends with its operator, so "stats::" and "lm" join directly into
		 * "stats::lm".
		 */
		public String getFunctionFullName() {
			return isNamespace() ? namespace + function.getLexeme() : function.getLexeme();
		}
		
		public boolean isParamterValuePosition() {
			return paramterValuePosition;
		}
		
		public ArgList getArgs() {
			return args;
		}
	}
	
	
	/**
	 * Walks backward from the caret to the nearest FUNCTION token directly followed by '(' whose
	 * call is not closed before the caret. For "f(a, g(b), c" with the caret at the end, g's call
	 * is closed, so the search continues and returns f. If the nearest function token is not
	 * followed by '(', null is returned at once and outer calls are not tried.
	 */
	public static CurrentFunctionInfo getCurrentFunction(Token tokenList, int caretPos) {
		
		List<Token> tokens = new ArrayList<Token>();
		Token token = tokenList;
		// Only tokens that end at or before the caret are kept, so a token the caret sits inside
		// is excluded.
		while (!isEndToken(token) && token.getOffset() + token.length() <= caretPos) {
			tokens.add(token);
			token = token.getNextToken();
		}
		
		for (int i=tokens.size()-1; i>=0; i--) {
			Token current = tokens.get(i);
			if (current.getType() == Token.FUNCTION) {
				int index = -1;
				// Only whitespace may sit between the function token and '('; anything else leaves
				// index at -1.
				for (int j=i+1; j<tokens.size(); j++) {
					Token t = tokens.get(j);
					if (t.isWhitespace()) continue;
					if (t.isSingleChar('(')) {
						index = j+1;
					}
					break;
				}
				
				if (index < 0) {
					return null;
				}
				
				boolean closed = false;
				Deque<Character> blockStack = new ArrayDeque<Character>();
				boolean parsingParamName = false;
				boolean paramterValuePosition = false;
				// parsingParamName becomes true at an argument's first token,
				// paramterValuePosition becomes true after '=', and a top-level comma resets both;
				// tokens inside brackets opened within an argument are skipped until their pushed
				// closer appears.
				for (int j=index; j<tokens.size(); j++) {
					Token t = tokens.get(j);
					if (!blockStack.isEmpty()) {
						if (t.isSingleChar(blockStack.peek())) {
							blockStack.pop();
						} else {
							checkBlockStart(t, blockStack);
						}
					} else if (!t.isWhitespace()) {
						// block stack is empty and it is not white space
						if (!parsingParamName) {
							// A separator other than '(' or '{' where an argument should start
							// ends the scan; only ')' there marks the call closed, as in "f()".
							if (t.getType() == Token.SEPARATOR
									&& !t.isSingleChar('(')
									&& !t.isSingleChar('{')) {
								if (t.isSingleChar(')')) {
									closed = true;
								}
								break;
							} else {
								parsingParamName = true;
								checkBlockStart(t, blockStack);
							}
						} else if (t.isSingleChar(',')) {
							parsingParamName = false;
							paramterValuePosition = false;
						} else if (paramterValuePosition) {
							if (t.isSingleChar(')')) {
								closed = true;
								break;
							} else {
								checkBlockStart(t, blockStack);
							}
						} else if (t.isSingleChar('=')) {
							paramterValuePosition = true;
						} else {
							if (t.isSingleChar(')')) {
								closed = true;
								break;
							} else {
								checkBlockStart(t, blockStack);
							}
						}
					}
				}
				
				// A call closed before the caret cannot enclose it, so the loop moves on to
				// earlier function tokens, which are outer calls.
				if (closed) continue;
				
				String namespace = null;
				// Both indexes i-1 and i-2 must exist; the namespace is taken only when the
				// operator is preceded by an identifier.
				if (i > 1) {
					Token prev = tokens.get(i-1);
					if (prev.is(Token.OPERATOR, "::") || prev.is(Token.OPERATOR, ":::")) {
						if (tokens.get(i-2).getType() == Token.IDENTIFIER) {
							namespace = tokens.get(i-2).getLexeme() + prev.getLexeme();
						}
					}
				}
				// Arguments are read from the function token's full chain, not cut at the caret,
				// so they include text after the caret.
				return new CurrentFunctionInfo(
						namespace,
						current,
						paramterValuePosition,
						getArgList(current));
			}
		}
		
		return null;
	}
	
	/**
	 * Reads the arguments of the call whose function token is given; if the next non-whitespace
	 * token is not '(', the list stays empty. Each argument becomes an ArgEntry of name and value,
	 * with an empty name when no '=' appears. For "f(x, n = 2)" this yields ("", "x") and ("n",
	 * "2"), because top-level whitespace is dropped.
	 */
	public static ArgList getArgList(Token funcToken) {
		ArgList args = new ArgList();
		
		Token token = funcToken.getNextToken();
		while (!isEndToken(token)) {
			if (token.isWhitespace()) {
				token = token.getNextToken();
			} else if (token.isSingleChar('(')) {
				token = token.getNextToken();
				break;
			} else {
				return args;
			}
		}
		
		StringBuilder argName = null;
		StringBuilder argValue = null;
		Deque<Character> blockStack = new ArrayDeque<Character>();
		
		// argName is null until an argument's first token is seen; argValue stays null until its
		// '=' is seen.
		while (!isEndToken(token)) {
			// Inside nested brackets every token, whitespace included, is appended verbatim to the
			// current part, so "c(1, 2)" keeps its inner comma and space.
			if (!blockStack.isEmpty()) {
				if (argValue == null) {
					argName.append(token.getLexeme());
				} else {
					argValue.append(token.getLexeme());
				}
				if (token.isSingleChar(blockStack.peek())) {
					blockStack.pop();
				} else {
					checkBlockStart(token, blockStack);
				}
				
			} else if (!token.isWhitespace()) {
				// block stack is empty and it is not white space
				if (argName == null) {
					// Same start rule as getCurrentFunction; a ')' here sets an empty name, so the
					// step after the loop records an entry whose name and value are both empty.
					if (token.getType() == Token.SEPARATOR
							&& !token.isSingleChar('(')
							&& !token.isSingleChar('{')) {
						if (token.isSingleChar(')')) {
							argName = new StringBuilder();
						}
						break;
					} else {
						argName = new StringBuilder();
						argName.append(token.getLexeme());
						checkBlockStart(token, blockStack);
					}
				} else if (token.isSingleChar(',')) {
					// A top-level comma completes the argument; without '=', the whole text
					// becomes the value and the name is empty.
					args.add(new ArgEntry(
							argValue == null ? "" : argName.toString(),
							argValue == null ? argName.toString() : argValue.toString()));
					argName = null;
					argValue = null;
				} else if (argValue != null) {
					if (token.isSingleChar(')')) {
						break;
					} else {
						argValue.append(token.getLexeme());
						checkBlockStart(token, blockStack);
					}
				} else if (token.isSingleChar('=')) {
					argValue = new StringBuilder();
				} else {
					if (token.isSingleChar(')')) {
						break;
					} else {
						argName.append(token.getLexeme());
						checkBlockStart(token, blockStack);
					}
				}
			}
			
			token = token.getNextToken();
		}
		
		// add an argument to list
		if (argName != null) {
			args.add(new ArgEntry(
					argValue == null ? "" : argName.toString(),
					argValue == null ? argName.toString() : argValue.toString()));
		}
		
		return args;
	}
	/**
	 * Scanning stops at the end of the chain, at the end-of-line NULL token, or at any of the
	 * listed error token types.
	 */
	private static boolean isEndToken(Token token) {
		if (token == null) return true;
		switch (token.getType()) {
		case Token.NULL:
		case Token.ERROR_IDENTIFIER:
		case Token.ERROR_NUMBER_FORMAT:
		case Token.ERROR_STRING_DOUBLE:
		case Token.ERROR_CHAR:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Pushes the closer that the opener expects, so the stack top is always the character the scan
	 * waits for; other tokens leave the stack unchanged.
	 */
	private static void checkBlockStart(Token token, Deque<Character> blockStack) {
		if (token.isSingleChar('(')) {
			blockStack.push(')');
		} else if (token.isSingleChar('[')) {
			blockStack.push(']');
		} else if (token.isSingleChar('{')) {
			blockStack.push('}');
		}
	}
	
	
	/**
	 * Re-indents every line from the one holding the selection start to the one holding the
	 * selection end, using one tab per bracket level. The level is seeded from the existing
	 * whitespace and brackets of the line above the selection; the first document line always gets
	 * no indent. All edits happen inside one atomic edit so a single undo reverts them.
	 */
	public static void correctIndentation(RSyntaxTextArea textArea) throws BadLocationException {
		int tabSize = textArea.getTabSize();
		RSyntaxDocument doc = (RSyntaxDocument) textArea.getDocument();
		Element root = doc.getDefaultRootElement();
		int start = root.getElementIndex(textArea.getSelectionStart());
		int end = root.getElementIndex(textArea.getSelectionEnd());
		
		BlockStack blockStack = new BlockStack();
		
		textArea.beginAtomicEdit();
		
		try {
			// correct indentation
			for (int i=start; i<=end; i++) {
				if (i == start) {
					// The first document line has no line above it, so its leading whitespace is
					// removed, no indent is added, and only its brackets are recorded.
					if (i == 0) {
						Token head = doc.getTokenListForLine(i);
						removeLeadingSpaces(doc, head);
						blockStack.updateToEndOfLine(head);
						continue;
					} else {
						// The line above is not changed; its current indent seeds the count, and
						// its brackets are added. Brackets opened on earlier lines are not seen.
						Token head = doc.getTokenListForLine(i-1);
						blockStack.initIndentCount(head, tabSize);
						blockStack.updateToEndOfLine(head);
					}
				}
				
				Token head = doc.getTokenListForLine(i);
				// An empty line, whose first token is the NULL marker, just gets the indent
				// inserted at its start.
				if (head.getType() == Token.NULL) {
					doc.insertString(root.getElement(i).getStartOffset(), getIndent(blockStack.getIndentCount()), null);
				} else {
					// The offset is read before the whitespace is removed, so the new indent goes
					// where the old one began.
					int offset = head.getOffset();
					// Closers at the start of the line, such as "}", lower this line's own indent
					// before the indent is inserted.
					blockStack.updateToBeginingOfLine(head);
					removeLeadingSpaces(doc, head);
					doc.insertString(offset, getIndent(blockStack.getIndentCount()), null);
				}
				// The token list is fetched again because the edits above shifted the offsets of
				// the old tokens.
				blockStack.updateToEndOfLine(doc.getTokenListForLine(i));
			}
			
				
		} finally {
			textArea.endAtomicEdit();
		}
	}
	
	/**
	 * If only whitespace tokens precede the NULL end marker, all of them are removed; otherwise
	 * whitespace up to the first other token is removed.
	 */
	private static void removeLeadingSpaces(Document doc, Token token) throws BadLocationException {
		if (token.getType() == Token.NULL) return;
		Token prev = null;
		Token current = token;
		while (current != null && current.isWhitespace()) {
			prev = current;
			current = current.getNextToken();
		}
		if (current == null) return;
		if (current.getType() == Token.NULL) {
			doc.remove(token.getOffset(), prev.getOffset() + prev.length() - token.getOffset());
		} else {
			doc.remove(token.getOffset(), current.getOffset() - token.getOffset());
		}
	}
	
	/**
	 * A tab counts tabSize columns and any other whitespace character counts one, and the result
	 * is truncated to whole levels; with tabSize 4, "\t  " gives 6 columns, which is 1 level.
	 */
	private static int countIndent(Token token, int tabSize) {
		if (token.getType() == Token.NULL) return 0;
		int count = 0;
		Token current = token;
		while (current != null && current.isWhitespace()) {
			for (int i=0; i<current.length(); i++) {
				if (current.getTextArray()[current.getTextOffset() + i] == '\t') {
					count += tabSize;
				} else {
					count++;
				}
			}
			current = current.getNextToken();
		}
		return count / tabSize;
	}
	
	private static String getIndent(int indentCount) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<indentCount; i++) {
			sb.append('\t');
		}
		return sb.toString();
	}
	
	public static Segment tokenToSegment(Token token) {
		return new Segment(token.getTextArray(), token.getTextOffset(), token.length());
	}
	
	/**
	 * Creates a document with the syntax style key "RSYNTAX".
	 */
	public static RSyntaxDocument createDocument() {
		return new RSyntaxDocument("RSYNTAX");
	}
	
	/**
	 * If reading the source throws BadLocationException, the new document is returned without
	 * text.
	 */
	public static RSyntaxDocument copyDocument(Document srcDoc) {
		RSyntaxDocument doc = createDocument();
		try {
			doc.insertString(0, srcDoc.getText(0, srcDoc.getLength()), null);
		} catch (BadLocationException ignore) {
		}
		return doc;
	}
	
	/**
	 * Returns "" when the text cannot be read.
	 */
	public static String documentToString(Document doc) {
		try {
			return doc.getText(0, doc.getLength());
		} catch (BadLocationException e) {
			return "";
		}
	}
	
	/**
	 * Expands each tab to the next multiple of tabSpace columns, and a newline resets the column,
	 * so tabSpace must be positive because it is used as a modulus. With tabSpace 4, "ab\tc" moves
	 * from column 2 to 6, which rounds down to 4, giving "ab  c".
	 */
	public static String tabToSpace(String src, int tabSpace) {
		StringBuilder sb = new StringBuilder((int) (src.length() * 1.5));
		
		int col = 0;
		for (int i=0; i<src.length(); i++) {
			char c = src.charAt(i);
			if (c == '\t') {
				int beginCol = col;
				col += tabSpace;
				// adjust T.S.
				col -= col % tabSpace;
				int len = col - beginCol;
				for (int j=0; j<len; j++) {
					sb.append(' ');
				}
			} else if (c == '\n') {
				sb.append(c);
				col = 0;
			} else {
				sb.append(c);
				col++;
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Reused by every call of getMatchingBracketPosition as the target of Document.getText.
	 */
	private static Segment charSegment = new Segment();
	
	/**
	 * Places the scrolling editor in the center, the search bar below it, and the error strip on
	 * the right.
	 */
	public static JPanel createScriptPane(AbstractRCodingTextArea textArea) {
		SimpleCodingScrollPane scrollPane = new SimpleCodingScrollPane(textArea);
		
		CodingSearchBar searcher = new CodingSearchBar(textArea);
		
		ErrorStrip errorStrip = createErrorStrip(textArea);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(scrollPane, BorderLayout.CENTER);
		panel.add(searcher, BorderLayout.SOUTH);
		panel.add(errorStrip, BorderLayout.EAST);
		return panel;
	}
	
	/**
	 * Notices at INFO level and above are marked, and the strip does not scroll with the caret.
	 */
	public static ErrorStrip createErrorStrip(RSyntaxTextArea textArea) {
		ErrorStrip es = new ErrorStrip(textArea);
		es.setFollowCaret(false);
		es.setLevelThreshold(ParserNotice.Level.INFO);
		return es;
	}
	
	/**
	 * Copies the tokens before the first '~' operator and appends "~ 1", so "y ~ x + z" becomes "y
	 * ~ 1". Without a '~', the whole code is kept and "~ 1" is appended.
	 */
	public static String toNullModel(String code) {
		StringBuilder sb = new StringBuilder();
		Token t = getTokenList(code);
		boolean added = false;
		while (t != null) {
			if (!added) {
				if (t.getType() == Token.OPERATOR && t.isSingleChar('~')) {
					added = true;
				} else {
					sb.append(t.getLexeme());
				}
			}
			t = t.getNextToken();
		}
		sb.append("~ 1");
		return sb.toString();
	}
	
	/**
	 * Returns null unless the R client parses the text into exactly one sentence.
	 */
	public static SentenceInfo retrieveSentenceInfo(String sentence) {
		SentenceInfo[] parsed = R.client().parseToNodes(sentence, false);
		if (parsed == null || parsed.length != 1) return null;
		return parsed[0];
	}
	
	/**
	 * For an assignment, returns the right-hand side: in "x <- mean(y)", removing the symbol
	 * leaves "<- mean(y)", whose first character is not '=', so two characters are dropped to give
	 * "mean(y)". The code must start with the symbol itself, since its length is cut from the
	 * front.
	 */
	public static String getSentence(String code) {
		SentenceInfo si = retrieveSentenceInfo(code);
		if (si == null) {
			return code;
		}
		if (si.isAssign()) {
			String sentence = code.substring(si.getSymbol().length(), code.length()).trim();
			return sentence.substring(sentence.charAt(0) == '=' ? 1 : 2, sentence.length()).trim();
		} else {
			return code;
		}
	}
	
	/**
	 * The given position holds firstBracket and secondBracket is its partner. An opener is
	 * searched forward and a closer backward, line by line, with depth counting nested pairs. A
	 * bracket counts only where its token is a SEPARATOR, so brackets inside strings or comments
	 * are skipped. Returns -1 for a negative position, a non-bracket character, no match, or a
	 * forward match on a line hidden by folding.
	 */
	public static int getMatchingBracketPosition(RSyntaxTextArea textArea, int firstBracketPosition, char firstBracket, char secondBracket) {
		try {
			if (firstBracketPosition > -1) {
				
				boolean forward = false;
				int line;
				int lastLine;
				Element root;
				int lastOffset;
				
				switch (firstBracket) {
					case ')':
					case ']':
					case '}': {
							root = textArea.getDocument().getDefaultRootElement();
							line = root.getElementIndex(firstBracketPosition);
							Element elem = root.getElement(line);
							// For a backward scan, the first region runs from the line start up to
							// the bracket.
							lastOffset = elem.getStartOffset();
						}
						break;
					case '(':
					case '[':
					case '{': {
							forward = true;
							
							root = textArea.getDocument().getDefaultRootElement();
							line = root.getElementIndex(firstBracketPosition);
							Element elem = root.getElement(line);
							// For a forward scan, the first region runs from just after the
							// bracket to the line end.
							lastOffset = elem.getEndOffset();
						}
						break;
					default:
						return -1;
				}
				RSyntaxDocument doc = (RSyntaxDocument) textArea.getDocument();
				
				if (forward) {
					lastLine = root.getElementCount();
					int offs = firstBracketPosition + 1;
					int depth = 0;
					Token token = null;
					boolean firstRun = true;
					while (true) {
						doc.getText(offs, lastOffset - offs, charSegment);
						int segEnd = charSegment.offset + charSegment.count;
						for (int i=charSegment.offset; i<segEnd; i++) {
							char ch = charSegment.array[i];
							if (ch == firstBracket) { // Nested block.
								// Each line's tokens are fetched only once a bracket character is
								// met on it; getTokenAtOffset then moves on from the last token
								// found.
								if (firstRun) {
									token = doc.getTokenListForLine(line);
									firstRun = false;
								}
								token = RSyntaxUtilities.getTokenAtOffset(token,
										offs + (i - charSegment.offset));
								if (token.getType()==Token.SEPARATOR) {
									depth++;
								}
							} else if (ch == secondBracket) {
								if (firstRun) {
									token = doc.getTokenListForLine(line);
									firstRun = false;
								}
								int secondBracketPosition = offs + (i - charSegment.offset);
								token = RSyntaxUtilities.getTokenAtOffset(token,
										secondBracketPosition);
								if (token.getType()==Token.SEPARATOR) {
									// Depth 0 means no nested pair is still open, so this bracket
									// is the match.
									if (depth==0) {
										if (textArea.isCodeFoldingEnabled()
												&& textArea.getFoldManager().isLineHidden(line)) {
											return -1;
										}
										return secondBracketPosition;
									} else {
										depth--;
									}
								}
							}
						}
						line++;
						if (line==lastLine) {
							break;
						}
						firstRun = true;
						Element elem = root.getElement(line);
						offs = elem.getStartOffset();
						lastOffset = elem.getEndOffset();
					}
				} else {
					lastLine = -1;
					int lastBracketPosition = firstBracketPosition;
					int depth = 0;
					Token token = null;
					boolean firstRun = true;
					while (true) {
						doc.getText(lastOffset, lastBracketPosition - lastOffset, charSegment);
						for (int j=charSegment.offset+charSegment.count-1; j>=charSegment.offset; j--) {
							char ch = charSegment.array[j];
							if (ch==firstBracket) { // Nested block.
								if (firstRun) {
									token = doc.getTokenListForLine(line);
									firstRun = false;
								}
								int offs = lastOffset + (j - charSegment.offset);
								if (RSyntaxUtilities.getTokenAtOffset(token, offs).getType()==Token.SEPARATOR) {
									depth++;
								}
							} else if (ch==secondBracket) {
								if (firstRun) {
									token = doc.getTokenListForLine(line);
									firstRun = false;
								}
								int offs = lastOffset + (j - charSegment.offset);
								if (RSyntaxUtilities.getTokenAtOffset(token, offs).getType()==Token.SEPARATOR) {
									if (depth==0) {
										return offs;
									} else {
										depth--;
									}
								}
							}
						}
						line--;
						if (line==lastLine) {
							break;
						}
						firstRun = true;
						Element elem = root.getElement(line);
						lastOffset = elem.getStartOffset();
						// Earlier lines are scanned whole, from their start to their end offset,
						// right to left.
						lastBracketPosition = elem.getEndOffset();
					}
					
				}
				
				
			}
			
		} catch (BadLocationException ble) {
			LOGGER.log(Level.WARNING, "Failed to get matching bracket position.", ble);
		}
		
		return -1;
	}
	
	
	/**
	 * Tracks open brackets across lines. blockStack holds the expected closers, indented holds the
	 * stack indexes of openers that raised the indent, and indentCount is the current level in
	 * tabs.
	 */
	private static class BlockStack {
		private int indentCount;
		private Deque<Character> blockStack = new ArrayDeque<Character>();
		private Deque<Integer> indented = new ArrayDeque<Integer>();
		
		public int getIndentCount() {
			return indentCount;
		}
		
		public boolean isEmpty() {
			return blockStack.isEmpty();
		}
		
		public void initIndentCount(Token head, int tabSize) {
			indentCount = countIndent(head, tabSize);
		}
		
		public void updateToBeginingOfLine(Token head) {
			indentCount -= checkLeadingClosingBlock(head);
			if (indentCount < 0) {
				indentCount = 0;
			}
		}
		
		/**
		 * Leading closers were already handled by updateToBeginingOfLine, so collectBlocks skips
		 * them instead of counting them a second time.
		 */
		public void updateToEndOfLine(Token head) {
			indentCount += collectBlocks(head, true);
			if (indentCount < 0) {
				indentCount = 0;
			}
		}
		
		/**
		 * Returns how the indent changes after this line: +1 at most for openers left open, or a
		 * negative count of closers. An opener pushes its closer and records its index in
		 * indented. A closer of an indenting opener pops both stacks. A closer of a non-indenting
		 * opener, code 0, is offset in notLeadingClosingBlock so it changes nothing. A stray
		 * closer, code 2, lowers the count.
		 */
		private int collectBlocks(Token head, boolean correctCurrentIndent) {
			if (head.getType() == Token.NULL) {
				return 0;
			}
			
			int initBlockStackSize = blockStack.size();
			
			boolean parsingLeadingSpace = true;
			int notLeadingClosingBlock = 0;
			Token current = head;
			while (current != null) {
				if (parsingLeadingSpace) {
					if (current.isWhitespace()) {
						current = current.getNextToken();
						continue;
					}
					parsingLeadingSpace = false;
				}
				if (correctCurrentIndent) {
					int result = checkIfBlockEnd(current);
					if (result >= 0) {
						current = current.getNextToken();
						continue;
					} else {
						correctCurrentIndent = false;
					}
				}
				
				if (pushIfBlockStart(current)) {
					indented.push(blockStack.size() - 1);
				} else {
					int result = popIfBlockEnd(current);
					if (result == 2) {
						notLeadingClosingBlock++;
					} else if (result == 0) {
						// a closer of a block that did not raise the indent does not lower it
						notLeadingClosingBlock--;
					}
				}
				
				current = current.getNextToken();
			}
			
			int netInc = blockStack.size() - initBlockStackSize - notLeadingClosingBlock;
			
			// When several openers stay open on one line, only the earliest keeps its indented
			// mark. For "f(g(", one level is added; on later lines, g's ')' changes nothing and
			// f's ')' removes the level.
			int diff = blockStack.size() - initBlockStackSize;
			if (diff > 1) {
				for (int i=0; i<diff - 1; i++) {
					indented.pop();
				}
			}
			
			if (netInc > 0) return 1;
			if (netInc < 0) return netInc;
			return 0;
		}
		
		
		/**
		 * Counts closers at the start of the line until some other token appears. Matched closers
		 * are popped, but only those of indenting openers count, along with stray closers found
		 * when the stack is empty.
		 */
		private int checkLeadingClosingBlock(Token head) {
			Token current = head;
			int countBlock = 0;
			boolean parsingLeadingSpace = true;
			while (current != null) {
				if (parsingLeadingSpace) {
					if (current.isWhitespace()) {
						current = current.getNextToken();
						continue;
					}
					parsingLeadingSpace = false;
				}
				
				int result = popIfBlockEnd(current);
				if (result >= 1) {
					countBlock++;
				} else if (result < 0) {
					break;
				}
				current = current.getNextToken();
			}
			return countBlock;
		}
		
		
		/**
		 * Only separator tokens of length two or less are considered; "[[" pushes two ']' closers,
		 * and the caller records just the top one's index.
		 */
		public boolean pushIfBlockStart(Token token) {
			if (token.length() > 2
					|| token.getType() != Token.SEPARATOR) {
				return false;
			}
			if (token.isSingleChar('(')) {
				blockStack.push(')');
			} else if (token.isSingleChar('[')) {
				blockStack.push(']');
			} else if (token.isSingleChar('{')) {
				blockStack.push('}');
			} else if (token.length() == 2 && token.charAt(0) == '[' && token.charAt(1) == '[') {
				blockStack.push(']');
				blockStack.push(']');
			} else {
				return false;
			}
			return true;
		}
		
		
		/**
		 * Pops blockStack for codes 0 and 1 and also pops indented for code 1; codes 2 and -1
		 * leave both stacks unchanged.
		 */
		public int popIfBlockEnd(Token token) {
			int result = checkIfBlockEnd(token);
			if (result == 0 || result == 1) {
				blockStack.pop();
				if (result == 1) {
					indented.pop();
				}
			}
			return result;
		}
		
		
		/**
		 * Returns -1 when the token is not a one-character separator or does not match the
		 * expected closer, 1 when it closes an opener that raised the indent, 0 when it closes one
		 * that did not, and 2 when it is a closer while nothing is open.
		 */
		private int checkIfBlockEnd(Token token) {
			if (token.length() != 1 || token.getType() != Token.SEPARATOR) {
				return -1;
			}
			
			char c = token.getTextArray()[token.getTextOffset()];
			if (!isEmpty() && c == blockStack.peek()) {
				// The opener raised the indent exactly when the top of indented equals the index
				// of the top of blockStack.
				if (!indented.isEmpty() && indented.peek() == blockStack.size() - 1) {
					return 1;
				} else {
					return 0;
				}
			} else if (isEmpty() && (c == ')' || c == ']' || c == '}')) {
				return 2;
			} else {
				return -1;
			}
		}
	}
	
	
}
