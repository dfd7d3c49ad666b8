/*
 * Kinds of console text: stream kinds such as INPUT, OUTPUT, ERROR, INFO and PROMPT, plus syntax
 * token kinds.
 */
package com.cysalix.rcommons.console;

public enum ElementType {
	INPUT, OUTPUT, ERROR, INFO, PROMPT, NULL, COMMENT_EOL, RESERVED_WORD, FUNCTION, LITERAL_BOOLEAN, LITERAL_NUMBER_DECIMAL_INT, LITERAL_CHAR, IDENTIFIER, WHITESPACE, SEPARATOR, OPERATOR, ERROR_IDENTIFIER;

	/**
	 * 構文トークンの種別番号を要素種別に変換する
	 */
	public static ElementType tokenToType(int token) {
		// Any number not listed, such as 2, falls through to NULL.
		switch (token) {
		case 1:
			return COMMENT_EOL;
		case 6:
			return RESERVED_WORD;
		case 8:
			return FUNCTION;
		case 9:
			return LITERAL_BOOLEAN;
		case 10:
			return LITERAL_NUMBER_DECIMAL_INT;
		case 14:
			return LITERAL_CHAR;
		case 20:
			return IDENTIFIER;
		case 21:
			return WHITESPACE;
		case 22:
			return SEPARATOR;
		case 23:
			return OPERATOR;
		case 31:
			return ERROR_IDENTIFIER;
		default:
			return NULL;
		}
	}

	public boolean isInput() {
		// Only OUTPUT, ERROR and INFO are non-input; PROMPT, NULL and every token kind count as
		// input.
		switch (this) {
		case OUTPUT:
		case ERROR:
		case INFO:
			return false;
		default:
			return true;
		}

	}
}
