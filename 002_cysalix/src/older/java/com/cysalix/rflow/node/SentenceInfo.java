/*
 * Holds one parsed statement: an optional assignment target, an optional function name with its
 * argument list, and a control flag. An empty symbol or function name means that part is absent.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.node.base.ArgListMod;

public class SentenceInfo {
	private String line;
	private String symbol;
	private String function;
	private boolean isControl;
	private ArgListMod argList;

	public SentenceInfo(String line, String symbol, String function,
			boolean isControl, ArgListMod argList) {
		this.line = line;
		this.symbol = symbol;
		this.function = function;
		this.isControl = isControl;
		this.argList = argList;
	}

	public SentenceInfo(String symbol, String function, boolean isControl,
			ArgListMod argList) {
		this.symbol = symbol;
		this.function = function;
		this.isControl = isControl;
		this.argList = argList;

		// Rebuilds the text from its parts. For example, symbol "x", function "mean" and arguments
		// rendering as "(a)" give "x <- mean(a)". An empty function with symbol "x" gives "x <- ".
		line = "";
		// 代入用のシンボル
		if (isAssign()) {
			line += symbol + " <- ";
		}
		// 関数名＋引数部
		if (isFunction()) {
			line += function + argList.toArgString();
		}
	}

	public ArgListMod getArgList() {
		/*
		 * 内部のリストを複製して渡す。
		 */
		return (ArgListMod) argList.clone();
	}

	public String getFunction() {
		return function;
	}

	public String getLine() {
		return line;
	}

	public boolean isControl() {
		return isControl;
	}

	public String getSymbol() {
		return symbol;
	}

	public boolean isFunction() {
		// The function name must not be null, or the equals call throws NullPointerException. The
		// same holds for the symbol in isAssign.
		return !(function.equals(""));
	}

	public boolean isAssign() {
		return !(symbol.equals(""));
	}
}
