/*
 * Queries an embedded R engine through JRI by building R source strings, evaluating them with
 * Rengine idleEval or eval, and converting the returned REXP values into Java arrays, ArgListMod
 * argument lists, RObject entries and SentenceInfo parse results. The engine and receiver live in
 * static fields that setR and setReceiver must fill before other methods are called, since those
 * methods dereference them without checks. Many queries call dot-prefixed R helpers and
 * parseToNodes, which must already be defined in the R session. R errors are caught either with a
 * tryCatch wrapper that routes to .errorHandler and is later checked through .errorObject, or with
 * try(..., silent=TRUE).
 */
package com.cysalix.rflow;

import com.cysalix.rflow.console.BasicCommand;
import com.cysalix.rflow.console.Command;
import com.cysalix.rflow.console.CommandReceiver;
import com.cysalix.rflow.node.SentenceInfo;
import com.cysalix.rflow.node.base.ArgEntry;
import com.cysalix.rflow.node.base.ArgListMod;
import com.cysalix.rflow.object.RObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.rosuda.JRI.RBool;
import org.rosuda.JRI.REXP;
import org.rosuda.JRI.RList;
import org.rosuda.JRI.RVector;
import org.rosuda.JRI.Rengine;

public class RCommand {

	/**
	 * Shared by every R-evaluating method; stays null until setR is called.
	 */
	private static Rengine R;

	/**
	 * Used only by clearObjects to queue a command instead of evaluating it directly.
	 */
	private static CommandReceiver receiver;

	/**
	 * getErrorCheckCommand puts code between ERROR_HEAD and ERROR_TAIL, and the trim methods
	 * remove them by length, so the three must stay in step.
	 */
	private static final String ERROR_HEAD = "tryCatch({";
	private static final String ERROR_TAIL = "}, error=.errorHandler)";

	/**
	 * Name of the R variable that holds the local environment for getLocalExcutionCode and
	 * clearLocalEnv.
	 */
	private static final String localEnv = ".localEnv";

	/**
	 * Element names read from each list that the R function parseToNodes returns.
	 */
	private static final String KEY_LINE = "line";
	private static final String KEY_FUNC = "func";
	private static final String KEY_ARGS = "args";
	private static final String KEY_SYMBOL = "symbol";
	private static final String KEY_CONTROL = "control";

	public static void setR(Rengine R) {
		RCommand.R = R;
	}

	public static void setReceiver(CommandReceiver receiver) {
		RCommand.receiver = receiver;
	}

	public static Rengine getR() {
		return R;
	}

	public static CommandReceiver getReceiver() {
		return receiver;
	}

	public static String getRflowEnvCommand() {
		return "as.environment(\".RflowEnv\")";
	}

	/**
	 * An R error becomes a try-error result value instead of an error raised to the caller.
	 */
	public static REXP silentIdleEval(String command) {
		return R.idleEval("try(" + command + ", silent = TRUE)");
	}

	public static String getErrorCheckCommand(String code) {
		// prepare code for .errorHandler

		if (code.endsWith("\n")) {
			// Only one trailing newline is removed, so "x <- 1\n" becomes "tryCatch({x <- 1},
			// error=.errorHandler)".
			code = code.substring(0, code.length() - 1);
		}

		return ERROR_HEAD + code + ERROR_TAIL;
	}

	/**
	 * Assumes the string starts with ERROR_HEAD, because the cut is made purely by length.
	 */
	public static String trimErrorCommandFirst(String errorCommand) {
		// trim .errorHandler command (header)

		return errorCommand.substring(ERROR_HEAD.length());
	}

	/**
	 * Cuts ERROR_TAIL plus one more character and then appends '\n', so "tryCatch({x},
	 * error=.errorHandler)\n" gives "tryCatch({x\n".
	 */
	public static String trimErrorCommandLast(String errorCommand) {
		// trim .errorHandler command

		return errorCommand.substring(0, errorCommand.length() - (ERROR_TAIL.length() + 1)) + '\n';
	}

	/**
	 * .errorObject is set when .errorHandler runs; a null result or an R NULL value means no error
	 * has been recorded.
	 */
	public static boolean isErrorOccurred() {
		// return true if error occurred
		REXP result = R.idleEval(".errorObject");
		if (result == null)
			return false;

		// R type 0 is NULL
		if (result.rtype == 0)
			return false;

		return true;
	}

	/**
	 * Resets the object inside .RflowEnv so that the next isErrorOccurred call returns false until
	 * another error occurs.
	 */
	public static void clearErrorObject() {
		// clear .errorObject
		R.idleEval("assign(\".errorObject\", NULL, envir = " + getRflowEnvCommand() + ")");
	}

	/**
	 * On a successful parse the R result is a logical rather than a string, so null is returned;
	 * on a failure the handler returns the message as a character vector. An empty string returns
	 * null without calling R.
	 */
	public static String checkSyntax(String commandString) {
		// check syntax, returning the error message if any

		if (commandString.length() < 1) {
			return null;
		}

		REXP result = R.idleEval("tryCatch(is.expression(parse(text=" + Constants.quote(commandString)
				+ ")), error=function(e){conditionMessage(e)})");
		if (result == null)
			return null;

		// R type 16 is a character vector
		if (result.rtype == 16) {
			return result.asString();
		}

		return null;
	}

	/**
	 * Returns null for a blank name or when the result cannot be read as strings.
	 */
	public static String[] supportList(String pkg) {
		if (!checkCommandString(pkg)) {
			return null;
		}

		REXP cmds = R.idleEval("try(.supportCommand(\"" + pkg + "\"), silent = TRUE)");

		String[] c = null;
		if (cmds == null || (c = cmds.asStringArray()) == null) {
			return null;
		}

		return c;
	}

	/**
	 * A null package becomes an empty string, and the lookup runs in .GlobalEnv instead of the
	 * default environment.
	 */
	public static String[] supportListGlobal(String pkg) {
		if (pkg == null) {
			pkg = "";
		}

		REXP cmds = R.idleEval("try(.supportCommand(\"" + pkg + "\", envir=.GlobalEnv), silent = TRUE)");

		String[] c = null;
		if (cmds == null || (c = cmds.asStringArray()) == null) {
			return null;
		}

		return c;
	}

	/**
	 * Each formal's value is rebuilt from its string parts joined by newlines and then trimmed, so
	 * the parts {"a", "b"} become "a\nb".
	 */
	public static ArgListMod argList(String function) {
		if (!checkCommandString(function)) {
			return null;
		}

		REXP formals = R.idleEval("try(.getFormals(" + function + "), silent = TRUE)");
		if (formals == null)
			return null;

		RList list = formals.asList();
		if (list == null) {
			return null;
		}

		ArgListMod argList = new ArgListMod();

		String[] keys = list.keys();
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			String[] values = list.at(i).asStringArray();
			String value = "";
			for (String part : values) {
				value += part + '\n';
			}

			argList.add(new ArgEntry(key, value.trim()));
		}

		return argList;
	}

	public static String[] getAllVars(String expression) {
		if (!checkCommandString(expression)) {
			return null;
		}

		// The expression is inserted as R code, not as a quoted string.
		REXP vars = R.idleEval("all.vars(expression(" + expression + "))");

		if (vars == null) {
			return null;
		}

		return vars.asStringArray();
	}

	public static String[] getLocalVariables(String function) {
		if (!checkCommandString(function)) {
			return null;
		}

		// Only the "variables" element of the list returned by .findLocals is used.
		REXP locals = R.idleEval(".findLocals(" + function + ")");
		if (locals == null)
			return null;

		RList list = locals.asList();
		if (list == null) {
			return null;
		}

		REXP variables = list.at("variables");

		String[] c = null;
		if (variables == null || (c = variables.asStringArray()) == null) {
			return null;
		}

		return c;
	}

	public static void clearObjects() {

		receiver.passCommand(getClearObjectsCommand());
	}

	public static Command getClearObjectsCommand() {
		return new BasicCommand(".clearObjects()");
	}

	public static String[] getObjectsFiltered(String filter) {

		// filter is inserted verbatim as the R expression for FILTERFUN.
		REXP objects = R.idleEval(".getObjectsFiltered(FILTERFUN=" + filter + ")");
		if (objects == null)
			return null;

		return objects.asStringArray();
	}

	public static Integer getLength(String obj) {

		REXP exp = silentIdleEval(".getLength(" + obj + ")");
		if (exp == null) {
			return null;
		}

		return exp.asInt();
	}

	/**
	 * An atomic parent has no children, so null is returned. List elements that are missing type,
	 * class, tip or validname are skipped silently.
	 */
	public static RObject[] getObjects(RObject parent, boolean allNames, int limit) {
		String p = "";
		if (parent != null) {
			if (parent.isAtomic())
				return null;

			p = "parent=" + parent.getFullName() + ", ";
		}

		REXP objects = silentIdleEval(".getObjects(" + p + "all.names=" + Constants.toRBoolean(allNames) + ", limit="
				+ limit + ")");
		if (objects == null)
			return null;

		RVector objVector = objects.asVector();
		if (objVector == null) {
			return null;
		}

		List<RObject> robjList = new ArrayList<>();

		Vector names = objVector.getNames();
		boolean isNames = names != null;

		for (int i = 0; i < objVector.size(); i++) {
			RList l = objVector.at(i).asList();
			if (l == null) {
				continue;
			}

			REXP type = l.at("type");
			REXP clas = l.at("class");
			REXP tip = l.at("tip");
			REXP validname = l.at("validname");
			if (type == null || clas == null || tip == null || validname == null) {
				continue;
			}
			RBool bool = validname.asBool();
			if (bool == null) {
				continue;
			}
			boolean bValidName = bool.isTRUE();
			// nameIsIndex must be computed before an empty name is replaced. An unnamed vector or
			// an empty name falls back to the 1-based position, for example "3".
			String name = isNames ? (String) names.get(i) : String.valueOf(i + 1);
			boolean nameIsIndex = !isNames || name.length() == 0;
			if (name.length() == 0) {
				name = String.valueOf(i + 1);
			}

			robjList.add(new RObject(parent, name, type.asString(), clas.asString(), tip.asString(), bValidName,
					nameIsIndex));
		}

		// A non-zero overlimit adds one placeholder entry. With limit 100 and overlimit 250, its
		// name reads "150 more objects".
		REXP overlimit = objects.getAttribute("overlimit");
		if (overlimit != null && overlimit.asInt() != 0) {
			robjList.add(new RObject(parent, overlimit.asInt() - limit + " more objects", "", "", "", true, false));
		}

		return robjList.toArray(new RObject[0]);
	}

	public static void clearLocalEnv() {
		// Runs through eval rather than idleEval and removes .localEnv only if it exists.
		R.eval("if(exists(\"" + localEnv + "\"))rm(" + localEnv + ")");
	}

	/**
	 * Returns null for a blank command; otherwise the result is one newline-terminated line for
	 * .doInLocal that runs in .localEnv.
	 */
	public static String getLocalExcutionCode(String command) {
		if (!checkCommandString(command)) {
			return null;
		}

		// The command is placed inside a double-quoted R string, with quotes and backslashes escaped.
		return ".doInLocal(parse(text=" + Constants.quote(command) + "), envir=" + localEnv + ", envchar=\"" + localEnv + "\")\n";
	}

	public static String[] getPackages() {

		REXP exp = R.idleEval(".packages(all.available=TRUE)");
		if (exp == null) {
			return null;
		}

		return exp.asStringArray();
	}

	public static void help(String function) {
		// Uses eval, not idleEval.
		R.eval("help(\"" + function + "\")");
	}

	public static String makenames(String varname) {
		REXP exp = silentIdleEval("make.names(\"" + varname + "\")");
		if (exp == null) {
			return null;
		}

		return exp.asString();
	}

	/**
	 * Returns the file path and the delete flag joined by a backspace character, for example
	 * "x.txt\btrue". Returns null if the delete attribute is missing.
	 */
	public static String getHelpFile(String topic) {

		REXP helpFile = R.idleEval(".getHelpTextFile(\"" + topic + "\")");
		if (helpFile == null) {
			return null;
		}

		REXP del = helpFile.getAttribute("delete");
		if (del == null) {
			return null;
		}
		Boolean delete = del.asBool().isTRUE();

		String file = helpFile.asString();

		return file + '\b' + delete;
	}

	/**
	 * getErrorCheckCommand2 yields TRUE when setwd fails, so success is the FALSE case.
	 */
	public static boolean setWD(String wd) {

		REXP fail = R.eval(getErrorCheckCommand2("setwd(\"" + wd + "\")"));
		if (fail == null) {
			return false;
		}

		return fail.asBool().isFALSE();
	}

	public static SentenceInfo[] parseToNodes(File file) {
		return parseToNodesInternal(null, file);
	}

	public static SentenceInfo[] parseToNodes(String code) {
		return parseToNodesInternal(code, null);
	}

	/**
	 * code takes priority over file, and null is returned when both are null. Warnings are
	 * suppressed only on the code path.
	 */
	private static SentenceInfo[] parseToNodesInternal(String code, File file) {
		REXP codeInfos;
		if (code != null) {
			codeInfos = R.idleEval("suppressWarnings(try(parseToNodes(" + Constants.quote(code) + "), silent=TRUE))");
		} else if (file != null) {

			String filePath;
			try {
				// The canonical path is used with its separators replaced by Constants before
				// quoting; an IOException yields null.
				filePath = Constants.replaceFileSeparator(file.getCanonicalPath());
			} catch (IOException e) {
				return null;
			}
			codeInfos = R.idleEval("try(parseToNodes(file=" + Constants.quote(filePath) + "), silent=TRUE)");
		} else
			return null;

		if (codeInfos == null)
			return null;

		RVector codeInfoV = codeInfos.asVector();
		if (codeInfoV == null) {
			return null;
		}

		int nLine = codeInfoV.size();

		// Each result element becomes one SentenceInfo at the same index.
		SentenceInfo[] infos = new SentenceInfo[nLine];

		for (int i = 0; i < nLine; i++) {

			REXP codeInfo = codeInfoV.at(i);

			int type = codeInfo.getType();
			// A single element of any type other than 16 or 17 discards the whole parse.
			if (type != 16 && type != 17) {
				// invalid type

				return null;
			}

			RList funcInfo = codeInfo.asList();

			// An element without a line value also aborts the whole parse with null.
			REXP line_exp = funcInfo.at(KEY_LINE);
			if (line_exp == null)
				return null;

			String line = line_exp.asString();

			boolean isControl = false;
			// control is optional and counts as true only when it reads as a TRUE logical.
			REXP control = funcInfo.at(KEY_CONTROL);
			if (control != null) {
				RBool b = control.asBool();
				isControl = b != null && b.isTRUE();
			}

			String func = "";
			REXP function = funcInfo.at(KEY_FUNC);
			if (function != null)
				func = funcInfo.at(KEY_FUNC).asString();

			String syb = "";
			REXP symbol = funcInfo.at(KEY_SYMBOL);
			if (symbol != null)
				syb = symbol.asString();

			ArgListMod list = new ArgListMod();

			REXP args = funcInfo.at(KEY_ARGS);

			if (args != null) {

				RVector argsList = args.asVector();

				if (argsList != null) {

					Vector names = argsList.getNames();

					// Without names, every argument key is an empty string.
					boolean hasName = names != null && names.size() > 0;

					for (int j = 0; j < argsList.size(); j++) {

						String key = hasName ? names.get(j).toString() : "";
						String v = argsList.at(j).asString();
						list.add(new ArgEntry(key, v.trim()));
					}
				}
			}

			infos[i] = new SentenceInfo(line, syb, func, isControl, list);
		}

		return infos;
	}

	private static boolean checkCommandString(String command) {
		// Rejects null and whitespace-only strings, which callers turn into a null result.
		if (command == null || command.trim().length() < 1) {
			return false;
		}

		return true;
	}

	private static String getErrorCheckCommand2(String command) {
		// Evaluates to a single logical that is TRUE when the command raised an error.
		return "inherits(try(" + command + ", silent=TRUE), \"try-error\")";
	}
}
