/*
 * Runs an R session through three abstract evaluation calls and builds R command strings on top of
 * them to set up a private attached environment, inspect objects, query help and packages, parse
 * code into statements and drive debugging. init must run first: it attaches the environment named
 * by env, sources rcommons.R into it, installs an error handler and then locks it, and later
 * methods reach that environment through getRflowEnvCommand. Each result comes back as an REXP and
 * is checked for type before conversion, so a null, mismatched or wrongly shaped value becomes
 * null, an empty array or a stated default instead of an exception. Methods ending in _Wait go
 * through eval, while most others use idleEval or timeoutEval, and the silent variants wrap the
 * command in try(..., silent = TRUE).
 */
package com.cysalix.rcommons.r;

import com.cysalix.rcommons.util.Platform;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPMismatchException;
import org.rosuda.REngine.RList;

public abstract class RClient {

	/**
	 * env is the search-path name under which init attaches the environment; every
	 * getRflowEnvCommand expression looks it up by this name.
	 */
	public RClient(String env) {
		this.env = env;
	}

	/**
	 * Subclasses decide how and when these run; callers in this class treat a null return as a
	 * failed evaluation.
	 */
	public abstract REXP eval(String script);
	public abstract REXP idleEval(String script);
	public abstract REXP timeoutEval(String script, long timeout);

	public abstract void startMainLoop() throws Exception;
	public abstract void stop(boolean breakMainLoop) throws Exception;
	public abstract void idle();
	public abstract void shutdown() throws Exception;

	private String env;
	private String getEnv() {
		return env;
	}

	/**
	 * The order matters: packages and options are loaded first, then the environment is attached,
	 * filled and locked, and platform options come last. rFileDir must hold rcommons.R and use
	 * forward slashes or escaped separators, since it is spliced into an R string.
	 */
	public void init(String rFileDir, boolean batchMode) {
		// Set before JavaGD is loaded below, so the package finds this Java class for its graphics
		// device.
		eval("Sys.setenv(\"JAVAGD_CLASS_NAME\"=\"com/cysalix/rcommons/ui/gd/GD\")");

		String[] packages = new String[]{
				"codetools"
				, "JavaGD"
		};
		for(int i=0; i<packages.length; i++) {
			// Each library call is wrapped in try so that a package that is not installed does not
			// stop init.
			eval("try(library(" + packages[i] + "), silent=TRUE)");
		}


		// Batch mode skips rJava and the X11 device option, and it also skips the pager and .jinit
		// step further down.
		if(!batchMode) {
			if(Platform.isLinux() || Platform.isMac()) {
				eval("library(rJava)");
			}
			if(Platform.isMac()) {
				eval("options(device = X11)");
			}
		}

		final String n = "\n";

		// A fresh hashed environment whose parent is the global environment is attached to the
		// search path, so code sourced into it can still see global objects.
		eval("attach(new.env(hash=TRUE, parent=.GlobalEnv), name=\"" + getEnv() + "\")");

		// eval(quote(...), envir=...) together with local=TRUE makes the definitions land in the
		// attached environment rather than in .GlobalEnv.
		eval("eval(quote(source(\"" + rFileDir + "/rcommons.R\", encoding=\"UTF-8\", local=TRUE)), envir=" + getRflowEnvCommand() + ")");

		// The handler sets .rflowErrorObject to TRUE, which isErrorOccurred reads. When
		// .rflowRecover is TRUE (see setRecover) and the frame is not the current debug
		// environment, it opens browser() in the frame that raised the error.
		eval("assign(\".rflowErrorHandler\", function(){" + n
				+ "	rflowEnv <- " + getRflowEnvCommand() + n
				+ "	" + n
				+ "	#set error object" + n
				+ "	try(assign(\".rflowErrorObject\", TRUE, envir=rflowEnv), silent=TRUE)" + n
				+ "	" + n
				+ "	#browse if .rflowRecover is set" + n
				+ "	recoverFlag <- get(\".rflowRecover\", envir=rflowEnv)" + n
				+ "	which <- -1" + n
				+ "	currentEnv <- get(\".rflowDebugEnvironment\", envir=rflowEnv)[[1]]" + n
				+ "	if(!is.null(recoverFlag) && recoverFlag && !identical(sys.frame(which), currentEnv)){" + n
				+ "		eval(substitute(browser(text = \".rflowRecover\", skipCalls = 3)), envir = sys.frame(which))" + n
				+ "	}" + n
				+ "	" + n
				+ "	invisible()" + n
				+ "}" + n
				+ ", envir = " + getRflowEnvCommand() + ")");


		// This must come after the assign above, because R finds .rflowErrorHandler by name
		// through the search path.
		eval("options(error=.rflowErrorHandler)");

		// The current device option is saved before it may be replaced by RflowGD below.
		eval("assign(\".deviceTemp\", options()$device, envir=" + getRflowEnvCommand() + ")");


		// isPackageInstalled returns null when the evaluation fails or times out, hence the null
		// and length checks.
		boolean[] isJavaGD = isPackageInstalled("JavaGD");
		if(isJavaGD != null && isJavaGD.length > 0 && isJavaGD[0]) {
			eval("options(device = RflowGD)");
		}

		// lockEnvironment without bindings=TRUE blocks new bindings but still lets existing ones
		// change. Later assign calls from clearErrorObject, setRecover, clearDebugEnv and
		// setGdSize therefore only work for names that exist at this point.
		eval("lockEnvironment(" + getRflowEnvCommand() + ")");


		// .jinit needs rJava, which is loaded above under the same platform and batchMode
		// condition.
		if(!batchMode && (Platform.isLinux() || Platform.isMac())) {
			eval("options(pager=.rflow.pager)");
			eval(".jinit(silent=TRUE)");
			eval("options(menu.graphics = FALSE)");
		}


		if(Platform.isWindowsFamily()) {
			// RFLOW_MAX_MEMORY is read in bytes and converted to megabytes for memory.limit, so
			// 2147483648 becomes 2048. The call is skipped when the variable does not parse as a
			// number.
			eval("if(!is.na(as.numeric(Sys.getenv(\"RFLOW_MAX_MEMORY\")))){suppressWarnings(memory.limit(floor(as.numeric(Sys.getenv(\"RFLOW_MAX_MEMORY\")))/1024/1024))}");
		}
	}


	/**
	 * Only the first element is read: TRUE maps to 1 and so to true. A null, non-logical or
	 * unconvertible value yields defaultValue.
	 */
	private static boolean rexpLogicalToBoolean(REXP rexp, boolean defaultValue) {
		if(rexp == null || !rexp.isLogical()) {
			return defaultValue;
		}
		try {
			return rexp.asInteger() > 0;
		} catch (REXPMismatchException e) {
			return defaultValue;
		}
	}

	public String getVersion() {
		// This uses the default 1000 timeout and returns an empty string, rather than null, on
		// failure.
		REXP exp = silentTimeoutEval("R.version.string");
		if(exp == null || !exp.isString()) {
			return "";
		}
		try {
			return exp.asString();
		} catch (REXPMismatchException e) {
			return "";
		}
	}

	/**
	 * Returns R source text, not an environment, for splicing into other commands.
	 */
	public String getRflowEnvCommand() {
		return "as.environment(\"" + getEnv() + "\")";
	}

	/**
	 * Builds an expression that reads obj from the attached environment only, with obj quoted as a
	 * string.
	 */
	public String get(String obj) {
		return "get(" + RUtility.quote(obj) + ", envir=" + getRflowEnvCommand() + ")";
	}

	public REXP silentIdleEval(String command) {
		return idleEval("try(" + command + ", silent = TRUE)");
	}

	public REXP silentTimeoutEval(String command) {
		// The value 1000 is passed unchanged to timeoutEval.
		return silentTimeoutEval(command, 1000);
	}

	public REXP silentTimeoutEval(String command, long timeout) {
		return timeoutEval("try(" + command + ", silent = TRUE)", timeout);
	}

	/**
	 * Any non-NULL value counts as an error, not only TRUE; clearErrorObject resets it to NULL.
	 */
	public boolean isErrorOccurred() {
		REXP e = idleEval(get(".rflowErrorObject"));
		if(e == null) {
			return false;
		}
		if(e.isNull()) {
			return false;
		}

		return true;
	}

	public void clearErrorObject() {
		idleEval("assign(\".rflowErrorObject\", NULL, envir = " + getRflowEnvCommand() + ")");
	}

	public void setRecover(boolean b) {
		idleEval("assign(\".rflowRecover\", " + RUtility.toRBoolean(b) + ", envir = " + getRflowEnvCommand() + ")");
	}

	public String getContinuePrompt() {
		REXP e = idleEval("getOption(\"continue\")");
		if(e != null && e.isString()) {
			try {
				return e.asString();
			} catch (REXPMismatchException e1) {
			}
		}
		// This falls back to R's default continuation prompt when the option cannot be read.
		return "+ "; //This is for unexpected error
	}

	/**
	 * Only returns the command; the caller evaluates it.
	 */
	public String checkBrowserCommand() {
		return ".rflowCheckBrowser(" + getRflowEnvCommand() + ")";
	}

	public boolean isBrowser_Wait() {
		// Unlike isErrorOccurred, the name is resolved through the search path with a blocking
		// eval rather than through get() on the attached environment.
		REXP e = eval(".rflowBrowserObject");
		if(e == null) {
			return false;
		}
		if(e.isNull()) {
			return false;
		}

		return true;
	}

	public String getWorkingDirectory() {
		// A working directory marked as UTF-8 is converted to the locale charset; any failure
		// returns null.
		REXP wdEXP = silentTimeoutEval("ifelse(Encoding(getwd())==\"UTF-8\", iconv(getwd(), \"UTF-8\", localeToCharset()), getwd())");
		if(wdEXP != null && wdEXP.isString()) {
			try {
				return wdEXP.asString();
			} catch (REXPMismatchException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * .rflowCurrentCall is expected to be a list of character vectors. This returns the first
	 * string of the first entry and null for any other shape.
	 */
	public String getCurrentCall() {
		REXP e = idleEval(get(".rflowCurrentCall"));
		if(e == null) {
			return null;
		}
		if(e.isNull()) {
			return null;
		}
		if(!e.isList()) {
			return null;
		}

		try {
			RList list = e.asList();
			REXP value = list.at(0);
			if(value == null) {
				return null;
			}
			if(!value.isString()) {
				return null;
			}
			String[] call = value.asStrings();
			if(call == null || call.length < 1) {
				return null;
			}
			return call[0];
		} catch (REXPMismatchException e1) {
			return null;
		}
	}

	/**
	 * Gives the first string of every entry in order. A single malformed entry makes the whole
	 * result null, while an empty list gives an empty array.
	 */
	public String[] getCurrentCalls() {
		REXP e = idleEval(get(".rflowCurrentCall"));
		if(e == null) {
			return null;
		}
		if(e.isNull()) {
			return null;
		}
		if(!e.isList()) {
			return null;
		}

		try {
			RList list = e.asList();
			LinkedList<String> calls = new LinkedList<String>();
			for(int i=0; i<list.size(); i++){
				REXP value = list.at(i);
				if(value == null) {
					return null;
				}
				if(!value.isString()) {
					return null;
				}
				String[] call = value.asStrings();
				if(call == null || call.length < 1) {
					return null;
				}
				calls.add(call[0]);
			}
			return calls.toArray(new String[calls.size()]);
		} catch (REXPMismatchException e1) {
			return null;
		}
	}

	public void clearBrowserObject() {
		idleEval("assign(\".rflowBrowserObject\", NULL, envir = " + getRflowEnvCommand() + ")");
	}

	public void clearDebugEnv() {
		idleEval("assign(\".rflowDebugEnvironment\", NULL, envir = " + getRflowEnvCommand() + ")");
	}

	public void setDebugConstant_Wait(boolean b) {
		eval("assign(\".RFLOW_DEBUG\", " + RUtility.toRBoolean(b) + ", envir = " + getRflowEnvCommand() + ")");
	}

	/**
	 * Returns the parse error message, or null when the code parses, because a successful parse
	 * yields a logical TRUE and not a string. For example, "f(" returns R's message. s must be
	 * non-null.
	 */
	public String checkSyntax(String s) {
		if(s.length() < 1) {
			return null;
		}

		REXP e = idleEval("tryCatch(is.expression(parse(text=" + RUtility.quote(s) + ")), error=function(e){conditionMessage(e)})");
		if(e == null) {
			return null;
		}
		if(e.isString()) {
			try {
				return e.asString();
			} catch (REXPMismatchException e1) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * The list is read by position: element 0 is a character vector of names, element 1 an integer
	 * vector of positions and element 2 a character vector of search names. A missing element or
	 * wrong type gives null.
	 */
	private RObjectNameSet supportListREXP2NameSet(REXP rexp) {
		if(rexp == null) {
			return null;
		}
		if(!rexp.isList()) {
			return null;
		}

		try {
			RList list = rexp.asList();
			REXP names = list.at(0);
			REXP pos = list.at(1);
			REXP searchNames = list.at(2);
			if(names == null || pos == null || searchNames == null) {
				return null;
			}

			if(!names.isString() || !pos.isInteger() || !searchNames.isString()) {
				return null;
			}

			return new RObjectNameSet(names.asStrings(), pos.asIntegers(), searchNames.asStrings());
		} catch (REXPMismatchException e) {
			return null;
		}
	}

	public RObjectNameSet supportList(String s) {
		// Null or blank s gives null; otherwise s is placed between literal double quotes in the R
		// call.
		if(!checkCommandString(s)) {
			return null;
		}
		REXP cmds = silentIdleEval(".rflowSupportCommand(\"" + s + "\")");
		return supportListREXP2NameSet(cmds);
	}

	public RObjectNameSet supportListGlobal(String s) {
		// A null prefix is treated as an empty one here instead of being rejected.
		if(s == null) {s = "";}
		REXP cmds = silentIdleEval(".rflowSupportCommand(\"" + s +"\", envir=.GlobalEnv)");
		return supportListREXP2NameSet(cmds);
	}


	//low level
	public String[] names(String object) {
		// Null or empty input, objects without names and conversion failures all give an empty
		// array rather than null.
		if(StringUtils.isEmpty(object)) {
			return ArrayUtils.EMPTY_STRING_ARRAY;
		}

		REXP names = silentIdleEval("names(" + object + ")");
		if(names != null && names.isString()) {
			try {
				return names.asStrings();
			} catch (REXPMismatchException e) {
				return ArrayUtils.EMPTY_STRING_ARRAY;
			}
		}
		return ArrayUtils.EMPTY_STRING_ARRAY;
	}

	//low level
	public ArgListMod argListChar(String function) {
		// Quoting the name makes R look the function up by string instead of evaluating the
		// argument as an expression.
		return argList(RUtility.quote(function));
	}

	//low level
	public ArgListMod argList(String function) {
		// The result lists formals in order. Each default is a character vector joined by newlines
		// and trimmed, so c("a", "b") becomes "a\nb". Any entry that is not character makes the
		// whole result null.
		if(!checkCommandString(function)) {
			return null;
		}

		//R function formals() returns arguments of a function.
		//If the function is a primitive one, function formals() returns NULL.
		REXP formals = silentIdleEval(".rflowGetFormals(" + function + ")");
		if(formals == null) {
			return null;
		}

		if(!formals.isList()) {
			return null;
		}

		try {
			RList list = formals.asList();
			ArgListMod argList = new ArgListMod();
			String[] keys = list.keys();
			for(int i=0; i<keys.length; i++){
				String key = keys[i];
				REXP item = list.at(i);
				if(item == null) {
					return null;
				}
				if(!item.isString()) {
					return null;
				}
				String[] values = item.asStrings();
				String value = "";
				for(String v : values) {
					value = value + v + "\n";
				}
				argList.add(new ArgEntry(key, value.trim()));
			}
			return argList;
		} catch (REXPMismatchException e) {
			return null;
		}
	}

	//low level
	public String[] getAllVars(String expression) {
		if(!checkCommandString(expression)) {
			return null;
		}

		// Wrapping the text in expression() lets all.vars collect names without evaluating the
		// code.
		REXP vars = idleEval("all.vars(expression(" + expression + "))");
		if(vars == null) {
			return null;
		}
		if(!vars.isString()) {
			return null;
		}

		try {
			return vars.asStrings();
		} catch (REXPMismatchException e) {
			return null;
		}
	}

	//low level
	public String[] getLocalVariables(String function) {
		if(!checkCommandString(function)) {
			return null;
		}

		REXP locals = idleEval(".rflowFindLocals(" + function + ")");
		if(locals == null) {
			return null;
		}
		if(!locals.isList()) {
			return null;
		}

		try {
			RList list = locals.asList();
			// The local variables are taken from the list element named "variables"; other
			// elements are ignored.
			REXP variables = list.at("variables");
			if(variables == null) {
				return null;
			}
			if(!variables.isString()) {
				return null;
			}
			return variables.asStrings();
		} catch (REXPMismatchException e) {
			return null;
		}
	}

	//low level
	public String getClearObjectsCommand() {
		return ".clearObjects()";
	}

	//low level
	public String[] getObjectsFiltered(String filter) {
		// filter is spliced as R code, not quoted, so it must be a function expression or the name
		// of a function.
		REXP objects = idleEval(".rflowGetObjectsFiltered(FILTERFUN=" + filter + ")");
		if(objects == null || !objects.isString()) {
			return null;
		}
		try {
			return objects.asStrings();
		} catch (REXPMismatchException e) {
			return null;
		}
	}

	public Integer getLength(String obj) {
		// Only an integer result is accepted; a double result from R also gives null.
		REXP exp = silentTimeoutEval(".rflowGetLength(" + obj + ")");
		if(exp == null || !exp.isInteger()) {
			return null;
		}
		try {
			return exp.asInteger();
		} catch (REXPMismatchException e) {
			return null;
		}
	}

	/**
	 * rexp must be non-null. Six named fields must all be present with exact types: type, class
	 * and tip as strings, flag and dim as integers, and validname as logical. flag keeps its first
	 * value and dim keeps all values.
	 */
	private RObject rexp2RObject(REXP rexp, RObject parent, String name, boolean nameIsIndex, int index) {
		try {
			if(!rexp.isList()) {
				return null;
			}
			RList l = rexp.asList();
			REXP type = l.at("type");
			REXP clas = l.at("class");
			REXP flag = l.at("flag");
			REXP dim = l.at("dim");
			REXP tip = l.at("tip");
			REXP validname = l.at("validname");

			if(type == null || clas == null || flag == null || dim == null || tip == null || validname == null) {
				return null;
			}
			if(!type.isString() || !clas.isString() || !flag.isInteger() || !dim.isInteger() || !tip.isString() || !validname.isLogical()) {
				return null;
			}

			return new RObject(parent, name, type.asString(), clas.asString(), flag.asInteger(), dim.asIntegers(), tip.asString(), validname.asInteger() > 0, nameIsIndex, index);
		} catch (REXPMismatchException e) {
			return null;
		}
	}

	public RObject updateObject(RObject obj) {
		// Index names are passed as they are, so R indexes by number, while ordinary names are
		// quoted.
		REXP object = silentIdleEval(RUtility.function(".rflowGetObject", "obj", obj.getFullName(), "name", obj.isIndexName() ? obj.getName(false) : RUtility.quote(obj.getName(false))));
		if(object == null) {
			return null;
		}
		return rexp2RObject(object, obj.getParent(), obj.getName(false), obj.isIndexName(), obj.getIndex());
	}

	public RObject getObject(String obj) {
		// Backticks are stripped so that the quoted name passed as "name" matches the plain object
		// name.
		obj = RUtility.removeBackticks(obj);
		REXP object = silentIdleEval(RUtility.function(".rflowGetObject", "obj", obj, "name", RUtility.quote(obj)));
		if(object == null) {
			return null;
		}
		return rexp2RObject(object, null, obj, false, 0);
	}

	/**
	 * Returns children of parent, or top-level objects when parent is null, and null for an atomic
	 * parent. Entries that fail conversion are dropped silently, so the array can be shorter than
	 * R's list.
	 */
	public RObject[] getObjects(RObject parent, boolean allNames, int limit) {
		String p = "";
		if(parent != null) {
			if(parent.isAtomic()) {
				return null;
			}
			p = "parent=" + parent.getFullName() + ", ";
		}

		REXP objects = silentTimeoutEval(".rflowGetObjects(" + p + "all.names=" + RUtility.toRBoolean(allNames) + ", limit=" + limit + ")");
		if(objects == null) {
			return null;
		}

		if(!objects.isList()) {
			return null;
		}


		try {
			// Duplicate names are tracked only for parents of type "list"; the flag is written
			// back to parent at the end.
			boolean checkNameDuplicate = parent != null && parent.getType().equals("list");
			boolean nameDuplicate = false;
			HashSet<String> nameSet = new HashSet<String>();

			RList objVector = objects.asList();
			List<RObject> robjList = new ArrayList<RObject>();

			Vector names = objVector.names;
			boolean isNames = names != null;
			for(int i=0; i<objVector.size(); i++){
				// Without a names vector, each entry is named by its 1-based position.
				String name = isNames ? (String) names.get(i) : String.valueOf(i + 1);
				boolean nameIsEmpty = StringUtils.isEmpty(name);
				boolean nameIsIndex = !isNames || nameIsEmpty;
				// Empty names are excluded from the duplicate check, and checking stops after the
				// first duplicate.
				if(checkNameDuplicate && isNames && !nameDuplicate && !nameIsEmpty) { // for nameDuplicate information on e.g. "", " ", "a"
					if(!nameSet.add(name)) {
						nameDuplicate = true;
					}
				}
				// An empty name is replaced by its position and marked as an index name, so "" at
				// position 3 becomes "3".
				if(nameIsEmpty) {
					name = String.valueOf(i + 1);
				}
				RObject robj = rexp2RObject(objVector.at(i), parent, name, nameIsIndex, i + 1);
				if(robj != null) {
					robjList.add(robj);
				}
			}

			REXP overlimit = objects.getAttribute("overlimit");
			// A nonzero overlimit is taken as the total count. One placeholder row is added;
			// overlimit 150 with limit 100 gives "50 more objects".
			if(overlimit != null && overlimit.isInteger() && overlimit.asInteger() != 0) {
				robjList.add(new RObject(parent, (overlimit.asInteger() - limit) + " " + "more objects", "", "", 0, null, "", true, false, 0));
			}

			if(checkNameDuplicate) {
				parent.setDuplicateName(nameDuplicate);
			}

			return robjList.toArray(new RObject[0]);
		} catch (REXPMismatchException e) {
			return null;
		}
	}

	public String[] getPackages() {
		// all.available=TRUE lists every package found in the library paths, not only the attached
		// ones.
		REXP exp = idleEval(".packages(all.available=TRUE)");
		if(exp == null || !exp.isString()) {
			return null;
		}
		try {
			return exp.asStrings();
		} catch (REXPMismatchException e) {
			return null;
		}
	}

	public String deparse(String expr, int width_cutoff) {
		// Each deparsed line is given a trailing newline, so the result ends with "\n".
		REXP exp = silentTimeoutEval(RUtility.function("deparse", "expr", expr, "width.cutoff", Integer.toString(width_cutoff)));
		if(exp == null || !exp.isString()) {
			return null;
		}
		String[] lines;
		try {
			lines = exp.asStrings();
		} catch (REXPMismatchException e) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for(String line : lines) {
			sb.append(line);
			sb.append("\n");
		}
		return sb.toString();
	}

	public String evalToString(String quotedString) {
		// The argument is evaluated as R code and the first element of a character result is
		// returned.
		REXP exp = silentTimeoutEval(quotedString);
		if(exp == null || !exp.isString()) {
			return null;
		}
		try {
			return exp.asString();
		} catch (REXPMismatchException e) {
			return null;
		}
	}

	public boolean exists(String object) {
		REXP exists = silentTimeoutEval("exists(" + RUtility.quote(object) + ")");
		// false when the check fails or times out.
		return rexpLogicalToBoolean(exists, false);
	}

	public boolean isAtomicLengthOne(String object) {
		// Defaults to true, so an object that cannot be checked is treated as atomic with length
		// at most one.
		REXP exp = silentTimeoutEval("is.atomic(" + object + ") && length(" + object + ") <= 1");
		return rexpLogicalToBoolean(exp, true);
	}

	public boolean isHelp(String topic) {
		// The query asks whether help is absent, so the default of true on failure means no help
		// is reported.
		REXP noHelp = silentTimeoutEval("length(help(" + RUtility.quote(topic) + ")) == 0");
		return !rexpLogicalToBoolean(noHelp, true);
	}

	public String getHtmlHelp(String topic, boolean dynamic) {
		// A result of length 0 or 1 is treated as no help; longer results are joined with
		// newlines.
		String f = RUtility.function(".rflowGetHtmlHelp", "topic", RUtility.quote(topic), "dynamic", RUtility.toRBoolean(dynamic));
		REXP help = silentTimeoutEval(f);
		if(help != null && help.isString()) {
			try {
				String[] lines = help.asStrings();
				//sometimes help function returns null string vector (length=1)
				if(lines == null || lines.length <= 1) {
					return null;
				}
				StringBuilder sb = new StringBuilder();
				for(int i=0; i<lines.length; i++) {
					sb.append(lines[i]);
					sb.append("\n");
				}
				return sb.toString();
			} catch (REXPMismatchException e) {
			}
		}
		return null;
	}

	public boolean isFunction(String name, int pos) {
		// Positions below 1 are raised to 1 because get(pos=) counts search-path positions from 1.
		if(pos < 1) {
			pos = 1;
		}
		String get = RUtility.function("get", "", RUtility.quote(name), "pos", Integer.toString(pos));
		String isFunction = RUtility.function("is.function", "", get);
		REXP f = silentIdleEval(isFunction);
		return rexpLogicalToBoolean(f, false);
	}

	public boolean isDataframe(String name) {
		String get = RUtility.function("get", "", RUtility.quote(name));
		String f = RUtility.function("is.data.frame", "", get);
		REXP d = silentIdleEval(f);
		return rexpLogicalToBoolean(d, false);
	}

	public String makenames(String varname) {
		// varname is placed between literal double quotes.
		REXP exp = silentIdleEval("make.names(\"" + varname + "\")");
		if(exp == null || !exp.isString()) {
			return null;
		}
		try {
			return exp.asString();
		} catch (REXPMismatchException e) {
			return null;
		}

	}

	public String[] readHeader(File file, String sep) {
		String rFile = RUtility.replaceFileSeparator(file.getAbsolutePath());
		// scan reads only the first line, split at sep, as character values; the path first goes
		// through RUtility.replaceFileSeparator.
		REXP exp = silentIdleEval(RUtility.function("scan", "file", RUtility.quote(rFile), "sep", RUtility.quote(sep), "nlines", "1", "what", RUtility.EMPTY_STRING, "na.strings", RUtility.EMPTY_STRING, "quiet", "TRUE"));
		if(exp == null || !exp.isString()) {
			return null;
		}
		try {
			return exp.asStrings();
		} catch (REXPMismatchException e) {
			return null;
		}
	}

	public boolean setWD_Wait(String wd) {
		// The inner command yields TRUE when setwd raised an error. A failed evaluation defaults
		// to "failed", and the method returns true only on success.
		REXP fail = eval(getErrorCheckCommand2("setwd(\"" + wd + "\")"));
		return !rexpLogicalToBoolean(fail, true);
	}

	public void setConsoleWidth(int width) {
		idleEval("options(width=" + width + ")");
	}

	public boolean isOpeningDevice_Wait() {
		// Device 1 is R's null device, so any other current device means one is open.
		REXP isDevice = eval("dev.cur() != 1");
		return rexpLogicalToBoolean(isDevice, false);
	}

	public boolean isDebugCommand(String c) {
		// The input is trimmed first, then compared exactly with getDebugCommand, comment
		// included.
		c = c.trim();
		return c.equals(getDebugCommand());
	}

	public String getDebugCommand() {
		// The inserted browser call stops only while the environment is attached and .RFLOW_DEBUG
		// is TRUE (see setDebugConstant_Wait). Otherwise expr is FALSE and nothing happens.
		return "browser(expr=ifelse(" + RUtility.quote(getEnv()) + " %in% search(), .RFLOW_DEBUG, FALSE)) #inserted by rflow for debug";
	}

	public SentenceInfo[] parseToNodes(File file, boolean keep_source) {
		return parseToNodesInternal(null, file, keep_source);
	}

	public SentenceInfo[] parseToNodes(String code, boolean keep_source) {
		return parseToNodesInternal(code, null, keep_source);
	}

	/**
	 * Exactly one source is used: code is checked first, then file, and with neither the result is
	 * null. Each R entry must be a list with a character "line"; the other fields fall back to
	 * null, false or empty strings.
	 */
	private SentenceInfo[] parseToNodesInternal(String code, File file, boolean keep_source) {
		REXP codeInfos;
		if(code != null) {
			String[] lines = code.split("\n");
			// Java's split drops trailing empty strings, so input made only of newlines, such as
			// "\n\n", gives zero lines.
			if(lines.length == 0) {
				return null;
			}
			codeInfos = idleEval("suppressWarnings(try(parseToNodes(" + RUtility.combineCharacters(lines) + ", keep.source=" + RUtility.toRBoolean(keep_source) + "), silent=TRUE))");
		} else if(file != null) {
			String filePath;
			try {
				// A canonical path is used, and an IOException while resolving it gives null.
				filePath = RUtility.replaceFileSeparator(file.getCanonicalPath());
			} catch (IOException e) {
				return null;
			}
			codeInfos = idleEval("try(parseToNodes(file=" + RUtility.quote(filePath) + ", keep.source=" + RUtility.toRBoolean(keep_source) + "), silent=TRUE)");
		} else {
			return null;
		}
		if(codeInfos == null || !codeInfos.isList()) {
			return null;
		}
		try {
			RList codeInfoV = codeInfos.asList();
			int nLine = codeInfoV.size();
			SentenceInfo[] infos = new SentenceInfo[nLine];
			for(int i=0; i<nLine; i++) {
				REXP codeInfo = codeInfoV.at(i);
				if(codeInfo == null) {
					return null;
				}
				if(!codeInfo.isList()) {
					return null;
				}
				RList funcInfo = codeInfo.asList();
				REXP line_exp = funcInfo.at(KEY_LINE);
				if(line_exp == null || !line_exp.isString()) {
					return null;
				}
				String line = line_exp.asString();
				String srcline = null;
				REXP srcline_exp = funcInfo.at(KEY_SRCLINE);
				if(srcline_exp != null && srcline_exp.isString()) {
					srcline = srcline_exp.asString();
				}

				int[] srcref = null;
				REXP srcref_exp = funcInfo.at(KEY_SRCREF);
				if(srcref_exp != null && srcref_exp.isInteger()) {
					srcref = srcref_exp.asIntegers();
				}

				boolean isControl = false;
				REXP control = funcInfo.at(KEY_CONTROL);
				if(control != null && control.isLogical()) {
					isControl = control.asInteger() > 0;
				}

				String func = "";
				REXP function = funcInfo.at(KEY_FUNC);
				if(function != null && function.isString()) {
					func = function.asString();
				}

				String syb = "";
				REXP symbol = funcInfo.at(KEY_SYMBOL);
				if(symbol != null && symbol.isString()) {
					syb = symbol.asString();
				}

				ArgListMod list = new ArgListMod();
				REXP args = funcInfo.at(KEY_ARGS);
				if(args != null && args.isList()) {
					RList argsList = args.asList();
					Vector names = argsList.names;
					boolean hasName = names != null && names.size() > 0;
					// Names come from the list's names vector, or "" when there is none. Reading
					// stops at the first null or non-string argument, keeping the earlier ones.
					for (int j=0; j<argsList.size(); j++) {
						String key = hasName ? names.get(j).toString() : "";
						REXP item = argsList.at(j);
						if(item == null || !item.isString()) {
							break;
						}
						String v = item.asString();
						list.add(new ArgEntry(key, v.trim()));
					}
				}

				infos[i] = new SentenceInfo(line, syb, func, isControl, list, srcline, srcref);
			}
			return infos;
		} catch (REXPMismatchException e) {
			return null;
		}
	}

	//Data

	private static final String KEY_LINE = "line";
	private static final String KEY_FUNC = "func";
	private static final String KEY_ARGS = "args";
	private static final String KEY_SYMBOL = "symbol";
	private static final String KEY_CONTROL = "control";
	private static final String KEY_SRCLINE = "srcline";
	private static final String KEY_SRCREF = "srcref";

	//Utility

	private static boolean checkCommandString(String command) {
		if(command != null && command.trim().length() >= 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Evaluates to TRUE exactly when the command raised an R error, because try returns a
	 * try-error object in that case.
	 */
	private static String getErrorCheckCommand2(String command) {
		return "inherits(try(" + command + ", silent=TRUE), \"try-error\")";
	}

	//GD ONLY
	public void gdResize(int devNumber) {
		// Calls JavaGD's native resize routine for the given device number; errors are swallowed
		// by try.
		silentIdleEval(".C(\"javaGDresize\", as.integer(" + devNumber + "))");
	}

	public void gdDevOff_Wait(int devNumber) {
		eval("try(dev.off(" + devNumber + "), silent=TRUE)");
	}

	public void setGdSize(int width, int height) {
		// This stores c(width, height) as .RFLOW_GD_SIZE in the locked environment, so the name
		// must already exist there.
		silentIdleEval(RUtility.function("assign", "", RUtility.quote(".RFLOW_GD_SIZE"), "", "c(" + width + ", " + height + ")", "envir", getRflowEnvCommand()));
	}
	//GD ONLY END

	public boolean[] isPackageInstalled(String ... packageNames) {
		REXP val = timeoutEval(RUtility.combineCharacters(packageNames) + " %in% rownames(installed.packages())", 500);
		if(val != null && val.isLogical()) {
			try {
				int[] values = val.asIntegers();
				boolean[] b = new boolean[values.length];
				for(int i=0; i<b.length; i++) {
					b[i] = values[i] > 0;
				}
				return b;
			} catch (REXPMismatchException e) {
			}
		}
		return null;
	}

	public Map<String, String> getPackageVersions(String ... packageNames) {
		String packages = RUtility.combineCharacters(packageNames);
		// Column 3 of installed.packages() is Version; the result's names are the package names
		// taken from the row names.
		String script = "installed.packages()[which(rownames(installed.packages()) %in% " + packages + "), 3]";
		REXP val = timeoutEval(script, 500);
		Map<String, String> map = new HashMap<String, String>();
		if(val != null && val.isString()) {
			REXP attrs = val.getAttribute("names");
			if(attrs != null && attrs.isString()) {
				try {
					String[] names = attrs.asStrings();
					String[] versions = val.asStrings();
					// Pairing stops at the shorter array. A package installed in several libraries
					// appears more than once, and the later version overwrites the earlier one in
					// the map.
					int len = Math.min(versions.length, names.length);
					for(int i=0; i<len; i++) {
						map.put(names[i], versions[i]);
					}
				} catch (REXPMismatchException e) {
				}
			}
		}
		return map;
	}
}
