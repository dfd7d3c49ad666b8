/*
 * Static helpers that build R source text as Java strings and read R text back into Java values.
 * Callers escape literals and names with the quoting methods, turn a flat name/value array into an
 * argument list with args, and wrap that in a call and an optional `<-` assignment with function
 * and assignFunction; override chains four such calls into one script. Other methods undo the
 * quoting, parse R booleans, and normalise paths, script titles and identifiers. The two
 * encoding-name maps are shared static state that is built on first use and then reused, and three
 * lookup sets are filled once by the static initializer at the end of the class.
 */
package com.cysalix.rflow.core.app.r.base;

import com.cysalix.rflow.core.util.ScriptBuilder;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static members and keeps no per-instance state, so nothing here needs an instance.
 */
public class RUtility {

    public static final String NEWLINE = "\n";
    /**
     * Char form of NEWLINE, used by toComment to test one character at a time.
     */
    public static final char NEWLINE_C = '\n';
    /**
     * This is the R literal for an empty string (two double-quote characters), not an empty Java
     * string; isEmptyString compares input against it.
     */
    public static String EMPTY_STRING = "\"\"";
    public static final String NULL = "NULL";
    public static final String TRUE = "TRUE";
    public static final String FALSE = "FALSE";
    public static final String NA = "NA";
    /**
     * The BROWSE_ strings are collected into BROWSER_COMMANDS by the static initializer; both "c"
     * and "cont" are accepted as the continue command.
     */
    public static final String BROWSE_NEXT = "n";
    public static final String BROWSE_CONTINUE = "c";
    public static final String BROWSE_CONTINUE_ = "cont";
    public static final String BROWSE_QUIT = "Q";
    public static final String BROWSE_STEP = "s";
    public static final String BROWSE_FINISH = "f";
    public static final String BROWSE_WHERE = "where";
    public static final String BROWSE_HELP = "help";
    public static final String RDATA_EXTENSION = "RData";
    /**
     * These sets are declared before the static block that fills them, so they already exist when
     * it runs during class initialisation.
     */
    private static final Set<String> OPERATORS = new HashSet<>();
    private static final Set<String> BROWSER_COMMANDS = new HashSet<>();
    private static final Set<String> KEYWORDS = new HashSet<>();
    /**
     * Both maps stay null until the first call to toREncoding or toJavaEncoding builds them; after
     * that the same map is reused.
     */
    private static Map<String, String> javaToREncoding; // javaEncoding -> REncoding
    private static Map<String, String> rToJavaEncoding; // REncoding -> JavaEncoding

    public static String globalEnv() {
        return "globalenv()";
    }

    /**
     * Adds at most one newline, so text already ending in "\n" is returned unchanged and ""
     * becomes "\n".
     */
    public static String appendNewLine(String text) {
        if (!text.endsWith(NEWLINE)) {
            text += NEWLINE;
        }
        return text;
    }

    /**
     * Removes only one trailing newline: "a\n\n" becomes "a\n".
     */
    public static String trimNewLine(String text) {
        if (text.endsWith(NEWLINE)) {
            text = text.substring(0, text.length() - NEWLINE.length());
        }
        return text;
    }

    /**
     * Prefixes every line with "#" plus indentWidth spaces and makes sure the result ends in a
     * newline; for example "a\nb" with width 1 gives "# a\n# b\n", and "" gives "# \n".
     */
    public static String toComment(String text, int indentWidth) {
        String indent = "";
        for (int i = 0; i < indentWidth; i++) {
            indent += " ";
        }

        StringBuilder commentText = new StringBuilder();
        commentText.append("#").append(indent);

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            commentText.append(c);

            // Skipping the prefix after a final newline stops an empty "#" line from being added
            // at the end.
            if (c == NEWLINE_C && (i != text.length() - 1)) {
                commentText.append("#").append(indent);
            }
        }
        return appendNewLine(commentText.toString());
    }

	/**
	 * A null or empty var yields the bare value with no `<-`.
	 */
	public static String assign(String var, String value) {
		StringBuilder sb = new StringBuilder();
		if (!StringUtils.isEmpty(var)) {
			sb.append(var).append(" <- ");
		}
		sb.append(value);
		return sb.toString();
	}

    public static String combineCharacters(Collection<String> values) {
        return combineCharacters(values.toArray(new String[values.size()]));
    }

    /**
     * Quotes each value and joins them in c(...), adding a line break after every fifth separator;
     * seven values give c("a", "b", "c", "d", "e", then a newline, then "f", "g"). No values give
     * "" rather than "c()".
     */
    public static String combineCharacters(String... values) {
        if (values.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("c(");
        for (int i = 0; i < values.length; i++) {
            sb.append(quote(values[i]));
            if (i != (values.length - 1)) {
                sb.append(", ");
                // i % 5 == 4 holds after the 5th, 10th, ... element, and only when another element
                // follows.
                if (i % 5 == 4) {
                    sb.append("\n");
                }
            }
        }
        sb.append(")");
        return sb.toString();
    }

    public static String combineCharactersBase(String... values) {
        String c = combineCharacters(values);
        // The base:: prefix is added only when there is something to prefix, so no values still
        // give "".
        return c.isEmpty() ? c : "base::" + c;
    }

    /**
     * Values are inserted raw, without quoting; a single value is still wrapped, so combine("x")
     * gives "c(x)".
     */
    public static String combine(String... values) {
        if (values.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("c(");
        for (int i = 0; i < values.length; i++) {
            sb.append(values[i]);
            if (i != (values.length - 1)) {
                sb.append(", ");
            }
        }
        sb.append(")");
        return sb.toString();
    }

    public static String combine(Collection<String> values) {
        if (values.isEmpty()) {
            return "";
        }
        // Unlike the array overload, a single value is returned bare without c(...).
        if (values.size() == 1) {
            return values.iterator().next();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("c(");
        for (Iterator<String> i = values.iterator(); i.hasNext(); ) {
            sb.append(i.next());
            if (i.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * ["param1", "value1", "param2", "value2"] -> "param1 = value1, param2 = value2"
     */
    public static String args(Collection<String> paramAndValue) {
        // Converts to an array and delegates, so the same pairing, de-duplication and skipping
        // rules apply.
        return args(paramAndValue.toArray(new String[paramAndValue.size()]));
    }

    /**
     * ["param1", "value1", "param2", "value2"] -> "param1 = value1, param2 = value2"
     */
    public static String args(String... paramAndValue) {
        // Every parameter slot needs a value slot; an odd count has no value for the last name.
        if (paramAndValue.length % 2 != 0) {
            throw new IllegalArgumentException("paramAndValues must be even length: paramAndValues.length % 2 != 0");
        }
        Set<String> appearedParams = new HashSet<>();
        Set<Integer> duplicatedParamIndexes = new HashSet<>();
        // Scans pairs from the end so that the last occurrence of a name wins: for
        // ["x","1","y","2","x","3"] index 0 is marked duplicate and the result is "y = 2, x = 3".
        for (int i = paramAndValue.length - 1; i >= 0 ; i -= 2) {
            final String param = paramAndValue[i - 1];
            // An empty name marks a positional argument; these are never treated as duplicates of
            // each other.
            if (param.isEmpty()) {
                continue;
            }
            if (appearedParams.contains(param)) {
                duplicatedParamIndexes.add(i - 1);
            } else {
                appearedParams.add(param);
            }
        }
        StringBuilder sb = new StringBuilder();
        // Output is built front to back, so the surviving pairs keep their original order.
        for (int i = 0; i < paramAndValue.length; i += 2) {
            if (duplicatedParamIndexes.contains(i)) {
                continue;
            }
            final String param = paramAndValue[i];
            final String value = paramAndValue[i + 1];
            // A pair with a null or empty value is dropped entirely, so callers can pass optional
            // arguments as "" and they vanish from the call.
            if (value == null || value.isEmpty()) {
                continue;
            }
            // Positional values are written alone; named ones as "name = value".
            sb.append(param.isEmpty() ? value : param + " = " + value);
            sb.append(", ");
        }
        if (sb.length() > 0) {
            // Removes the final ", "; if every pair was skipped the result is "".
            return sb.substring(0, sb.length() - 2);
        }
        return sb.toString();
    }

	public static String assignFunction(String var, String func, Collection<String> args) {
		// Converts to an array and delegates to the varargs overload.
		return assignFunction(var, func, args.toArray(new String[args.size()]));
	}
	
	/**
	 * args are name/value pairs as for args(), so duplicates and empty values are handled there; a
	 * null or empty var gives the call with no assignment.
	 */
	public static String assignFunction(String var, String func, String... args) {
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.isEmpty(var)) {
            sb.append(var).append(" <- ");
        }
        sb.append(function(func, args));
        return sb.toString();
	}
    /**
     * Mandatory pairs go first, then optional ones; since args keeps the last duplicate, an
     * optional pair with the same name replaces a mandatory one.
     */
    public static String assignFunction(String var, String func, List<String> optionalArgs, String... mandatoryArgs) {
        List<String> args = new ArrayList<>();
        Collections.addAll(args, mandatoryArgs);
        args.addAll(optionalArgs);
        return assignFunction(var, func, args);
    }

    /**
     * Takes an already formatted argument string and does no pairing or de-duplication; the
     * builder is sized for the two names plus two parentheses.
     */
    public static String func(String func, String args) {
        return new StringBuilder(func.length() + args.length() + 2)
                .append(func)
                .append("(")
                .append(args)
                .append(")")
                .toString();
    }

    /**
     * Formats paramAndValue as pairs through args and wraps them as a call.
     */
    public static String function(String func, Collection<String> paramAndValue) {
        return func + "(" + args(paramAndValue) + ")";
    }

	public static String function(String func, String... paramAndValue) {
		return func + "(" + args(paramAndValue) + ")";
	}

    /**
     * Same merge order as the assignFunction overload: mandatory pairs first, so a later optional
     * pair with the same name wins.
     */
    public static String function(String func, List<String> optionalArgs, String... mandatoryArgs) {
        List<String> args = new ArrayList<>();
        Collections.addAll(args, mandatoryArgs);
        args.addAll(optionalArgs);
        return func + "(" + RUtility.args(args) + ")";
    }

    /**
     * Strips surrounding backticks and undoes escaping by the same steps as unbacktick; a name not
     * wrapped in backticks, or a lone "`", is returned unchanged.
     */
    public static String removeBackticks(String name) {
        if (name.startsWith("`") && name.endsWith("`") && name.length() > 1) {
            if (name.length() == 2) {
                return "";
            } else {
                name = name.substring(1, name.length() - 1);
                // The patterns are regexes: \` becomes ` and then \\ becomes \, so `a\`b` yields
                // a`b.
                return name.replaceAll("\\\\`", "`").replaceAll("\\\\\\\\", "\\\\");
            }
        }
        return name;
    }

    /**
     * Wraps text in double quotes after escaping; a"b\c becomes "a\"b\\c".
     */
    public static String quote(String text) {
        StringBuilder sb = new StringBuilder();
        // Backslashes must be doubled first; doing quotes first would double the backslash just
        // added before each quote.
        text = text.replaceAll("\\\\", "\\\\\\\\"); // \ --> \\
        text = text.replaceAll("\"", "\\\\\""); // " --> \"

        sb.append("\"").append(text).append("\"");
        return sb.toString();
    }

    public static String unquote(String quoted) {
        // Only text that both starts and ends with a double quote and is longer than one character
        // is unwrapped; anything else, including a lone quote, comes back unchanged.
        if (quoted.startsWith("\"") && quoted.endsWith("\"") && quoted.length() > 1) {
            if (quoted.length() == 2) {
                return "";
            } else {
                quoted = quoted.substring(1, quoted.length() - 1);
                // Escaped quotes are restored first, then doubled backslashes are collapsed, so
                // "a\"b" yields a"b.
                quoted = quoted.replaceAll("\\\\\"", "\"");
                quoted = quoted.replaceAll("\\\\\\\\", "\\\\");
                return quoted;
            }
        }
        return quoted;
    }

    /**
     * Wraps a name in backticks after escaping, so my var becomes `my var` and a`b becomes `a\`b`.
     */
    public static String quoteWithBackticks(String name) {
        StringBuilder sb = new StringBuilder();

        // As in quote, backslashes are doubled before the backtick escape adds new ones.
        name = name.replaceAll("\\\\", "\\\\\\\\"); // \ --> \\
        name = name.replaceAll("`", "\\\\`"); // ` --> \`
        sb.append("`").append(name).append("`");
        return sb.toString();
    }

    public static String unbacktick(String backticked) {
        // Reverses quoteWithBackticks for text enclosed in backticks and longer than one
        // character; `` gives "".
        if (backticked.startsWith("`") && backticked.endsWith("`") && backticked.length() > 1) {
            if (backticked.length() == 2) {
                return "";
            } else {
                backticked = backticked.substring(1, backticked.length() - 1);
                backticked = backticked.replaceAll("\\\\`", "`");
                backticked = backticked.replaceAll("\\\\\\\\", "\\\\");
                return backticked;
            }
        }
        return backticked;
    }

    public static String path(String path) {
        // Turns the platform separator into '/'; on systems whose separator is already '/' the
        // text is unchanged.
        return path.replace(File.separatorChar, '/');
    }

    public static String quotedPath(String path) {
        // The separator is converted before quoting, so on Windows C:\d\x.csv becomes "C:/d/x.csv"
        // instead of getting doubled backslashes.
        return quote(path(path));
    }

    public static boolean toBoolean(String value) {
        // Matching is exact and case-sensitive: only TRUE, T, FALSE and F parse, so "true" or "NA"
        // throw IllegalArgumentException.
        if (value.equals("TRUE") || value.equals("T")) {
            return true;
        }
        if (value.equals("FALSE") || value.equals("F")) {
            return false;
        }
        throw new IllegalArgumentException("can not parse to boolean");
    }


    public static String toRBoolean(boolean value) {
        return value ? "TRUE" : "FALSE";
    }

    public static String replaceFileSeparatorRtoSystem(String path) {
        // Reverse of path: turns each '/' into the platform separator.
        return path.replace('/', File.separatorChar);
    }

    public static boolean isEmptyString(String text) {
        // Treats null, a Java empty string, and the R literals "" and '' all as empty.
        if (text == null || text.isEmpty()) {
            return true;
        }
        if (text.equals(RUtility.EMPTY_STRING) || text.equals("''")) {
            return true;
        }
        return false;
    }

    public static String toREncoding(Charset charset, String defaultEncoding) {
        // A null charset returns defaultEncoding without touching the map.
        if (charset == null) {
            return defaultEncoding; // default
        }
        if (javaToREncoding == null) {
            javaToREncoding = createJavatoREncodings();
        }
        String javaEncoding = charset.name();
        // Names not in the map pass through unchanged, so UTF-8 stays UTF-8; names mapped to ""
        // make this return "".
        return javaToREncoding.getOrDefault(javaEncoding, javaEncoding);
    }

    public static Charset toJavaEncoding(String quotedREncoding) {
        // Surrounding double quotes are removed first, so both "UTF16LE" with quotes and UTF16LE
        // without them are accepted.
        String rEncoding = unquote(quotedREncoding);

        if (rToJavaEncoding == null) {
            rToJavaEncoding = createRtoJavaEncodings();
        }
        // R aliases not in the map are tried as Java names directly.
        String javaEncoding = rToJavaEncoding.getOrDefault(rEncoding, rEncoding);
        try {
            return Charset.forName(javaEncoding);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a four-line R script that replaces functionName both in the package namespace and in
     * the attached package environment; functionBody is inserted as raw R code, while the names
     * are quoted.
     */
    public static String override(String functionName, String functionBody, String rPackageName, String rPackageNamespace) {
        final String quoted_functionName = RUtility.quote(functionName);
        final String packageEnv = "as.environment(" + RUtility.quote("package:" + rPackageName) + ")";
        final String quoted_rPackageNamespace = RUtility.quote(rPackageNamespace);
        ScriptBuilder overrideScript = new ScriptBuilder(NEWLINE);
        // The binding in the package environment is unlocked before the assignments and locked
        // again after them, since R refuses to assign to a locked binding.
        overrideScript.appendLn(RUtility.function("unlockBinding", "sym", quoted_functionName, "env", packageEnv));
        overrideScript.appendLn(RUtility.function("assignInNamespace", "x", quoted_functionName, "value", functionBody, "ns", quoted_rPackageNamespace));
        overrideScript.appendLn(RUtility.function("assign", "x", quoted_functionName, "value", functionBody, "envir", packageEnv));
        overrideScript.appendLn(RUtility.function("lockBinding", "sym", quoted_functionName, "env", packageEnv));
        return overrideScript.toString();
    }

    public static boolean isOperator(String text) {
        // Exact string match; besides infix operators the set also holds the opening brackets (,
        // {, [ and [[.
        return OPERATORS.contains(text);
    }

    public static String titleForScript(String command) {
        // Looks at no more than the first 100 characters.
        String cand = command.substring(0, Math.min(100, command.length()));
        // The pattern can match empty text, so its first match is always at the start: it removes
        // leading whitespace, one optional # and the whitespace after it.
        String cleaned = cand.replaceFirst("\\s*#?\\s*", "");
        boolean removed = cand.length() != cleaned.length();
        String title = cleaned;
        // Only when something was removed is the title cut at the first newline; "  # Load data\nx
        // <- 1" gives "Load data", while "x <- 1\ny" gives "x <- 1 y".
        if (removed) {
            int idx = title.indexOf('\n');
            if (idx >= 0) {
                title = title.substring(0, idx);
            }
        }
        return title.trim().replaceAll("\n", " ");
    }

    public static String suppressOutput(String expr) {
        // capture.output swallows anything the expression prints, ret keeps its value, and local
        // keeps ret out of the calling environment.
        return "local({capture.output(ret <- " + expr + "); ret})";
    }

    public static boolean isBrowserCommand(String cmd) {
        // Exact, case-sensitive match against the BROWSE_ commands.
        return BROWSER_COMMANDS.contains(cmd);
    }

    public static String extractName(String varNameOnly) {
        // Keeps the part after the last $, unbacktick-ed: df$`a b` gives a b; a $ at the very end
        // leaves the text unchanged.
        int idx = varNameOnly.lastIndexOf('$') + 1;
        if (idx > 0 && idx < varNameOnly.length()) {
            varNameOnly = unbacktick(varNameOnly.substring(idx));
        }
        if (varNameOnly.endsWith("]]")) {
            // For text ending in ]], takes what lies between the last [[ and the closing ]] and
            // strips double quotes from it, so x[["new"]] gives new.
            idx = varNameOnly.lastIndexOf("[[") + 2;
            if (idx > 0 && idx < (varNameOnly.length() - 2)) {
                // get var name except for caption [['new']]
                varNameOnly = unquote(varNameOnly.substring(idx, varNameOnly.length() - 2));
            }
        }
        return varNameOnly;
    }

    public static String evalq(String expr) {
        // Evaluates expr unevaluated in the caller's frame rather than in the frame where this
        // text is run.
        return "evalq(" + expr + ", envir = parent.frame())";
    }

    public static String evalq(String expr, String n) {
        // n is inserted as raw R text and selects how many frames up to evaluate.
        return "evalq(" + expr + ", envir = parent.frame(n = " + n + "))";
    }

    /**
     * Turns arbitrary text into a syntactic R name: "" gives X, "1abc" gives X1abc, "_a" gives
     * X_a, "my var" gives my.var, and "if" gives if.
     */
    public static String makeName(String src) {
        if (src.isEmpty()) {
            return "X";
        }
        StringBuilder result = new StringBuilder();
        boolean prependX = false;
        // A leading dot is kept, but a dot followed by a digit gets X in front, so ".5x" becomes
        // "X.5x"; a lone "." is left as is.
        if (src.charAt(0) == '.') {
            if (src.length() > 1) {
               prependX = isDigit(src.charAt(1));
            }
        } else if (!isAlphaNum(src.charAt(0)) || isDigit(src.charAt(0))) {
            prependX = true;
        }
        if (prependX) {
            result.append('X');
        }
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            // Every character other than '.', '_' or a letter or digit becomes '.'; letters and
            // digits are judged by Unicode, so accented letters survive.
            if (c != '.' && c != '_' && !isAlphaNum(c)) {
                result.append('.');
            } else {
                result.append(c);
            }
        }
        // Checked after replacement, so a result equal to a reserved word such as NA or function
        // gets a trailing dot.
        if (KEYWORDS.contains(result.toString())) {
            result.append('.');
        }
        return result.toString();
    }

    private static boolean isDigit(char ch) {
        // Only ASCII digits count here, unlike isAlphaNum, which accepts any Unicode digit.
        return ch >= '0' && ch <= '9';
    }

    private static boolean isAlphaNum(char c) {
        return Character.isAlphabetic(c) || Character.isDigit(c);
    }

    /**
     * Maps Java charset names to R spellings where the two differ; names equal in both need no
     * entry because toREncoding falls back to the Java name.
     */
    private static Map<String, String> createJavatoREncodings() {
        Map<String, String> encs = new HashMap<>();
        encs.put("windows-31j", "CP932");
        encs.put("x-IBM1025", "cp1025");
        encs.put("x-IBM737", "cp737");
        encs.put("x-IBM874", "cp874");
        encs.put("x-IBM875", "cp875");
        encs.put("x-IBM949", "cp949");
        encs.put("x-IBM950", "cp950");
        encs.put("x-Johab", "johab");
        encs.put("x-MacArabic", "MacArabic");
        encs.put("x-MacCentralEurope", "MacCentralEurope");
        encs.put("x-MacCroatian", "MacCroatian");
        encs.put("x-MacCyrillic", "MacCyrillic");
        encs.put("x-MacGreek", "MacGreek");
        encs.put("x-MacHebrew", "MacHebrew");
        encs.put("x-MacIceland", "MacIceland");
        encs.put("x-MacRoman", "MacRoman");
        encs.put("x-MacRomania", "MacRomania");
        encs.put("x-MacThai", "MacThai");
        encs.put("x-MacTurkish", "MacTurkish");
        encs.put("x-MacUkraine", "MacUkraine");
        encs.put("x-mswin-936", "ms936");
        encs.put("x-windows-50221", "cp50221");
        encs.put("x-windows-874", "windows-874");

        // The Java charsets from here on map to an empty string, so toREncoding returns "" for
        // them instead of the Java name.
        encs.put("CESU-8", "");
        encs.put("IBM1047", "");
        encs.put("IBM868", "");
        encs.put("IBM918", "");
        encs.put("ISO-2022-CN", "");
        encs.put("ISO-2022-JP-2", "");
        encs.put("JIS_X0201", "");
        encs.put("JIS_X0212-1990", "");
        encs.put("TIS-620", "");
        encs.put("x-Big5-HKSCS-2001", "");
        encs.put("x-Big5-Solaris", "");
        encs.put("x-euc-jp-linux", "");
        encs.put("x-EUC-TW", "");
        encs.put("x-eucJP-Open", "");
        encs.put("x-IBM1006", "");
        encs.put("x-IBM1046", "");
        encs.put("x-IBM1097", "");
        encs.put("x-IBM1098", "");
        encs.put("x-IBM1112", "");
        encs.put("x-IBM1122", "");
        encs.put("x-IBM1123", "");
        encs.put("x-IBM1124", "");
        encs.put("x-IBM1166", "");
        encs.put("x-IBM1364", "");
        encs.put("x-IBM1381", "");
        encs.put("x-IBM1383", "");
        encs.put("x-IBM300", "");
        encs.put("x-IBM33722", "");
        encs.put("x-IBM833", "");
        encs.put("x-IBM834", "");
        encs.put("x-IBM856", "");
        encs.put("x-IBM921", "");
        encs.put("x-IBM922", "");
        encs.put("x-IBM930", "");
        encs.put("x-IBM933", "");
        encs.put("x-IBM935", "");
        encs.put("x-IBM937", "");
        encs.put("x-IBM939", "");
        encs.put("x-IBM942", "");
        encs.put("x-IBM942C", "");
        encs.put("x-IBM943", "");
        encs.put("x-IBM943C", "");
        encs.put("x-IBM948", "");
        encs.put("x-IBM949C", "");
        encs.put("x-IBM964", "");
        encs.put("x-IBM970", "");
        encs.put("x-ISCII91", "");
        encs.put("x-ISO-2022-CN-CNS", "");
        encs.put("x-ISO-2022-CN-GB", "");
        encs.put("x-iso-8859-11", "");
        encs.put("x-JIS0208", "");
        encs.put("x-JISAutoDetect", "");
        encs.put("x-MacDingbat", "");
        encs.put("x-MacSymbol", "");
        encs.put("x-MS932_0213", "");
        encs.put("x-MS950-HKSCS", "");
        encs.put("x-MS950-HKSCS-XP", "");
        encs.put("x-PCK", "");
        encs.put("x-SJIS_0213", "");
        encs.put("x-UTF-16LE-BOM", "");
        encs.put("X-UTF-32BE-BOM", "");
        encs.put("X-UTF-32LE-BOM", "");
        encs.put("x-windows-50220", "");
        encs.put("x-windows-949", "");
        encs.put("x-windows-950", "");
        encs.put("x-windows-iso2022jp", "");
        return encs;
    }

    /**
     * Maps R spellings to Java charset names; several R aliases, such as BIG-5 and BIG-FIVE,
     * resolve to the same Java name.
     */
    private static Map<String, String> createRtoJavaEncodings() {
        Map<String, String> encs = new HashMap<>();
        encs.put("BIG-5", "Big5");
        encs.put("BIG-FIVE", "Big5");
        encs.put("CP932", "windows-31j");
        encs.put("iso_8859_13", "ISO-8859-13");
        encs.put("iso_8859_15", "ISO-8859-15");
        encs.put("iso_8859_2", "ISO-8859-2");
        encs.put("iso_8859_3", "ISO-8859-3");
        encs.put("iso_8859_4", "ISO-8859-4");
        encs.put("iso_8859_5", "ISO-8859-5");
        encs.put("iso_8859_6", "ISO-8859-6");
        encs.put("iso_8859_7", "ISO-8859-7");
        encs.put("iso_8859_8", "ISO-8859-8");
        encs.put("iso_8859_9", "ISO-8859-9");
        encs.put("ISO2022-JP", "ISO-2022-JP");
        encs.put("iso2022-kr", "ISO-2022-KR");
        encs.put("latin-9", "ISO-8859-15");
        encs.put("UTF16BE", "UTF-16BE");
        encs.put("UTF16LE", "UTF-16LE");
        encs.put("UTF32BE", "UTF-32BE");
        encs.put("UTF32LE", "UTF-32LE");
        return encs;
    }

    /**
     * Entries alternate between an encoding name and a second string that is empty for all but two
     * names, so readers must step through it two at a time.
     */
    public static final String[] JAVA_COMPATIBLE_ENCODINGS = new String[] {
            "ASCII",
            "",
            "Big5",
            "",
            "Big5-HKSCS",
            "",
            "CP932",
            "Windows Shift_JIS",
            "EUC-JP",
            "",
            "EUC-KR",
            "",
            "GB18030",
            "",
            "GB2312",
            "",
            "GBK",
            "",
            "IBM-Thai",
            "",
            "IBM00858",
            "",
            "IBM01140",
            "",
            "IBM01141",
            "",
            "IBM01142",
            "",
            "IBM01143",
            "",
            "IBM01144",
            "",
            "IBM01145",
            "",
            "IBM01146",
            "",
            "IBM01147",
            "",
            "IBM01148",
            "",
            "IBM01149",
            "",
            "IBM037",
            "",
            "IBM1026",
            "",
            "IBM273",
            "",
            "IBM277",
            "",
            "IBM278",
            "",
            "IBM280",
            "",
            "IBM284",
            "",
            "IBM285",
            "",
            "IBM290",
            "",
            "IBM297",
            "",
            "IBM420",
            "",
            "IBM424",
            "",
            "IBM437",
            "",
            "IBM500",
            "",
            "IBM775",
            "",
            "IBM850",
            "",
            "IBM852",
            "",
            "IBM855",
            "",
            "IBM857",
            "",
            "IBM860",
            "",
            "IBM861",
            "",
            "IBM862",
            "",
            "IBM863",
            "",
            "IBM864",
            "",
            "IBM865",
            "",
            "IBM866",
            "",
            "IBM869",
            "",
            "IBM870",
            "",
            "IBM871",
            "",
            "ISO-2022-JP",
            "",
            "ISO-2022-KR",
            "",
            "ISO-8859-1",
            "Latin 1",
            "ISO-8859-13",
            "",
            "ISO-8859-15",
            "",
            "ISO-8859-2",
            "",
            "ISO-8859-3",
            "",
            "ISO-8859-4",
            "",
            "ISO-8859-5",
            "",
            "ISO-8859-6",
            "",
            "ISO-8859-7",
            "",
            "ISO-8859-8",
            "",
            "ISO-8859-9",
            "",
            "KOI8-R",
            "",
            "KOI8-U",
            "",
            "MacArabic",
            "",
            "MacCentralEurope",
            "",
            "MacCroatian",
            "",
            "MacCyrillic",
            "",
            "MacGreek",
            "",
            "MacHebrew",
            "",
            "MacIceland",
            "",
            "MacRoman",
            "",
            "MacRomania",
            "",
            "MacThai",
            "",
            "MacTurkish",
            "",
            "MacUkraine",
            "",
            "Shift_JIS",
            "",
            "US-ASCII",
            "",
            "UTF-16",
            "",
            "UTF-16BE",
            "",
            "UTF-16LE",
            "",
            "UTF-32",
            "",
            "UTF-32BE",
            "",
            "UTF-32LE",
            "",
            "UTF-8",
            "",
            "cp1025",
            "",
            "cp50221",
            "",
            "cp737",
            "",
            "cp874",
            "",
            "cp875",
            "",
            "cp949",
            "",
            "cp950",
            "",
            "johab",
            "",
            "ms936",
            "",
            "windows-1250",
            "",
            "windows-1251",
            "",
            "windows-1252",
            "",
            "windows-1253",
            "",
            "windows-1254",
            "",
            "windows-1255",
            "",
            "windows-1256",
            "",
            "windows-1257",
            "",
            "windows-1258",
            "",
            "windows-31j",
            "",
            "windows-874",
            ""
    };

    static {
        // Runs once at class initialisation and fills the three lookup sets used by isOperator,
        // isBrowserCommand and makeName.
        Collections.addAll(OPERATORS, "+", "-", "*", "/", "%", "^", ">", ">=", "<", "<=", "==", "!=", "!", "&", "|", "~", "->", "<-", "$", ":", "%%", "%*%", "%/%", "%in%", "%o%", "%x%", "(", "{", "[", "[[");
        Collections.addAll(BROWSER_COMMANDS, BROWSE_NEXT, BROWSE_CONTINUE, BROWSE_CONTINUE_, BROWSE_QUIT, BROWSE_STEP, BROWSE_FINISH, BROWSE_WHERE, BROWSE_HELP);
        // Reserved words that makeName must not return unchanged; "..." is included even though
        // makeName cannot produce it.
        Collections.addAll(KEYWORDS, NULL, NA, TRUE, FALSE, "Inf", "NaN", "NA_integer_", "NA_real_", "NA_character_", "NA_complex_",
                "function", "while", "repeat", "for", "if", "in", "else", "next", "break", "...");
    }
}
