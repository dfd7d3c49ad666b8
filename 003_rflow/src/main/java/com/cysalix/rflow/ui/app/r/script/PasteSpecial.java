/*
 * Contract for specially pasted content: which options apply, how many elements it has, and how to
 * join them.
 */
package com.cysalix.rflow.ui.app.r.script;

public interface PasteSpecial {
	public static final String JOIN_COMMA = ", ";
	public static final String JOIN_PLUS = " + ";
	/**
	 * A backslash followed by n, not a newline; PasteSpecialView converts it before joining.
	 */
	public static final String JOIN_NEWLINE = "\\n";

	public static final String QUOTE_NONE = "";
	public static final String QUOTE_DOUBLE = "\"";
	public static final String QUOTE_SINGLE = "'";
	public static final String QUOTE_BACKQUOTE = "`";

	public boolean isFullObjectNameSupported();
	public boolean isColumnSelectionSupported();
	public int getElementCount();
	public String joinWith(String delimiter, String quote, boolean fullObjectName);
	public String columnSelection();
}
