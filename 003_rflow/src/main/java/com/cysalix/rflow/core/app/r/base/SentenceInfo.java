package com.cysalix.rflow.core.app.r.base;

/**
 * Container class to stored information about a controllable command.
 */
public class SentenceInfo {

	private ArgList argList;
	private String function;
	private String line;
	private String symbol;
	private boolean isControl;
	private String srcLine;
	private int[] srcref;

	/**
	 * Constructor
	 * 
	 * @param line
	 *            A executable command line
	 * @param symbol
	 *            A symbol name to be assigned
	 * @param function
	 *            A function name to be assigned
	 * @param isControl
	 *            true if this is controllable
	 * @param argList
	 *            A argument list of this line
	 */
	public SentenceInfo(String line, String symbol, String function,
			boolean isControl, ArgList argList) {
		this(line, symbol, function, isControl, argList, null, null);
	}

	/**
	 * Constructor
	 * 
	 * @param line
	 *            A executable command line
	 * @param symbol
	 *            A symbol name to be assigned
	 * @param function
	 *            A function name to be assigned
	 * @param isControl
	 *            true if this is controllable
	 * @param argList
	 *            A argument list of this line
	 * @param srcLine
	 *            A source line which this command is created from
	 * @param srcref
	 *            A srcref which holds the source line position
	 */
	public SentenceInfo(String line, String symbol, String function,
			boolean isControl, ArgList argList, String srcLine, int[] srcref) {
		this.line = line;
		this.symbol = symbol;
		this.function = function;
		this.isControl = isControl;
		this.argList = argList;
		this.srcLine = srcLine;
		this.srcref = srcref;
	}

	/**
	 * Constructor
	 * 
	 * @param symbol
	 *            A symbol name to be assigned
	 * @param function
	 *            A function name to be assigned
	 * @param isControl
	 *            true if this is controllable.
	 * @param argList
	 *            A argument list of this line
	 */
	public SentenceInfo(String symbol, String function, boolean isControl,
			ArgList argList) {
		// symbol and function must not be null; isAssign and isFunction call equals on them.
		this.symbol = symbol;
		this.function = function;
		this.isControl = isControl;
		this.argList = argList;
		// Builds the line from its parts. For example, symbol "x", function "mean" and an argument
		// string "(y)" give "x <- mean(y)"; with an empty symbol only "mean(y)" is built.
		line = "";
		if (isAssign()) {
			line += symbol + " <- ";
		}
		if (isFunction()) {
			// argList must not be null when function is non-empty.
			line += function + argList.toArgString();
		}
	}

	/**
	 * @return clone of argument list
	 */
	public ArgList getArgList() {
		// Returns a copy so callers cannot change this sentence's arguments; argList must not be
		// null here.
		return (ArgList) argList.clone();
	}

	/**
	 * @return function name
	 */
	public String getFunction() {
		return function;
	}

	/**
	 * @return executable command line
	 */
	public String getLine() {
		return line;
	}

	/**
	 * @return source line which this command is created from.
	 */
	public String getSrcLine() {
		return srcLine;
	}

	public int[] getSrcref() {
		return srcref;
	}

	/**
	 * @return true if this controllable command
	 */
	public boolean isControl() {
		return isControl;
	}

	/**
	 * @return a symbol name to be assigned
	 */
	public String getSymbol() {
		return symbol;
	}

	/**
	 * @return returns true if the command is a function.
	 */
	public boolean isFunction() {
		// function must not be null; an empty string means "not a function call".
		return !function.equals("");
	}

	/**
	 * @return true if the command is assignment.
	 */
	public boolean isAssign() {
		return !symbol.equals("");
	}

	/**
	 * @return true if the command is comment line.
	 */
	public boolean isComment() {
		// True only when there is no function, no symbol, and the line is empty or starts with
		// "#". With the seven-argument constructor, a null line throws here.
		return !isFunction() && !isAssign()
				&& (line.isEmpty() || line.startsWith("#"));
	}

}
