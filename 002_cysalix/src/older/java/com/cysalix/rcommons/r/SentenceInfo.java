/*
 * Describes one R statement: its text, the assigned symbol, the called function, a control flag,
 * its arguments and optional source location. An empty symbol or function string means none, and
 * isAssign, isFunction and isComment classify the statement from these.
 */
package com.cysalix.rcommons.r;

public class SentenceInfo {

	private String line;
	private String symbol;
	private String function;
	private boolean isControl;
	private ArgListMod argList;
	private String srcLine;
	private int[] srcref;

	public SentenceInfo(String line, String symbol, String function,
			boolean isControl, ArgListMod argList) {
		this(line, symbol, function, isControl, argList, null, null);
	}

	public SentenceInfo(String line, String symbol, String function,
			boolean isControl, ArgListMod argList, String srcLine, int[] srcref) {
		this.line = line;
		this.symbol = symbol;
		this.function = function;
		this.isControl = isControl;
		this.argList = argList;
		this.srcLine = srcLine;
		this.srcref = srcref;
	}

	/**
	 * Builds the line from its parts, for example symbol "x" and function "mean" give "x <- mean"
	 * followed by argList.toArgString(). srcLine and srcref stay null here.
	 */
	public SentenceInfo(String symbol, String function, boolean isControl,
			ArgListMod argList) {
		this.symbol = symbol;
		this.function = function;
		this.isControl = isControl;
		this.argList = argList;
		
		this.line = "";
		if (isAssign()) {
			this.line += symbol + " <- ";
		}
		if (isFunction()) {
			this.line += function + argList.toArgString();
		}
	}
	
	public ArgListMod getArgList() {
		// Returns a clone, so callers cannot change the stored argument list.
		return (ArgListMod) argList.clone();
	}

	public String getFunction() {
		return function;
	}

	public String getLine() {
		return line;
	}

	public String getSrcLine() {
		return srcLine;
	}

	public int[] getSrcref() {
		return srcref;
	}

	public boolean isControl() {
		return isControl;
	}

	public String getSymbol() {
		return symbol;
	}

	public boolean isFunction() {
		return !function.equals("");
	}

	public boolean isAssign() {
		return !symbol.equals("");
	}

	public boolean isComment() {
		// A statement with neither a function nor a symbol counts as a comment only when its line
		// is empty or starts with '#'.
		return !isFunction() && !isAssign()
				&& (line.isEmpty() || line.startsWith("#"));
	}

}
