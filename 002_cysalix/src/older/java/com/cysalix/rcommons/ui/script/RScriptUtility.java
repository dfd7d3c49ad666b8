/*
 * Static helpers for an R script editor built on RSyntaxTextArea. They tokenise single lines with
 * a shared RTokenMaker, find the call around the caret and split its arguments, re-indent selected
 * lines with tabs, and convert between offsets, display columns and tab-expanded text.
 * getCurrentFunction scans the token chain up to the caret and passes the chosen token to
 * getArgList. Both methods skip nested brackets with a stack of expected closing characters filled
 * by checkBlockStart, and both stop at any token that isEndToken accepts. correctIndentation
 * carries one BlockStack across the selected lines, so the brackets each line opens or closes
 * decide how many tabs the next line gets.
 */
package com.cysalix.rcommons.ui.script;

import com.cysalix.rcommons.r.ArgEntry;
import com.cysalix.rcommons.r.ArgListMod;
import com.cysalix.rcommons.script.RTokenMaker;

import java.awt.Color;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;
import javax.swing.text.Segment;

import org.fife.ui.rsyntaxtextarea.DefaultToken;
import org.fife.ui.rsyntaxtextarea.ErrorStrip;
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Token;

/**
 * 在脚本编辑器中使用的实用方法.
 *
 */
public class RScriptUtility {

	public static final RTokenMaker RTOKENMAKER = new RTokenMaker();

	public static Token getTokenList(String line) {
		javax.swing.text.Segment segment = new javax.swing.text.Segment(line.toCharArray(), 0, line.length());
		// Tokenises the line with initial token type 0 and start offset 0, so token offsets are
		// indices into line.
		return RTOKENMAKER.getTokenList(segment, 0, 0);
	}

	/**
	 * 当前函数.
	 *
	 */
	public static class CurrentFunctionInfo {
		private Token function;
		private boolean paramterValuePosition;
		private ArgListMod args;

		/**
		 * @param function
		 *            当前函数
		 * @param isParamterValuePosition
		 *            当前光标是否处于值位置
		 * @param args
		 *            参数列表
		 */
		public CurrentFunctionInfo(Token function, boolean isParamterValuePosition, ArgListMod args) {
			this.function = function;
			this.paramterValuePosition = isParamterValuePosition;
			this.args = args;
		}

		/**
		 * 当前函数
		 * 
		 * @return
		 */
		public Token getFunction() {
			return function;
		}

		/**
		 * 当前光标是否处于针对某个参数的值位置
		 * 
		 * @return
		 */
		public boolean isParamterValuePosition() {
			return paramterValuePosition;
		}

		/**
		 * 参数列表
		 * 
		 * @return
		 */
		public ArgListMod getArgs() {
			return args;
		}
	}

	/**
	 * 复制Token链表.
	 * 
	 * @param first
	 * @return
	 */
	public static Token copyTokenList(Token first) {
		// A null head gives null; otherwise each node is duplicated with copyFrom and relinked, so
		// the copied chain has its own links.
		if (first == null) {
			return null;
		}
		DefaultToken t = new DefaultToken();
		t.copyFrom(first);
		Token copied = t;
		for (Token tk = first.getNextToken(); tk != null; tk = tk.getNextToken()) {
			Token copiedTk = new DefaultToken();
			copiedTk.copyFrom(tk);
			copied.setNextToken(copiedTk);
			copied = copiedTk;
		}
		return t;
	}

	/**
	 * 获取当前光标处的函数信息.
	 * 
	 * @param start
	 *            起始位置
	 * @param caretPos
	 *            当前光标位置
	 * @return
	 */
	public static RScriptUtility.CurrentFunctionInfo getCurrentFunction(Token start, int caretPos) {
		List<Token> tokenList = new ArrayList<Token>();
		Token token = start;
		// Keeps only tokens that end at or before caretPos, so a token the caret sits inside is
		// left out; for example, with the caret at 3 in "f(ab", a token "ab" at offsets 2 to 4 is
		// excluded.
		while (!isEndToken(token) && token.offset + token.textCount <= caretPos) {
			tokenList.add(token);
			token = token.getNextToken();
		}

		// Walks back from the caret to the nearest type-8 token; if that call is already closed
		// before the caret, the loop continues to an earlier type-8 token, which reaches the
		// enclosing call.
		for (int i = tokenList.size() - 1; i >= 0; i--) {
			Token f = tokenList.get(i);
			if (f.type == 8) {
				int argStart = -1;
				Token t;
				for (int j = i + 1; j < tokenList.size(); j++) {
					t = tokenList.get(j);
					if (t.isWhitespace()) {
						continue;
					}
					if (t.isSingleChar('(')) {
						argStart = j + 1;
					}
					break;
				}

				// A type-8 token that is not followed by '(' before the caret ends the whole
				// search with null, and earlier candidates are not tried.
				if (argStart < 0) {
					return null;
				}

				// boolean p1: 是否已获取第一个参数名
				boolean p1 = false;
				// boolean p2: 是否当前位置位于某个参数的值部分
				boolean p2 = false;
				boolean end = false;
				LinkedList<Character> blockStack = new LinkedList<Character>();
				// Tokens inside nested (), [] or {} are skipped until the stacked closing
				// character reappears, so commas, '=' and ')' inside them do not affect this call.
				for (int j = argStart; j < tokenList.size(); j++) {
					t = tokenList.get(j);
					if (!blockStack.isEmpty()) {
						// 位于块内
						if (t.isSingleChar(blockStack.peek())) {
							blockStack.pop();
						} else {
							checkBlockStart(t, blockStack);
						}
						continue;
					}

					if (t.isWhitespace()) {
						continue;
					}

					// At the start of an argument, a type-22 token other than '(' or '{' stops the
					// scan, and only ')' marks the call as closed; with the caret after "f(a,,"
					// the second ',' stops the scan and f is still reported.
					if (!p1) {
						// 第一个参数尚未起始
						if (t.type == 22 && !t.isSingleChar('(') && !t.isSingleChar('{')) {
							// 遇到','空参数
							if (t.isSingleChar(')')) {
								end = true;
							}
							break;
						}
						p1 = true;
						checkBlockStart(t, blockStack);
						continue;
					}

					if (t.isSingleChar(',')) {
						p1 = false;
						p2 = false;
						continue;
					}

					if (p2) {
						if (t.isSingleChar(')')) {
							end = true;
							break;
						}
						checkBlockStart(t, blockStack);
						continue;
					}

					if (t.isSingleChar('=')) {
						p2 = true;
						continue;
					}

					if (t.isSingleChar(')')) {
						end = true;
						break;
					}
					checkBlockStart(t, blockStack);
				}

				// Example, assuming only f and g are type-8 tokens: for "f(a, g(b), x=" with the
				// caret at the end, g's call closes before the caret and is passed over, while f's
				// scan reaches '=' with no closing ')', so f is returned with the value-position
				// flag set.
				if (!end) {
					// getArgList reads f's tokens again without regard to caretPos, so the list
					// also covers arguments after the caret.
					return new CurrentFunctionInfo(f, p2, getArgList(f));
				}
			}
		}

		return null;
	}

	/**
	 * 将函数转换为参数列表.
	 * 
	 * @param function
	 *            函数标记
	 * @return 参数列表
	 */
	public static ArgListMod getArgList(Token function) {
		ArgListMod list = new ArgListMod();

		// Any non-whitespace token before '(' gives an empty list; reaching an end token first
		// leaves t on it, so the second loop is skipped and the list is also empty.
		Token t = function.getNextToken();
		while (!isEndToken(t)) {
			if (t.isWhitespace()) {
				t = t.getNextToken();
				continue;
			}
			if (t.isSingleChar('(')) {
				t = t.getNextToken();
				break;
			}
			return list;
		}

		StringBuilder p1 = null;
		StringBuilder p2 = null;
		LinkedList<Character> blockStack = new LinkedList<Character>();
		// p1 collects the argument's name, or its value when there is no '=', and p2 collects the
		// value after '='. Whitespace is dropped outside brackets but kept inside them, so " x =
		// c(1, 2)" gives the name "x" and the value "c(1, 2)".
		while (!isEndToken(t)) {
			if (!blockStack.isEmpty()) {
				// 位于块内
				if (p2 == null) {
					p1.append(t.getLexeme());
				} else {
					p2.append(t.getLexeme());
				}
				if (t.isSingleChar(blockStack.peek())) {
					blockStack.pop();
				} else {
					checkBlockStart(t, blockStack);
				}
				t = t.getNextToken();
				continue;
			}

			if (t.isWhitespace()) {
				t = t.getNextToken();
				continue;
			}

			// An argument that opens with a type-22 token other than '(' or '{' ends parsing; only
			// ')' creates an empty p1, so "f()" yields one entry whose name and value are both
			// empty.
			if (p1 == null) {
				// 第一个参数尚未起始
				if (t.type == 22 && !t.isSingleChar('(') && !t.isSingleChar('{')) {
					// 遇到','空参数
					if (t.isSingleChar(')')) {
						p1 = new StringBuilder();
					}
					break;

				}
				p1 = new StringBuilder();
				p1.append(t.getLexeme());
				checkBlockStart(t, blockStack);
				t = t.getNextToken();
				continue;
			}

			if (t.isSingleChar(',')) {
				// Without '=' the name is "" and p1 is the value, so "f(x = 1, y)" gives ("x",
				// "1") and then ("", "y").
				ArgEntry entry = new ArgEntry(p2 == null ? "" : p1.toString(), p2 == null ? p1.toString() : p2.toString());
				list.add(entry);
				p1 = null;
				p2 = null;
				t = t.getNextToken();
				continue;
			}

			if (p2 != null) {
				if (t.isSingleChar(')')) {
					break;
				}
				p2.append(t.getLexeme());
				checkBlockStart(t, blockStack);
				t = t.getNextToken();
				continue;
			}

			if (t.isSingleChar('=')) {
				p2 = new StringBuilder();
				t = t.getNextToken();
				continue;
			}

			if (t.isSingleChar(')')) {
				break;
			}
			p1.append(t.getLexeme());
			checkBlockStart(t, blockStack);
			t = t.getNextToken();
		}

		// Also adds the argument still open when an end token or the end of the chain is reached,
		// so a call cut off that way keeps its last partial argument.
		if (p1 != null) {
			ArgEntry entry = new ArgEntry(p2 == null ? "" : p1.toString(), p2 == null ? p1.toString() : p2.toString());
			list.add(entry);
		}

		return list;
	}

	private static boolean isEndToken(Token t) {
		if (t == null) {
			return true;
		}
		switch (t.type) {
		// 结尾
		case 0:
			// 错误
		case 31:
			// 未闭合的字符串
		case 32:
			// 未闭合的注释(块注释)
		case 33:
			// 注释(统一作为行注释)
		case 34:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Pushes the closing character expected for '(', '[' or '{'; any other token leaves the stack
	 * unchanged.
	 */
	private static void checkBlockStart(Token t, LinkedList<Character> blockStack) {
		if (t.isSingleChar('(')) {
			blockStack.push(')');
		} else if (t.isSingleChar('[')) {
			blockStack.push(']');
		} else if (t.isSingleChar('{')) {
			blockStack.push('}');
		}
	}

	/**
	 * 生成小括号和中括号内的缩进.
	 * 
	 * @param textArea
	 * @throws BadLocationException
	 */
	public static void correctIndentation(RSyntaxTextArea textArea) throws BadLocationException {
		// The selection start and end are mapped to line indices, and every line in that inclusive
		// range is rewritten, including a last line the selection only touches at its start.
		int tabSize = textArea.getTabSize();
		RSyntaxDocument d = (RSyntaxDocument) textArea.getDocument();
		Element lines = d.getDefaultRootElement();
		int startLineIndex = lines.getElementIndex(textArea.getSelectionStart());
		int endLineIndex = lines.getElementIndex(textArea.getSelectionEnd());

		BlockStack blockStack = new BlockStack();

		int indentCount = -1;
		// Edits are grouped between beginAtomicEdit and endAtomicEdit, and the finally block
		// closes the group even when a BadLocationException escapes.
		textArea.beginAtomicEdit();
		try {
			for (int lineIndex = startLineIndex; lineIndex <= endLineIndex; lineIndex++) {
				if (lineIndex == 0) {
					// 首行，直接开始计算缩进
					Token lineStart = d.getTokenListForLine(lineIndex);

					// 移除本行首部的空格
					removeLeadingSpaces(d, lineStart);
					// 缩进从头开始,处理块累计
					indentCount = 0;
					if (blockStack.collectBlocks(lineStart, true) > 0) {
						indentCount++;
					}

				} else {
					// Seeds the level from the existing leading whitespace of the line above, plus
					// one if that line opens more blocks than it closes; brackets left open on
					// earlier lines are never pushed.
					if (indentCount < 0) {
						// 首行范围内
						Token previousLineStart = d.getTokenListForLine(lineIndex - 1);
						indentCount = countIndent(previousLineStart, tabSize);
						if (blockStack.collectBlocks(previousLineStart, true) > 0) {
							indentCount++;
						}
					}

					Token lineStart = d.getTokenListForLine(lineIndex);

					// 控制应有缩进与前导块结束
					if (lineStart.type == 0) {
						// 空行
						int lineStartOffset = lines.getElement(lineIndex).getStartOffset();
						// An empty line's first token has type 0, so its tabs go at the start
						// offset of the line element.
						d.insertString(lineStartOffset, getIndent(indentCount), null);
					} else {
						// 当前行移除前导的缩进
						int lineStartOffset = lineStart.offset;
						// 当前行判断前导块控制回退
						indentCount -= blockStack.checkLeadingClosingBlock(lineStart);
						// Leading closers are popped before the whitespace is replaced, so a line
						// that starts by closing an indented block moves one level out; at level
						// 1, "  )" becomes ")" with no tabs.
						removeLeadingSpaces(d, lineStart);
						// The offset was read before the removal and is the line's start, so the
						// new tabs take the place of the removed whitespace.
						d.insertString(lineStartOffset, getIndent(indentCount), null);
					}

					// 累计当前行块的变化
					lineStart = d.getTokenListForLine(lineIndex);
					// collectBlocks adds at most one level per line but can subtract several.
					indentCount += blockStack.collectBlocks(lineStart, true);
				}

			}

		} finally {
			textArea.endAtomicEdit();
		}

	}

	/**
	 * Deletes the whitespace tokens at the line start; on a line that holds only whitespace, where
	 * the token after them has type 0, it deletes through the last whitespace token, and a chain
	 * that ends in null after the whitespace is left as it is.
	 */
	private static void removeLeadingSpaces(Document d, Token lineStart) throws BadLocationException {
		// 移除本行首部的空格
		if (lineStart.type == 0) {
			return;
		}

		Token t = lineStart;
		Token previous = null;
		while (t != null && t.isWhitespace()) {
			previous = t;
			t = t.getNextToken();
		}
		if (t == null) {
			return;
		}
		if (t.type == 0) {
			d.remove(lineStart.offset, previous.offset + previous.textCount - lineStart.offset);
		} else {
			d.remove(lineStart.offset, t.offset - lineStart.offset);
		}
	}

	/**
	 * Tabs count as tabSize and other whitespace characters as 1, and the total is floored to
	 * whole levels; with tabSize 4, "\t  " gives 6 / 4 = 1.
	 */
	private static int countIndent(Token lineStart, int tabSize) {
		// 空格参与缩进
		if (lineStart.type == 0) {
			return 0;
		}

		int sum = 0;
		Token t = lineStart;
		while (t != null && t.isWhitespace()) {
			for (int i = 0; i < t.textCount; i++) {
				char c = t.text[t.textOffset + i];
				if (c == '\t') {
					sum += tabSize;
				} else {
					sum += 1;
				}
			}
			t = t.getNextToken();
		}
		return sum / tabSize;
	}

	/**
	 * A count of zero or less gives "", so a negative level inserts no tabs.
	 */
	private static String getIndent(int count) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < count; i++) {
			s.append('\t');
		}
		return s.toString();
	}

	/**
	 * 块查看.
	 *
	 */
	private static class BlockStack {

		/**
		 * Closing characters expected for the open blocks, innermost first.
		 */
		private LinkedList<Character> blockStack = new LinkedList<Character>();
		/**
		 * Stack indices of blocks whose opening added an indent level; closing a block removes a
		 * level only when its index is on top here.
		 */
		private LinkedList<Integer> indented = new LinkedList<Integer>();

		public BlockStack() {
		}

		public boolean isEmpty() {
			return blockStack.isEmpty();
		}

		/**
		 * @param lineStart
		 * @param skipLeadingClose
		 *            是否跳过起始的块结束
		 * @return
		 */
		public int collectBlocks(Token lineStart, boolean skipLeadingClose) {
			// 空行直接跳过
			if (lineStart.type == 0) {
				return 0;
			}

			final int oldSize = blockStack.size();
			boolean skipWhiteSpace = true;
			int deIndentCount = 0;
			int plainCloseCount = 0;
			Token t = lineStart;
			while (t != null) {
				if (skipWhiteSpace) {
					if (t.isWhitespace()) {
						t = t.getNextToken();
						continue;
					}
					skipWhiteSpace = false;
				}

				if (skipLeadingClose) {
					int r = checkIfBlockEnd(t);
					if (r < 0) {
						skipLeadingClose = false;
					} else {
						t = t.getNextToken();
						continue;
					}
				}

				if (pushIfBlockStart(t)) {
					// 块开始
					indented.push(blockStack.size() - 1);
				} else {
					// 块结束
					int r = popIfBlockEnd(t);
					if (r == 2) {
						deIndentCount++;
					} else if (r == 0) {
						plainCloseCount++;
					}
				}

				t = t.getNextToken();
			}

			final int curSize = blockStack.size();
			// Net change in open blocks, plus closes of blocks without an indent entry, which cost
			// no level, minus closers met on an empty stack.
			int diff = curSize - oldSize + plainCloseCount - deIndentCount;
			int added = curSize - oldSize;
			// When one line opens several blocks, only the innermost keeps its entry in indented,
			// so closing the outer blocks later costs no level.
			if (added > 1) {
				// 删去导致本行多出的数量
				Integer last = indented.pop();
				for (int i = 0; i < added - 1; i++) {
					indented.pop();
				}
				indented.push(last);
			}

			// Example, with each bracket a one-char type-22 token: "x <- list(a = c(" grows the
			// stack from 0 to 2, so diff is 2, 1 is returned and indented keeps only index 1; a
			// later line "1, 2)," closes index 1 with r = 1, so diff is 1 - 2 = -1 and the level
			// drops.
			if (diff > 0) {
				// 本行累计的块数增加则返回1
				return 1;
			} else if (diff < 0) {
				return diff;
			} else {
				return 0;
			}
		}

		/**
		 * 检查前导的块结束.
		 * 
		 * @param lineStart
		 * @return
		 */
		public int checkLeadingClosingBlock(Token lineStart) {
			Token t = lineStart;
			int count = 0;
			boolean skipWhiteSpace = true;
			while (t != null) {
				if (skipWhiteSpace) {
					if (t.isWhitespace()) {
						t = t.getNextToken();
						continue;
					}
					skipWhiteSpace = false;
				}

				// r = 0 pops without counting, r = 1 or 2 each count one level to remove, and the
				// first token that is not a recognised closer ends the scan.
				int r = popIfBlockEnd(t);
				if (r >= 1) {
					count++;
				} else if (r < 0) {
					return count;
				}

				t = t.getNextToken();
			}

			return count;
		}

		public boolean pushIfBlockStart(Token t) {
			// Only one-char tokens of type 22 are treated as brackets.
			if (t.textCount == 1 && t.type == 22) {
				// 块开始
				if (t.isSingleChar('(')) {
					blockStack.push(')');
				} else if (t.isSingleChar('[')) {
					blockStack.push(']');
				} else if (t.isSingleChar('{')) {
					blockStack.push('}');
				} else {
					return false;
				}
				return true;
			}
			return false;
		}

		/**
		 * 如果是块结束则弹出.
		 * 
		 * @param t
		 * @return {@link #checkIfBlockEnd(Token)}的返回值.
		 */
		public int popIfBlockEnd(Token t) {
			int r = checkIfBlockEnd(t);
			// Only 0 and 1 pop; 2 means the stack was already empty.
			if (r == 0 || r == 1) {
				blockStack.pop();
				if (r == 1) {
					indented.pop();
				}
			}
			return r;
		}

		/**
		 * 块结束检查.
		 * 
		 * @param t
		 * @return -1表示非块结束;<br/>
		 *         0表示块结束(不处缩进);<br/>
		 *         1表示块结束(已处于缩进中);<br/>
		 *         2表示块在空栈中结束.
		 */
		private int checkIfBlockEnd(Token t) {
			// 块结束
			if (t.textCount == 1 && t.type == 22) {
				// Returns 0 or 1 only for the closer expected on top of the stack; a mismatched
				// closer on a non-empty stack gives -1 and leaves the stack as it is.
				final char c = t.text[t.textOffset];
				if (!isEmpty() && c == blockStack.peek()) {
					if (indented.isEmpty() || indented.peek() != blockStack.size() - 1) {
						return 0;
					} else {
						return 1;
					}
				} else if (isEmpty() && (c == ')' || c == ']' || c == '}')) {
					// 出现块结束，但栈已空
					return 2;
				}
			}
			return -1;
		}

	}

	/**
	 * Segment of token.
	 * @param t
	 * @return
	 */
	public static Segment tokenToSegment(Token t) {
		// The segment refers to the token's own char array rather than a copy.
		return new Segment(t.text, t.textOffset, t.textCount);
	}

	public static RSyntaxDocument createDocument() {
		return new RSyntaxDocument("RSYNTAX");
	}

	public static RSyntaxDocument copyDocument(Document d) {
		RSyntaxDocument doc = createDocument();
		try {
			// A BadLocationException is swallowed, and the copy then stays empty.
			doc.insertString(0, d.getText(0, d.getLength()), null);
		} catch (BadLocationException e) {
		}
		return doc;
	}

	public static String documentToString(Document d) {
		try {
			return d.getText(0, d.getLength());
		} catch (BadLocationException e) {
			return "";
		}
	}

	private static int getTabSize(PlainDocument d) {
		int tabSize = 0;
		// Returns 0 when the document has no Integer tab-size property.
		Object o = d.getProperty(PlainDocument.tabSizeAttribute);
		if (o instanceof Integer) {
			tabSize = (Integer) o;
		}
		return tabSize;
	}

	private static int getColumn(FontMetrics fm, int tabSize, int column, int w, char c) {
		// A tab moves the column to the next multiple of tabSize, so column 2 with tabSize 4
		// becomes 6 - 6 % 4 = 4; ASCII characters take one column, and other characters are
		// rounded against the width of 'a', so a glyph twice as wide counts as 2.
		if (c == '\t') {
			column += tabSize;
			column -= column % tabSize;
		} else if (c < 128) {
			column++;
		} else {
			int cell = (int) Math.round(fm.charWidth(c) / (double) w);
			column += cell;
		}
		return column;
	}

	public static int[] getRowAndColumn(PlainDocument d, FontMetrics fm, int offset) throws BadLocationException {
		Element root = d.getDefaultRootElement();
		int row = root.getElementIndex(offset);
		Element line = root.getElement(row);
		int lineStart = line.getStartOffset();
		// The column is the plain character offset within the line, so a tab counts as 1 here.
		return new int[] { row, offset - lineStart };
	}

	public static int columnToOffset(PlainDocument d, FontMetrics fm, int rowOffset, int col) throws BadLocationException {
		// Returns 0 when fewer than col characters follow rowOffset.
		if (rowOffset + col > d.getLength()) {
			return 0;
		}

		Segment text = new Segment();
		d.getText(rowOffset, col, text);
		int tabSize = getTabSize(d);
		int column = 0;
		int w = fm.charWidth('a');
		// Returns the index of the first character at which the display column reaches col; with
		// tabSize 4, text "\ta" and col 2, the tab takes the column to 4, so 0 is returned. If col
		// is never reached, col itself is returned.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			column = getColumn(fm, tabSize, column, w, c);
			if (column >= col) {
				// void rect:col>word
				return i;
			}
		}
		// EOS:pos>col
		return col;
	}

	public static String tabToSpace(String script, int tabSize) {
		StringBuilder sb = new StringBuilder((int) (script.length() * 1.5));
		int column = 0;
		for (int i = 0; i < script.length(); i++) {
			char c = script.charAt(i);
			if (c == '\t') {
				// Pads with spaces up to the next tab stop, so with tabSize 4 "ab\tc" becomes "ab
				// c"; a newline resets the column to 0.
				int oldColumn = column;
				column += tabSize;
				column = column - column % tabSize;
				int count = column - oldColumn;
				for (int j = 0; j < count; j++) {
					sb.append(' ');
				}
			} else if (c == '\n') {
				sb.append(c);
				column = 0;
			} else {
				sb.append(c);
				column++;
			}
		}
		return sb.toString();
	}

	public static ErrorStrip createErrorStrip(RSyntaxTextArea textArea) {
		ErrorStrip errorStrip = new ErrorStrip(textArea);
		errorStrip.setMarkedOccurrenceColor(Color.DARK_GRAY);
		// Occurrence marks are drawn in dark gray and the caret-follow option is turned off.
		errorStrip.setFollowCaret(false);
		return errorStrip;
	}
}
