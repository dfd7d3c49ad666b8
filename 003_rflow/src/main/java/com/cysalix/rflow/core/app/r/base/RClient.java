/*
 * Connects Java code to an R session. Concrete subclasses supply the evaluation primitives (eval,
 * idleEval, timeoutEval) and the lifecycle methods. Every other method here builds R source text,
 * runs it through those primitives and converts the returned REXP with the static rexpTo* helpers,
 * which turn nulls, wrong types and mismatch exceptions into caller-supplied defaults. init must
 * run first: it attaches a named helper environment, fills it, installs an R error handler and
 * locks the environment, and only then sets initialized. A static RJavaInterface shared by all
 * instances receives the calls that the R error handler makes back into this class. The
 * ItemManager methods are handed to an ItemManagerSupport.
 */
package com.cysalix.rflow.core.app.r.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.console.BasicCommand;
import com.cysalix.rflow.core.app.r.console.Command;
import com.cysalix.rflow.core.base.DevelSettings;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.util.Platform;
import com.cysalix.rflow.ui.common.item.Item;
import com.cysalix.rflow.ui.common.item.ItemEvent;
import com.cysalix.rflow.ui.common.item.ItemEventHandler;
import com.cysalix.rflow.ui.common.item.ItemManager;
import com.cysalix.rflow.ui.common.item.ItemManagerSupport;
import com.cysalix.rflow.ui.common.item.ItemName;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPMismatchException;
import org.rosuda.REngine.REngineException;
import org.rosuda.REngine.RList;

/**
 * Only the abstract methods reach R directly. All other methods compose R code and route it
 * through eval, idleEval or timeoutEval, so changing one primitive changes every helper built on
 * it.
 */
public abstract class RClient implements ItemManager {

    /**
     * Packages the client depends on. init and initRJava check for JavaGD and rJava by name with
     * .packages(all.available = TRUE) before using them, so a missing package skips those steps
     * instead of raising.
     */
    public static final RPackage[] PACKAGES = new RPackage[] {
            new RPackage("codetools", true, false),
            new RPackage("JavaGD", true, false),
            new RPackage("rJava", true, false)
    };
    /**
     * Search-path name under which init attaches the helper environment. With the default env,
     * getRflowEnvCommand turns it into as.environment(".RflowEnv"), and init also stores the
     * environment inside itself under this name.
     */
    public static final String RFLOW_ENV = ".RflowEnv";
    /**
     * R expression for the container of per-preview child environments. createNewPreviewEnv,
     * recreatePreviewEnv and clearPreviewEnv all address it through envir=, so it must already
     * exist in R when they run.
     */
    public static final String PREVIEW_ENV = ".PREVIEW_ENV";

    /**
     * Browser states returned by canBrowse and isBrowser_Wait. The generated R error handler tests
     * canBrowse against the literal 1, so BROWSER_ON must stay equal to the value written into
     * that R text.
     */
    public static final int BROWSER_NONE = 0;
    public static final int BROWSER_ON = 1;
    public static final int BROWSER_RECOVER = 2;

    /**
     * Search-path name of the helper environment. It is read only through getEnv, so every
     * generated reference to the environment follows an override of that method.
     */
    private String env = RFLOW_ENV;

    /**
     * Shared by all instances and by the static callbacks below. While it is null those callbacks
     * do nothing, and canBrowse reports BROWSER_NONE, which makes the R error handler return
     * without browsing.
     */
    private static RJavaInterface rJavaInterface;

    /**
     * Constructed with this client as owner. It receives every ItemManager call made on this
     * class.
     */
    private ItemManagerSupport itemManagerSupport = new ItemManagerSupport(this);
    /**
     * Set as the last step of init. Until then silent returns null and checkSyntax returns null,
     * so helper results are not available before init completes.
     */
    protected boolean initialized;
    /**
     * Built once and dispatched unchanged on every fireItemStructureChanged call.
     */
    private ItemEvent structureChangedEvent = new ItemEvent(this, 1, null);
    /**
     * Charset name read once in init from R's localeToCharset(). It is the empty string when R
     * returns nothing usable, and null before init.
     */
    private String nativeEncoding;

    /**
     * Cache filled by refreshInstalledPackages. The array and the set are replaced together, so
     * both always describe the same list. Both stay null until the first successful refresh.
     */
    private String[] installedPackages;
    private Set<String> installedPackagesSet;

    /**
     * True when init finds R 3.2.0 or newer. It chooses between the debuggingState-based and the
     * tracingState-only R code, and changes the argument lists passed to .rflowSilent and
     * .rflowCheckSyntax.
     */
    private boolean canDebuggingState;

    /**
     * Element names of each per-statement list returned by the R function parseToNodes.
     * parseToNodesInternal reads them.
     */
    private static final String KEY_LINE = "line";
    private static final String KEY_FUNC = "func";
    private static final String KEY_ARGS = "args";
    private static final String KEY_SYMBOL = "symbol";
    private static final String KEY_CONTROL = "control";
    private static final String KEY_SRCLINE = "srcline";
    private static final String KEY_SRCREF = "srcref";

    /**
     * The R error handler reaches this object through canBrowse, setFrame and selectFrame. It must
     * be set before an error can enter recovery browsing.
     */
    public static void setRJavaInterface(RJavaInterface rJavaInterface) {
        RClient.rJavaInterface = rJavaInterface;
    }

    public static RJavaInterface getRJavaInterface() {
        return rJavaInterface;
    }

    /**
     * Called from R through rJava with the integer signature "I". Any result other than 1 makes
     * the generated error handler return at once. With no interface installed the result is
     * BROWSER_NONE.
     */
    public static int canBrowse() {
        if (rJavaInterface != null) {
            return rJavaInterface.canBrowse();
        }
        return BROWSER_NONE;
    }

    /**
     * Called by the R error handler inside its repeat loop, before each browser() call, with the
     * number of the frame about to be browsed.
     */
    public static void setFrame(int frame) {
        if (rJavaInterface != null) {
            rJavaInterface.setFrame(frame);
        }
    }

    /**
     * The R error handler keeps browsing while this returns a positive frame number. A result of
     * 0, as when no interface is installed, ends recovery after a single browser session.
     */
    public static int selectFrame() {
        if (rJavaInterface != null) {
            return rJavaInterface.selectFrame();
        }
        return 0;
    }

    /**
     * Forwarded to the installed interface. Like browser, flushConsole and view below, it does
     * nothing when no interface is set.
     */
    public static void pager(String file, String title, String header, boolean delete) {
        if (rJavaInterface != null) {
            rJavaInterface.pager(file, title, header, delete);
        }
    }

    public static void browser(String url, boolean external) {
        if (rJavaInterface != null) {
            rJavaInterface.browser(url, external);
        }
    }

    public static void flushConsole() {
        if (rJavaInterface != null) {
            rJavaInterface.flushConsole();
        }
    }

    public static void view(String title, String name) {
        if (rJavaInterface != null) {
            rJavaInterface.view(title, name);
        }
    }

    /**
     * Produces R code that parses text and yields NULL instead of raising, because the empty error
     * handler returns NULL. Warnings are suppressed. For example, an incomplete text such as "a
     * <-" parses to NULL instead of stopping the caller's evaluation.
     */
    protected static String toParseCommand(String text) {
        return "suppressWarnings(tryCatch(parse(text=" + RUtility.quote(text) + "), error=function(e){}))";
    }

    public abstract boolean isEmbedded();

    public abstract boolean isConnected();

    /**
     * resolve=true asks for the result value. The one-argument wrappers below rely on this split:
     * evalGet passes true and eval(String) passes false.
     */
    public abstract REXP eval(String expr, boolean resolve);

    /**
     * With resolve=false a successful call must still return non-null, because idleEval(String)
     * reports success as a non-null result.
     */
    public abstract REXP idleEval(String expr, boolean resolve);

    /**
     * The only primitive that reports failures as exceptions. The wrappers below catch them and
     * turn them into null or into nothing.
     */
    public abstract REXP timeoutEval(String expr, long timeout, boolean resolve) throws REngineException,
            RTimeoutException, REXPMismatchException;

    public abstract void startMainLoop() throws Exception;

    public abstract void stop() throws Exception;

    public abstract void idle();

    public abstract void shutdown() throws Exception;

    public abstract boolean isBrowseEnabled();

    public void eval(String expr) {
        eval(expr, false);
    }

    public REXP evalGet(String expr) {
        return eval(expr, true);
    }

    /**
     * Success is judged by a non-null unresolved result. A subclass that returns null on failure
     * therefore makes this false.
     */
    public boolean idleEval(String expr) {
        return idleEval(expr, false) != null;
    }

    public REXP idleEvalGet(String expr) {
        return idleEval(expr, true);
    }

    /**
     * Any exception is dropped here, including RTimeoutException. Callers that must tell a timeout
     * apart from success need the three-argument form or silentTimeoutEvalGetEx.
     */
    public void timeoutEval(String expr, long timeout) {
        try {
            timeoutEval(expr, timeout, false);
        } catch (Exception e) {
            // ignore.
        }
    }

    /**
     * Returns null on any exception, so null covers both failure and timeout. The rexpTo*
     * converters then substitute the caller's default.
     */
    public REXP timeoutEvalGet(String expr, long timeout) {
        try {
            return timeoutEval(expr, timeout, true);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Wraps a command in a call to .rflowSilent. On R older than 3.2.0 it adds debugState=FALSE,
     * so with canDebuggingState false, silent("x") yields .rflowSilent(x, debugState=FALSE).
     * Before init it returns null, and the silent* methods pass that null on to the primitives.
     */
    private String silent(final String command) {
        if (!initialized) {
            return null;
        }
        final String tail = canDebuggingState ? ")" : ", debugState=FALSE)";
        return ".rflowSilent(" + command + tail;
    }

    public void silentEval(final String command) {
        eval(silent(command));
    }

    public REXP silentEvalGet(final String command) {
        return evalGet(silent(command));
    }

    public boolean silentIdleEval(final String command) {
        return idleEval(silent(command));
    }

    public REXP silentIdleEvalGet(final String command) {
        return idleEvalGet(silent(command));
    }

    /**
     * The silent timeout variants without an explicit limit use 1000 ms. silentTimeoutEvalGetEx
     * uses a fixed 5000 ms instead.
     */
    public void silentTimeoutEval(String command) {
        silentTimeoutEval(command, 1000);
    }

    public REXP silentTimeoutEvalGet(String command) {
        return silentTimeoutEvalGet(command, 1000);
    }

    public void silentTimeoutEval(String command, long timeout) {
        timeoutEval(silent(command), timeout);
    }

    public REXP silentTimeoutEvalGet(String command, long timeout) {
        return timeoutEvalGet(silent(command), timeout);
    }

    /**
     * Unlike the other timeout wrappers, this one lets REngineException, RTimeoutException and
     * REXPMismatchException propagate.
     */
    public REXP silentTimeoutEvalGetEx(String command) throws REngineException, RTimeoutException, REXPMismatchException {
        return timeoutEval(silent(command), 5000, true);
    }

    /**
     * Wraps expr in .rflowNoDebug on R 3.2.0+ and in .rflowNoTracing otherwise, matching the
     * debuggingState/tracingState split in the error handler. RUtility.func builds the exact call
     * text.
     */
    public String noDebug(final String expr) {
        final String cmd = canDebuggingState ? ".rflowNoDebug" : ".rflowNoTracing";
        return RUtility.func(cmd, expr);
    }

    /**
     * All generated references to the helper environment go through this method, so an override
     * redirects getRflowEnvCommand, debugEnv and getDebugCommand together.
     */
    protected String getEnv() {
        return env;
    }

    /**
     * Slash-separated class path that init exports to R as JAVAGD_CLASS_NAME. Subclasses may
     * return a different device class.
     */
    protected String getGDClass() {
        return "com/cysalix/rflow/ui/app/r/gd/GD";
    }

    /**
     * The order of steps matters. The environment is attached and rcommons.R is sourced before the
     * handler and variables are assigned into it. lockEnvironment follows the last binding that
     * init creates, because a locked environment without bindings=TRUE rejects new variables but
     * still allows existing ones to change. initialized is set only at the end.
     */
    public void init(File rprofile, String commonsFile, boolean onHeadlessMode) {
        // Runs first because canDebuggingState shapes the error handler and every silent call
        // built afterwards. A result that is not logical defaults to false.
        canDebuggingState = rexpToBoolean(evalGet("getRversion() >= R_system_version(\"3.2.0\")"), false);

        // JavaGD reads this environment variable to choose the Java class behind its devices. It
        // is set before the device option is changed below.
        eval("Sys.setenv(\"JAVAGD_CLASS_NAME\"=" + RUtility.quote(getGDClass()) + ")");

        final String newline = "\n";

        // attach places the fresh hashed environment at search position 2 under env's name. That
        // is where as.environment(name) in getRflowEnvCommand finds it.
        eval("attach(new.env(hash=TRUE, parent=.GlobalEnv), name=\"" + env + "\")");
        // Stores the environment inside itself under the RFLOW_ENV name, so R code evaluated there
        // can reach it through that variable.
        eval(RUtility.function("assign", "", RUtility.quote(RFLOW_ENV), "", getRflowEnvCommand(), "envir", getRflowEnvCommand()));
        // commonsFile is the directory that holds rcommons.R. The file is sourced with local=TRUE
        // inside the helper environment, so its definitions go there and not into the global
        // environment.
        eval("eval(quote(source(\"" + commonsFile + "/rcommons.R\", encoding=\"UTF-8\", local=TRUE)), envir=" + getRflowEnvCommand() + ")");

        /* set error handler */
        StringBuilder errorFunc = new StringBuilder();
        // Builds the R source of .rflowErrorHandler. The handler turns off debugging (R 3.2.0+)
        // and tracing while it runs and restores both on exit. It returns unless canBrowse reports
        // 1, and it marks .rflowErrorObject. When .rflowRecover is TRUE and the failing frame is
        // neither the current debug environment nor the global environment, it keeps opening
        // browser() on frames chosen from Java.
        errorFunc.append("assign(\".rflowErrorHandler\", ");
        errorFunc.append("function(){" + newline);

        if(canDebuggingState) {
            errorFunc.append("  oldDebuggingState <- debuggingState(on = FALSE)" + newline); // turn off debug state
        }

        errorFunc.append("  oldTracingState <- tracingState(on = FALSE)" + newline); // turn off trace state

        errorFunc.append("  on.exit({" + newline);
        if(canDebuggingState) {
            errorFunc.append("  \tdebuggingState(on=oldDebuggingState)" + newline);
        }
        errorFunc.append("  \ttracingState(on=oldTracingState)" + newline);
        errorFunc.append("  })" + newline);

        // try(..., silent=TRUE) keeps a missing rJava or class from raising inside the error
        // handler itself. The failed call then gives a non-integer result, and the next line
        // returns.
        errorFunc.append("  canBrowse <- try(rJava::.jcall(.rflowRJavaInterfaceClass, \"I\", \"canBrowse\"), silent=TRUE)" + newline);
        errorFunc.append("  if (!is.integer(canBrowse) || canBrowse != 1) { return() }" + newline);

        errorFunc.append("\trflowEnv <- " + getRflowEnvCommand() + newline);
        errorFunc.append("\t" + newline);
        errorFunc.append("\t#set error object" + newline);
        errorFunc.append("\ttry(assign(\".rflowErrorObject\", TRUE, envir=rflowEnv), silent=TRUE)" + newline);
        errorFunc.append("\t" + newline);
        errorFunc.append("\t#browse if .rflowRecover is set" + newline);
        errorFunc.append("\trecoverFlag <- get(\".rflowRecover\", envir=rflowEnv)" + newline);
        // which starts one frame below the handler's own frame. skipCalls is nframe-which+2; for
        // example, nframe 5 and which 4 give 3, and each later which chosen from Java changes that
        // count.
        errorFunc.append("\tnframe <- sys.nframe()" + newline);
        errorFunc.append("\twhich <- sys.nframe()-1L" + newline);
        errorFunc.append("\tcurrentEnv <- get(\".rflowDebugEnvironment\", envir=rflowEnv)[[1]]" + newline);
        errorFunc.append("\tif(!is.null(recoverFlag) && recoverFlag && !identical(sys.frame(-1), currentEnv) && !identical(sys.frame(-1), globalenv())){" + newline);
        errorFunc.append("\t\trepeat {" + newline);
        errorFunc.append("\t\t\ttry(rJava::.jcall(.rflowRJavaInterfaceClass, \"V\", \"setFrame\", as.integer(which)), silent=TRUE)" + newline);
        errorFunc.append("\t\t\tbase::eval(substitute(browser(text = \".rflowRecover\", skipCalls = skip), list(skip = nframe-which+2)), envir = sys.frame(which))" + newline);
        // An error from selectFrame falls back to 0, which leaves the repeat loop on the next
        // line.
        errorFunc.append("\t\t\twhich <- tryCatch(rJava::.jcall(.rflowRJavaInterfaceClass, \"I\", \"selectFrame\"), error=function(e){0})" + newline);
        errorFunc.append("\t\t\tif (which <= 0) {break}" + newline);
        errorFunc.append("\t\t}" + newline);
        errorFunc.append("\t}" + newline);
        errorFunc.append("\t" + newline);
        errorFunc.append("\tinvisible()" + newline);
        errorFunc.append("}" + newline);
        errorFunc.append(", envir = " + getRflowEnvCommand() + ")");

        // The function is defined first and then installed as options(error), so R calls it on
        // every top-level error.
        eval(errorFunc.toString());
        eval("options(error=.rflowErrorHandler)");

        // The R side finds this class by its JNI-style path, for example
        // com/cysalix/rflow/core/app/r/base/RClient.
        final String rJavaInterfaceClassName = RClient.class.getName().replace('.', '/');
        // Stored before initRJava and before the lock, because the error handler reads
        // .rflowRJavaInterfaceClass on every error.
        eval(assignInRflowEnv(RUtility.quote(".rflowRJavaInterfaceClass"), RUtility.quote(rJavaInterfaceClassName)));

        // onHeadlessMode is passed as isConsole. In headless mode only .jinit runs, and the
        // browser, flush.console and pager hooks are skipped.
        initRJava(onHeadlessMode);

        // Saves the current device option before the next line may replace it with RflowGD, so the
        // earlier value stays readable from the helper environment.
        eval(assignInRflowEnv(RUtility.quote(".deviceTemp"), "options()$device")); // keep the current device option

        // RflowGD is installed only when JavaGD is available. Otherwise R keeps its current device
        // option.
        eval("if(\"JavaGD\" %in% .packages(all.available = TRUE)) {options(device = RflowGD)}");

        // Copies the USE_RFLOW_VIEW setting into R as a value fixed at init time. Later changes to
        // the setting reach R only if init runs again.
        String cmd = Rflow.settings().getValue(Settings.USE_RFLOW_VIEW).booleanValue() ? "TRUE" : "FALSE";
        eval("eval(quote(.USE_RFLOW_VIEW <- " + cmd + "), envir=" + getRflowEnvCommand() + ")");

        // After this no new variables can be added to the helper environment. assignInRflowEnv can
        // still replace the values of variables that already exist.
        eval("lockEnvironment(" + getRflowEnvCommand() + ")");

        // The menu, help and print options apply only when not headless. menu.graphics is turned
        // off on Linux and Mac only.
        if(!onHeadlessMode) {
            if(Platform.isLinux() || Platform.isMac()) {
                eval("options(menu.graphics = FALSE)");
            }

            eval("options(help_type = \"html\")");
            eval("options(max.print = 5000)");
        }

        // On Windows, RFLOW_MAX_MEMORY is read as bytes and passed to memory.limit in megabytes;
        // for example, 4294967296 becomes 4096. An unset or non-numeric value becomes NA in
        // as.numeric and leaves the limit alone.
        if(Platform.isWindowsFamily()) {
            // apply the memory limit given by RFLOW_MAX_MEMORY on Windows
            eval("if(!is.na(as.numeric(Sys.getenv(\"RFLOW_MAX_MEMORY\")))){suppressWarnings(memory.limit(floor(as.numeric(Sys.getenv(\"RFLOW_MAX_MEMORY\")))/1024/1024))}");
            // enable internet2 on R versions before 3.3.0
            eval("if (getRversion() < R_system_version(\"3.3.0\") && exists(\"setInternet2\", where = \"package:utils\")) { utils::setInternet2(use=TRUE) }");
        }

        // rexpToString returns the first candidate that localeToCharset() gives. A non-string
        // result or an NA first entry leaves the empty string.
        nativeEncoding = rexpToString(evalGet("localeToCharset()"), "");

        // The user profile is sourced last, after the lock, into the global environment. It
        // therefore cannot add variables to the helper environment.
        if(rprofile.exists()) {
            eval("source(" + RUtility.quotedPath(rprofile.getPath()) + ", encoding=\"UTF-8\")");
        }

        initialized = true;
    }

    /**
     * Each R step is guarded by an rJava availability test, so a missing package skips the hook
     * instead of raising. With isConsole true, only .jinit runs.
     */
    public void initRJava(boolean isConsole) {
        eval("if(\"rJava\" %in% .packages(all.available = TRUE)){rJava::.jinit(silent=TRUE)}");

        if(isConsole) {
            return;
        }

        // Unless the external-browser developer setting is on, the current browser option is saved
        // as .original.browser before .rflow.browser replaces it. When init calls this method, it
        // runs before the lock, which allows the .original.browser variable to be created.
        if(!Rflow.develSettings().getValue(DevelSettings.KEY_EXTERNAL_HELP_BROWSER).booleanValue()) {
            eval(assignInRflowEnv(RUtility.quote(".original.browser"), "getOption(\"browser\")"));
            eval("if(\"rJava\" %in% .packages(all.available = TRUE)){options(browser=.rflow.browser)}");
        }

        // On Windows only, flush.console in utils is replaced by .rflow.flush.console.
        // RUtility.override produces the R text for that replacement.
        if(Platform.isWindowsFamily()) {
            String ovcall = RUtility.override("flush.console", ".rflow.flush.console", "utils", "utils");
            eval("if(\"rJava\" %in% .packages(all.available = TRUE)){" + ovcall + "}");
        }

        eval("if(\"rJava\" %in% .packages(all.available = TRUE)){options(pager=.rflow.pager)}");
    }

    /**
     * Returns a command with output capture turned on. By default it only starts R's dynamic help
     * server; the developer setting switches it to help.start().
     */
    public Command getInitialCommand() {
        String cmd = "tools::startDynamicHelp()";
        Boolean showHelpStart = Rflow.develSettings().getValue(DevelSettings.KEY_SHOW_HELP_START_PAGE);
        if(showHelpStart.booleanValue()) {
            cmd = "help.start()";
        }
        BasicCommand command = new BasicCommand(cmd);
        command.setCaptureOutput(true);
        return command;
    }

    /**
     * Only logical REXPs are accepted, and the first element decides. TRUE reads as a positive
     * integer and gives true, while any value that is not positive gives false. err may be null,
     * and the result is boxed, so callers that unbox must pass a non-null default.
     */
    public static Boolean rexpToBoolean(REXP r, Boolean err) {
        if (r == null || !r.isLogical()) {
            return err;
        }
        try {
            return r.asInteger() > 0;
        } catch (REXPMismatchException e) {
            return err;
        }
    }

    /**
     * Element-wise form of rexpToBoolean: each entry is true exactly when its integer value is
     * positive. A non-logical or null REXP returns def unchanged.
     */
    public static boolean[] rexpToBooleans(REXP r, boolean[] def) {
        if (r == null || !r.isLogical()) {
            return def;
        }

        final int[] v;
        try {
            v = r.asIntegers();
        } catch (REXPMismatchException e) {
            return def;
        }

        final boolean[] ret = new boolean[v.length];

        for (int i = 0; i < ret.length; i++) {
            ret[i] = v[i] > 0;
        }

        return ret;
    }

    /**
     * The same value serves as both failure default and NA replacement, so callers of this form
     * cannot tell an NA result from a failure.
     */
    public static String rexpToString(REXP r, String err) {
        return rexpToString(r, err, err);
    }

    /**
     * isError also covers a null r, so r.isString() is never reached with null. Only the first
     * element is returned; an NA first element gives naStr.
     */
    public static String rexpToString(REXP r, String err, String naStr) {
        if (isError(r) || !r.isString()) {
            return err;
        }
        try {
            final String str = r.asString();
            return str != null ? str : naStr;
        } catch (Exception e) {
            return err;
        }
    }

    /**
     * NA entries become "NA".
     */
    public static String[] rexpToStrings(REXP r, String[] err) {
        return rexpToStrings(r, err, "NA");
    }

    /**
     * NA entries (nulls from asStrings) are replaced in place with naStr. A null naStr keeps them
     * as nulls, which rexpToStringsNArm relies on to find and drop them. A try-error or non-string
     * result returns err unchanged.
     */
    public static String[] rexpToStrings(REXP r, String[] err, String naStr) {
        if (isError(r) || !r.isString()) {
            return err;
        }
        try {
            final String[] s = r.asStrings();

            if (naStr != null) {
                for (int i = 0; i < s.length; i++) {
                    if (s[i] == null) {
                        s[i] = naStr;
                    }
                }
            }

            return s;
        } catch (REXPMismatchException e) {
            return err;
        }
    }

    /**
     * Drops NA entries and keeps the order; for example, c("a", NA, "b") becomes {"a", "b"}.
     * Without NAs, the array from rexpToStrings is returned as is. On failure it returns err,
     * which every caller in this class passes as null.
     */
    public static String[] rexpToStringsNArm(REXP r, String[] err) {
        final String[] ret = rexpToStrings(r, err, null);
        if (ret == null) {
            return null;
        }
        int naCount = 0;
        for (int i = 0; i < ret.length; i++) {
            if (ret[i] == null)
                naCount++;
        }

        if (naCount > 0) {
            final String[] newRet = new String[ret.length - naCount];
            for (int i = 0, j = 0; i < ret.length && j < newRet.length; i++) {
                if (ret[i] != null) {
                    newRet[j++] = ret[i];
                }
            }
            return newRet;
        }

        return ret;
    }

    /**
     * Accepts any REXP that reports isNumeric, including R integers, and returns the first element
     * as a Double.
     */
    public static Double rexpToDouble(REXP r, Double err) {
        if (r == null || !r.isNumeric()) {
            return err;
        }
        try {
            return r.asDouble();
        } catch (REXPMismatchException e) {
            return err;
        }
    }

    public static double[] rexpToDoubles(REXP r, double[] err) {
        if (r == null || !r.isNumeric()) {
            return err;
        }
        try {
            return r.asDoubles();
        } catch (REXPMismatchException e) {
            return err;
        }
    }

    /**
     * Requires an R integer vector. A double such as 3 (as opposed to 3L) is rejected, and err is
     * returned.
     */
    public static Integer rexpToInteger(REXP r, Integer err) {
        if (r == null || !r.isInteger()) {
            return err;
        }
        try {
            return r.asInteger();
        } catch (REXPMismatchException e) {
            return err;
        }
    }

    public static int[] rexpToIntegers(REXP r, int[] err) {
        if (r == null || !r.isInteger()) {
            return err;
        }
        try {
            return r.asIntegers();
        } catch (REXPMismatchException e) {
            return err;
        }
    }

    /**
     * Keeps the raw logical bytes instead of turning them into booleans, so NA keeps its own byte
     * value instead of collapsing to false.
     */
    public static byte[] rexpToLogicalBytes(REXP r, byte[] err) {
        if (r == null || !r.isLogical()) {
            return err;
        }
        try {
            return r.asBytes();
        } catch (REXPMismatchException e) {
            return err;
        }
    }

    /**
     * Accepts only list REXPs that are not R NULL. Every failure is reported as null, never as an
     * empty list.
     */
    public static RList rexpToRList(REXP r) {
        if (r == null || !r.isList() || r.isNull()) {
            return null;
        }
        try {
            return r.asList();
        } catch (REXPMismatchException e) {
            return null;
        }
    }

    /**
     * A null REXP counts as an error, so a missing result looks the same as a try() failure. Only
     * the first class entry is compared with "try-error"; an object without a class attribute, or
     * with another first class, is not an error.
     */
    public static boolean isError(REXP r) {
        if (r == null) {
            return true;
        }

        final REXP rexp = r.getAttribute("class");

        if (rexp == null || !rexp.isString()) {
            return false;
        }

        try {
            return "try-error".equals(rexp.asString());
        } catch (REXPMismatchException e) {
            return false;
        }
    }

    public String getNativeEncoding() {
        return nativeEncoding;
    }

    public String getVersion() {
        // The try() wrapper turns an R error into a try-error, which rexpToString maps to the
        // empty string. A timeout after 1000 ms gives the empty string as well.
        REXP rexp = timeoutEvalGet("try(R.version.string, silent=TRUE)", 1000);
        return rexpToString(rexp, "");
    }

    public String getRflowEnvCommand() {
        // With the default name this yields as.environment(".RflowEnv"). The name is placed
        // between double quotes as given, so it must not contain a quote character.
        return "as.environment(\"" + getEnv() + "\")";
    }

    public String assignInRflowEnv(String var, String value) {
        // var must already be R source for a character string; callers pass RUtility.quote
        // results. value is inserted as raw R code, so a string value needs its own quotes.
        return "assign(x = " + var + ", value = " + value + ", envir = " + getRflowEnvCommand() + ")";
    }

    public String get(String name) {
        // Returns R source, not a value. Only the name is quoted here.
        return "get(" + RUtility.quote(name) + ", envir=" + getRflowEnvCommand() + ")";
    }

    /**
     * The error handler stores TRUE and clearErrorObject stores NULL, so any non-NULL value means
     * an error was recorded. A null evaluation result reads as no error.
     */
    public boolean isErrorOccurred() {
        REXP rexp = silentIdleEvalGet(get(".rflowErrorObject"));
        if (rexp == null || rexp.isNull()) {
            return false;
        }
        return true;
    }

    public void clearErrorObject() {
        silentIdleEval(assignInRflowEnv(RUtility.quote(".rflowErrorObject"), "NULL"));
    }

    public void setRecover(boolean flag) {
        // Controls whether the error handler enters its browser loop. RUtility.toRBoolean supplies
        // the R literal.
        silentIdleEval(assignInRflowEnv(RUtility.quote(".rflowRecover"), RUtility.toRBoolean(flag)));
    }

    public String getContinuePrompt() {
        REXP rexp = silentIdleEvalGet("getOption(\"continue\")");
        // Falls back to "+ ", which is R's own default continuation prompt, when the option cannot
        // be read.
        return rexpToString(rexp, "+ ");
    }

    public String checkBrowserCommand() {
        // Returns R source for the caller to run later; nothing is evaluated here. Before init the
        // result is null, as with every silent() result.
        return silent(".rflowCheckBrowser(" + getRflowEnvCommand() + ")");
    }

    public int isBrowser_Wait() {
        // Uses the non-idle silentEvalGet, unlike the other state readers. The string
        // ".rflowRecover", the same text the error handler passes to browser(), means recovery
        // browsing. Any other non-NULL value means an ordinary browser.
        REXP isBrowserObject = silentEvalGet(get(".rflowBrowserObject"));
        if (isBrowserObject == null || isBrowserObject.isNull()) {
            return BROWSER_NONE;
        }
        String browseFor = rexpToString(isBrowserObject, null);
        if (browseFor != null && browseFor.equals(".rflowRecover")) {
            return BROWSER_RECOVER;
        }
        return BROWSER_ON;
    }

    public String getPreviewEnv(String name) {
        // For example, "abc" gives .PREVIEW_ENV$abc, and null gives the container itself.
        if (name == null) {
            return PREVIEW_ENV;
        }
        return PREVIEW_ENV + "$" + name;
    }

    public RObject getPreviewEnvObject(String name) {
        return RObject.environment(getPreviewEnv(name)).build();
    }

    /**
     * Tries random 8-letter names until R reports one that is unused. A failed or timed-out
     * exists() check counts as unused, so that case ends the loop with the candidate.
     */
    public String createNewPreviewEnv() {
        String name = null;

        while (name == null) {
            final String candidate = RandomStringUtils.randomAlphabetic(8);
            // Each exists() probe, and the assignment after the loop, runs with the 1000 ms
            // default limit of the silent timeout variants.
            REXP rexp = silentTimeoutEvalGet(
                    "exists(" + RUtility.quote(candidate) + ", envir = " + PREVIEW_ENV + ")");
            if (!rexpToBoolean(rexp, false)) {
                name = candidate;
            }
        }

        silentTimeoutEval("assign(\"" + name + "\", new.env(), envir=" + PREVIEW_ENV + ")");
        return name;
    }

    public void recreatePreviewEnv(String name) {
        // Binds the name to NULL first and then to a new environment, which discards every object
        // in the old one. name is placed between quotes as given.
        silentTimeoutEval("assign(\"" + name + "\", NULL, envir=" + PREVIEW_ENV + ")");
        silentTimeoutEval("assign(\"" + name + "\", new.env(), envir=" + PREVIEW_ENV + ")");
    }

    public void clearPreviewEnv(String name) {
        // Here name is inserted without quotes, so rm receives it as a symbol.
        silentTimeoutEval("rm(" + name + ", envir=" + PREVIEW_ENV + ")");
    }

    public String getWorkingDirectory() {
        // A path marked as UTF-8 is converted to the native charset before it is returned. Any
        // other path is returned unchanged, and a timeout or failure gives null.
        String command = "ifelse(Encoding(getwd())==\"UTF-8\", iconv(getwd(), \"UTF-8\", localeToCharset()), getwd())";
        REXP rexp = silentTimeoutEvalGet(command);
        return rexpToString(rexp, null);
    }

    public String getCurrentCall() {
        // Reads .rflowCurrentCall as a list and returns the first string of its first element. An
        // NA in that position also gives null, because naStr is null.
        final RList rexpList = rexpToRList(silentIdleEvalGet(get(".rflowCurrentCall")));
        if (rexpList == null) {
            return null;
        }

        final String[] strings = rexpToStrings(rexpList.at(0), null, null);

        if (strings == null || strings.length < 1) {
            return null;
        }

        return strings[0];
    }

    public String[] getCurrentCalls() {
        // Keeps only the first string of each list element and maps NA to "". A single element
        // that is not a non-empty character vector makes the whole result null.
        final RList rexpList = rexpToRList(silentIdleEvalGet(get(".rflowCurrentCall")));
        if (rexpList == null) {
            return null;
        }

        final List<String> callList = new ArrayList<>();
        for (int i = 0; i < rexpList.size(); i++) {
            String[] strings = rexpToStrings(rexpList.at(i), null, "");
            if (strings == null || strings.length < 1) {
                return null;
            }
            callList.add(strings[0]);
        }

        return callList.toArray(new String[callList.size()]);
    }

    public void clearBrowserObject() {
        silentIdleEval(assignInRflowEnv(RUtility.quote(".rflowBrowserObject"), "NULL"));
    }

    public void clearDebugEnv() {
        silentIdleEval(assignInRflowEnv(RUtility.quote(".rflowDebugEnvironment"), "NULL"));
    }

    public void setDebugConstant_Wait(boolean value) {
        // .RFLOW_DEBUG is the flag tested by the browser(expr=...) line from getDebugCommand.
        // Setting it FALSE lets inserted debug lines run without stopping.
        silentEval(assignInRflowEnv(RUtility.quote(".RFLOW_DEBUG"), RUtility.toRBoolean(value)));
    }

    public String checkSyntax(String script) {
        // Returns null for an empty script, before init, or when the R helper returns anything but
        // a string. On pre-3.2.0 R this call passes debugState = TRUE, while silent passes
        // debugState=FALSE.
        if (script.isEmpty()) {
            return null;
        }

        if (!initialized) {
            return null;
        }

        String name = RUtility.quote(script);

        // The capacity is a sizing hint: 18 characters for ".rflowCheckSyntax(" plus 20 for the
        // longer tail ", debugState = TRUE)" gives 38, plus the quoted script.
        StringBuilder sb = new StringBuilder(38 + name.length());
        sb.append(".rflowCheckSyntax(");
        sb.append(name);

        sb.append(canDebuggingState ? ")" : ", debugState = TRUE" + ")");

        REXP rexp = idleEvalGet(sb.toString());

        if (rexp == null || !rexp.isString()) {
            return null;
        }

        try {
            return rexp.asString();
        } catch (REXPMismatchException e) {
            return null;
        }
    }

    public RObjectNameSet supportList(String incompleteSymbol) {
        // A null symbol gives null here, whereas supportListGlobal treats null as the empty
        // prefix.
        if (incompleteSymbol == null) {
            return null;
        }
        return supportList(incompleteSymbol, "");
    }

    /**
     * Completion over the objects of the global environment only; null counts as "".
     */
    public RObjectNameSet supportListGlobal(String incompleteSymbol) {
        return supportList(incompleteSymbol == null ? "" : incompleteSymbol, ", envir=.GlobalEnv");
    }

    private RObjectNameSet supportList(String incompleteSymbol, String envirArg) {
        // incompleteSymbol is placed between double quotes without escaping. The helper's list
        // comes in one of two shapes. If it has a namespace element, only the names and that
        // namespace are used. Otherwise elements 2 and 3 must hold an integer vector of keyword
        // flags and the class names, and any missing part makes the result null.
        final RList rexpList = rexpToRList(
                silentIdleEvalGet(".rflowSupportCommand(\"" + incompleteSymbol + "\"" + envirArg + ")"));

        if (rexpList == null) {
            return null;
        }

        String[] names = rexpToStrings(rexpList.at(0), null, "");
        if (names == null) {
            return null;
        }

        String nameSpace = rexpToString(rexpList.at("namespace"), null);
        if (nameSpace != null) {
            return new RObjectNameSet(names, nameSpace);
        }

        int[] keywordFlags = rexpToIntegers(rexpList.at(1), null);
        String[] classes = rexpToStrings(rexpList.at(2), null, "");

        if (names == null || keywordFlags == null || classes == null)
            return null;

        return new RObjectNameSet(names, keywordFlags, classes);
    }

    public String[] names(String name, boolean checkNames) {
        // Both names overloads delegate to getNames with an empty prefix.
        return names(name, checkNames, null);
    }

    public String[] names(String name, boolean checkNames, String filter) {
        return getNames(name, checkNames, "", filter);
    }

    public String[] factorLikeColumns(String object, boolean checkNames, String filter) {
        // The filter argument is used as the NA replacement in rexpToStrings. An empty object
        // name, or a failed or non-string result, gives an empty array, not null.
        if (StringUtils.isEmpty(object)) {
            return ArrayUtils.EMPTY_STRING_ARRAY;
        }

        final String command = RUtility.function(".rflowFactorLikeColumns", "x", object,
                "check.names", RUtility.toRBoolean(checkNames));

        final REXP rexp = silentIdleEvalGet(command);

        return rexpToStrings(rexp, ArrayUtils.EMPTY_STRING_ARRAY, filter);
    }

    public String[] getNames(String object, boolean checkNames, String prefix, String filter) {
        // prefix goes to the R helper as its filter argument, while this method's filter parameter
        // only replaces NA entries. An empty object name returns an empty array without calling R.
        if (StringUtils.isEmpty(object)) {
            return ArrayUtils.EMPTY_STRING_ARRAY;
        }

        final String command = RUtility.function(".rflowGetNames", "x", object,
                "check.names", RUtility.toRBoolean(checkNames),
                "filter", prefix);

        final REXP rexp = silentIdleEvalGet(command);

        return rexpToStrings(rexp, ArrayUtils.EMPTY_STRING_ARRAY, filter);
    }

    public ArgList argListChar(String name) {
        // Quotes name, so .rflowGetFormals receives a string instead of the object itself.
        return argList(RUtility.quote(name));
    }

    public ArgList argList(String command) {
        // A blank command returns null without calling R. Each formal becomes an ArgEntry whose
        // multi-line default is joined with newlines and trimmed. Any element that is not a
        // character vector makes the whole result null.
        if (!checkCommandString(command)) {
            return null;
        }

        RList list = rexpToRList(silentIdleEvalGet(".rflowGetFormals(" + command + ")"));
        if (list == null) {
            return null;
        }

        final ArgList result = new ArgList();

        final String[] keys = list.keys();
        for (int i = 0; i < keys.length; i++) {
            final String name = keys[i];
            final String[] values = rexpToStrings(list.at(i), null, "");

            if (values == null) {
                return null;
            }

            String present = StringUtils.join(values, "\n");
            result.add(new ArgEntry(name, present.trim()));
        }

        return result;
    }

    public String[] getAllVars(String command) {
        // command is spliced into expression(...) as source text, so it must parse as R code. NA
        // names are dropped from the result.
        if (!checkCommandString(command)) {
            return null;
        }
        return rexpToStringsNArm(
                silentIdleEvalGet("all.vars(expression(" + command + "))"), null);
    }

    public String[] getLocalVariables(String command) {
        if (!checkCommandString(command)) {
            return null;
        }

        // Only the "variables" element of the helper's list is read, with NA entries removed.
        final RList list = rexpToRList(silentIdleEvalGet(".rflowFindLocals(" + command + ")"));
        if (list == null) {
            return null;
        }
        return rexpToStringsNArm(list.at("variables"), null);
    }

    public String[] getForElements(String command) {
        // Only a result with exactly two entries after NA removal is accepted. Any other length
        // becomes null.
        String[] ret = rexpToStringsNArm(
                silentIdleEvalGet(".rflowForElements(" + RUtility.quote(command) + ")"), null);

        if (ret != null && ret.length != 2) {
            ret = null;
        }

        return ret;
    }

    public String getClearObjectsCommand() {
        // Returns R source only; nothing is evaluated here.
        return ".clearObjects()";
    }

    public String[] getObjectsFiltered(String filterFun) {
        // filterFun is inserted as R code, not quoted.
        return rexpToStringsNArm(
                silentIdleEvalGet(".rflowGetObjectsFiltered(FILTERFUN=" + filterFun + ")"), null);
    }

    public Integer getLength(String name) {
        // Only an R integer result is accepted. Anything else, including a timeout, gives null.
        return rexpToInteger(
                silentTimeoutEvalGet(".rflowGetLength(" + name + ")"), null);
    }

    public boolean isGlobalObject(String name) {
        // Tests the quoted name against ls() called without an envir argument.
        return rexpToBoolean(silentIdleEvalGet(RUtility.quote(name) + " %in% ls()"), false);

    }

    private String debugEnv() {
        // R source for the first element of .rflowDebugEnvironment. The error handler compares the
        // failing frame with this same environment.
        return getRflowEnvCommand() + "$.rflowDebugEnvironment[[1]]";
    }

    public boolean isDebugEnvObject(String objectName) {
        return rexpToBoolean(
                silentIdleEvalGet(RUtility.quote(objectName) + " %in% ls(envir=" + debugEnv() + ")"), false);
    }

    /**
     * Converts one descriptor list from the R helpers into an RObject. type, class, flag, dim, tip
     * and validname are required, and a missing one makes the result null; tip fills the length
     * argument and validname the naFlag argument. Children are converted recursively through
     * rexpToRObjects with the new object as parent, so the nesting follows what R sent.
     */
    private RObject rexp2RObject(
            REXP rexp, RObject parent, String name, boolean indexName, int index) {
        final RList list = rexpToRList(rexp);
        if (list == null) {
            return null;
        }

        final String type = rexpToString(list.at("type"), null);
        final String[] classes = rexpToStrings(list.at("class"), null, "");
        final String[] newClasses = rexpToStrings(list.at("newclass"), null, "");
        final Integer flag = rexpToInteger(list.at("flag"), null);
        int[] dim = rexpToIntegers(list.at("dim"), null);
        String length = rexpToString(list.at("tip"), null);
        Boolean naFlag = rexpToBoolean(list.at("validname"), null);

        String pointer = rexpToString(list.at("pointer"), null);

        if (type == null || classes == null || flag == null ||
                dim == null || length == null || naFlag == null) {
            return null;
        }

        final RList exInfo = rexpToRList(list.at("exInfo"));

        final RObject ret = new RObject(parent, name, type, classes, newClasses, flag, dim,
                length, naFlag, pointer, indexName, index, false, exInfo, null);

        ret.setChildren(rexpToRObjects(list.at("children"), ret, 0));

        return ret;
    }

    public RObject updateObject(RObject target) {
        // Re-fetches target by its full name. For index-named children the name is passed
        // unquoted, so R receives a position such as 3 instead of "3". The old display name is
        // copied onto the new object.
        REXP rexp = silentIdleEvalGet(RUtility.function(".rflowGetObject",
                "obj", target.getFullName(), "name",
                target.isIndexName() ? target.getName(false) : RUtility.quote(target.getName(false))));

        if (rexp == null) {
            return null;
        }

        RObject object = rexp2RObject(rexp, target.getParent(), target.getName(false),
                target.isIndexName(), target.getIndex());
        if (object != null) {
            object.setDisplayName(target.getDisplayName());
        }
        return object;
    }

    public RObject getObject(RObject parent, String name) {
        // Builds a placeholder that carries only name and parent, then lets updateObject fetch the
        // real descriptor.
        return updateObject(RObject.builder(name).setParent(parent).build());
    }

    public RObject getObject(String name) {
        return getObject(name, false);
    }

    public RObject getObject(final String nameWithoutFilter, final boolean isDebugEnv) {
        // Backticks are stripped first. For the debug environment, the helper receives parent and
        // fullName instead of evaluating name directly, and the result hangs under an environment
        // RObject for that environment.
        final String name = RUtility.removeBackticks(nameWithoutFilter);
        REXP rexp;

        if (isDebugEnv) {
            rexp = silentIdleEvalGet(RUtility.function(".rflowGetObject",
                    "parent", debugEnv(), "fullName", RUtility.quote(name),
                    "name", RUtility.quote(name)));
        } else {
            rexp = silentIdleEvalGet(
                    RUtility.function(".rflowGetObject", "obj", name, "name", RUtility.quote(name)));
        }

        if (rexp == null) {
            return null;
        }

        RObject parent = null;
        if (isDebugEnv) {
            parent = RObject.environment(debugEnv()).build();
        }
        return rexp2RObject(rexp, parent, name, false, 0);
    }

    public RObjectSet getObjects(RObject parent, boolean allNames, int limit) {
        return getObjects(parent, allNames, limit, 0, 0);
    }

    public RObjectSet getObjects(RObject parent, boolean allNames, int limit, int offset) {
        return getObjects(parent, allNames, limit, offset, 0);
    }

    /**
     * Names come from the list's names or, when absent or empty, from the 1-based position plus
     * index; for example, index 0 and an unnamed third element give "3". Elements that fail
     * conversion are skipped, so the result may be shorter than the list.
     */
    private List<RObject> rexpToRObjects(final REXP rexp, RObject parent, int index) {
        final RList list = rexpToRList(rexp);
        if (list == null) {
            return null;
        }

        final HashSet<String> duplicateCheck = new HashSet<>();

        final List<RObject> objects = new ArrayList<>();
        final Vector<String> names = list.names;
        final boolean hasName = names != null;
        final boolean checkDuplicate = parent != null && parent.getType().equals("list");
        boolean duplicate = false;

        for (int i = 0; i < list.size(); i++) {
            String name = hasName ? names.get(i) : String.valueOf(i + index + 1);
            final boolean emptyName = StringUtils.isEmpty(name);
            final boolean indexName = !hasName || emptyName;

            if (checkDuplicate && hasName && !duplicate && !emptyName) {
                if (!duplicateCheck.add(name)) {
                    duplicate = true;
                }
            }

            if (emptyName) {
                name = String.valueOf(i + index + 1);
            }

            RObject obj = rexp2RObject(list.at(i), parent, name, indexName, i + index + 1);
            if (obj != null) {
                objects.add(obj);
            }
        }

        return objects;
    }

    /**
     * Atomic parents have no children and return null. A null parent leaves parentName null for
     * the R helper. Position names count from offset, so with offset 100 the first unnamed element
     * is named "101". The call uses the 1000 ms silent timeout.
     */
    public RObjectSet getObjects(RObject parent, boolean allNames, int limit, int offset, int depth) {
        String parentName = null;

        if (parent != null) {
            if (parent.isAtomic()) {
                return null;
            } else {
                parentName = parent.getFullName();
            }
        }

        REXP rexp = silentTimeoutEvalGet(
                RUtility.function(".rflowGetObjects", "parent", parentName, "all.names",
                        RUtility.toRBoolean(allNames), "limit", String.valueOf(limit), "offset",
                        String.valueOf(offset), "depth", Integer.toString(depth)));
        final RList list = rexpToRList(rexp);
        if (list == null) {
            return null;
        }

        final HashSet<String> duplicateCheck = new HashSet<>();

        final List<RObject> objects = new ArrayList<>();
        final Vector<String> names = list.names;
        final boolean hasName = names != null;
        // Duplicate names are tracked only for list parents. The first repeat found sets the flag,
        // and later names are no longer checked.
        final boolean checkDuplicate = parent != null && parent.getType().equals("list");
        boolean duplicate = false;

        for (int i = 0; i < list.size(); i++) {
            String name = hasName ? names.get(i) : String.valueOf(i + offset + 1);
            final boolean emptyName = StringUtils.isEmpty(name);
            final boolean indexName = !hasName || emptyName;

            if (checkDuplicate && hasName && !duplicate && !emptyName) {
                if (!duplicateCheck.add(name)) {
                    duplicate = true;
                }
            }

            if (emptyName) {
                name = String.valueOf(i + offset + 1);
            }

            RObject obj = rexp2RObject(list.at(i), parent, name, indexName, i + offset + 1);
            if (obj != null) {
                objects.add(obj);
            }
        }

        // loadedLength starts from the R overlimit attribute when that is positive, otherwise from
        // the count converted, and then the failures are subtracted. For example, with 50 entries
        // and 2 failures, overlimit 500 gives 498; without overlimit it gives 48 - 2 = 46.
        int loadedLength;
        int indexCorrect;

        // number of entries that could not be converted
        indexCorrect = list.size();
        indexCorrect -= objects.size();
        loadedLength = objects.size();

        // rexp cannot be null here, because rexpToRList returned a list from it.
        Integer overLimit = rexpToInteger(rexp.getAttribute("overlimit"), 0);
        if (overLimit.intValue() > 0) {
            loadedLength = overLimit;
        }

        loadedLength -= indexCorrect;

        // Only list parents get setDuplicateName, so other parents keep whatever flag they had.
        if (checkDuplicate) {
            parent.setDuplicateName(duplicate);
        }

        return new RObjectSet(objects, offset, limit, loadedLength);
    }

    public void addExtendedInfoFunction(String function) {
        // function is passed as R code, not as a quoted string.
        silentEval(RUtility.function(".rflowAddExtendedInfoFunction", "f", function));
    }

    public String[] getInstalledPackages() {
        // The cache is loaded on first use. If that refresh fails, an empty array is returned and
        // the next call tries again.
        if (installedPackages == null) {
            refreshInstalledPackages();
        }
        return getInstalledPackagesCached();
    }

    public String[] getInstalledPackagesCached() {
        return installedPackages == null ? ArrayUtils.EMPTY_STRING_ARRAY : installedPackages;
    }

    public boolean isInstalledPackage(String name) {
        // Never refreshes the cache. It returns false until the first successful refresh.
        return installedPackagesSet == null ? false : installedPackagesSet.contains(name);
    }

    public void refreshInstalledPackages() {
        // Uses a 500 ms limit. On timeout or failure the previous cache stays untouched.
        final String[] packageNames = rexpToStringsNArm(silentTimeoutEvalGet(".packages(all.available=TRUE)", 500), null);
        if (packageNames != null) {
            installedPackages = packageNames;
            installedPackagesSet = Sets.newHashSet(installedPackages);
        }
    }

    public String[] getDatasets(String pkgName) {
        // pkgName is compared with its double quotes included, so it arrives as R source. base and
        // stats return null before R is asked.
        if (!StringUtils.isEmpty(pkgName) && (pkgName.equals("\"base\"") || pkgName.equals("\"stats\""))) {
            return null;
        }
        // data()'s $results is a character matrix. Read as a string vector it yields its columns
        // one after another, with NA entries removed.
        String command = "suppressWarnings(" + RUtility.function("data", "package", pkgName) + "$results)";
        REXP rexp = silentTimeoutEvalGet(command);
        return rexpToStringsNArm(rexp, null);
    }

    public String evalToString(String command) {
        return rexpToString(silentTimeoutEvalGet(command), null);
    }

    public boolean exists(String name, String namespace) {
        // Without a namespace the envir argument is left empty. With one, the lookup goes through
        // getNamespace, which loads that namespace if needed.
        return rexpToBoolean(silentTimeoutEvalGet(
                RUtility.function("exists", "x", RUtility.quote(name), "envir",
                        namespace == null ? "" : "getNamespace(" + RUtility.quote(namespace) + ")")),
                false);
    }

    public Boolean exists(RObject object) {
        RObject parent = object.getParent();
        String command;

        // Top-level objects are checked with exists(); child objects are checked against names()
        // of the parent. A failed evaluation returns null, not false.
        if (parent == null) {
            command = "exists(" + RUtility.quote(object.getName(false)) + ")";
        } else {
            command = RUtility.quote(object.getName(false)) + " %in% names(" + parent.getFullName() + ")";
        }

        return rexpToBoolean(silentTimeoutEvalGet(command), null);
    }

    public boolean isAtomicLengthOne(String object) {
        // Defaults to true on failure. Length 0 also counts, because the test is length <= 1.
        return rexpToBoolean(silentTimeoutEvalGet("is.atomic(" + object + ") && length(" + object + ") <= 1"), true);
    }

    public boolean isHelp(String topic, String pkg) {
        String command = RUtility.function("help", "topic", RUtility.quote(topic), "package",
                pkg == null ? "" : RUtility.quote(pkg));
        // help() gives an empty result when no topic matches, so length 0 means no help. A failed
        // evaluation defaults to true, which this method reports as false.
        return !rexpToBoolean(silentTimeoutEvalGet("length(" + command + ") == 0"), true);
    }

    public String getHtmlHelp(String topic, boolean dynamic) {
        String command = RUtility.function(".rflowGetHtmlHelp", "topic", RUtility.quote(topic),
                "dynamic", RUtility.toRBoolean(dynamic));

        REXP rexp = silentTimeoutEvalGet(command);
        String[] html = rexpToStrings(rexp, null, null);

        // A result of one line or less is treated as no help and gives null. NA lines are skipped,
        // and each kept line ends with a newline.
        if (html != null && html.length > 1) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < html.length; i++) {
                if (html[i] != null) {
                    sb.append(html[i]).append("\n");
                }
            }
            return sb.toString();
        }

        return null;
    }

    public boolean isFunction(String command) {
        // command is evaluated as an R expression before is.function checks it.
        return rexpToBoolean(
                silentIdleEvalGet(RUtility.function("is.function", "", command)), false);
    }

    public boolean isDataframe(String command) {
        // command is treated as a variable name and looked up with get(), not evaluated as an
        // expression.
        String get = RUtility.function("get", "", RUtility.quote(command));
        return rexpToBoolean(
                silentIdleEvalGet(RUtility.function("is.data.frame", "", get)), false);
    }

    public String makenames(String name) {
        // Returns R's syntactically valid form of name; for example, "1a" becomes "X1a". name is
        // placed between quotes as given.
        String command = "make.names(\"" + name + "\")";
        return rexpToString(silentIdleEvalGet(command), null);
    }

    public String[] readHeader(File file, String sep) {
        // Reads only the first line of file as character fields split at sep, without progress
        // messages. NA entries in the result become "".
        String command = RUtility.function("scan", "file", RUtility.quotedPath(file.getAbsolutePath()),
                "sep", RUtility.quote(sep), "nlines", "1", "what", RUtility.EMPTY_STRING, "na.strings",
                RUtility.EMPTY_STRING, "quiet", "TRUE");

        String[] results = rexpToStrings(silentIdleEvalGet(command), null, "");

        return results;
    }

    public String[] getMethodRank(String[] classes, String[] candidates) {
        String command =
                RUtility.function(".rflowMethodRank", "classes", RUtility.combineCharactersBase(classes),
                        "methods", RUtility.combineCharactersBase(candidates));

        // On failure the candidates come back unranked, in the order given.
        return rexpToStrings(silentIdleEvalGet(command), candidates, "");
    }

    public String captureOutput(String command) {
        // Each printed line gets a trailing newline, and NA lines are skipped. A failure or
        // timeout gives null.
        String[] output = rexpToStrings(silentTimeoutEvalGet(RUtility.function("capture.output", "", command)), null, null);

        if (output == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (String s : output) {
            if (s != null) {
                sb.append(s).append('\n');
            }
        }

        return sb.toString();
    }

    public boolean setWD(String path) {
        String command = "setwd(\"" + path + "\")";
        // Success means the try() around setwd produced no try-error. Because a failure or timeout
        // defaults to true, those cases report false. The limit is 5000 ms.
        return !rexpToBoolean(silentTimeoutEvalGet(errorCheckCommand(command), 5000), true);
    }

    public void setConsoleWidth(int width) {
        String command = "options(width=" + width + ")";
        silentIdleEval(command);
    }

    @Deprecated
    public boolean isOpeningDevice_Wait() {
        // Device 1 is R's null device, so true means some graphics device is current.
        return rexpToBoolean(silentEvalGet("dev.cur() != 1"), false);
    }

    public boolean isDebugCommand(String command) {
        // Compares the trimmed command with the exact debug line, trailing comment included, so
        // any change to that line makes it unrecognised.
        return command.trim().equals(getDebugCommand());
    }

    public String getDebugCommand() {
        // The inserted browser() stops only while the helper environment is on the search path and
        // .RFLOW_DEBUG is TRUE. In any other R session the expression is FALSE, and the line does
        // nothing.
        return "browser(expr=ifelse(" + RUtility.quote(getEnv())
                + " %in% search(), .RFLOW_DEBUG, FALSE)) #inserted for debug";
    }

    public Optional<String[]> getConnectionInfo(String name) {
        // Returns {description, class} only when both elements are strings; otherwise the result
        // is empty.
        RList list = rexpToRList(silentIdleEvalGet(RUtility.func(".rflowGetConnectionInfo", name)));
        if (list == null) {
            return Optional.empty();
        }

        String description = rexpToString(list.at("description"), null);
        String clazz = rexpToString(list.at("class"), null);

        if (description == null || clazz == null) {
            return Optional.empty();
        } else {
            return Optional.of(new String[] { description, clazz });
        }
    }

    public SentenceInfo[] parseToNodes(File file, boolean keepSource) {
        return parseToNodesInternal(null, file, keepSource);
    }

    public SentenceInfo[] parseToNodes(String sentence, boolean keepSource) {
        return parseToNodesInternal(sentence, null, keepSource);
    }

    /**
     * sentence takes precedence over file. Text is split into lines and sent as a character
     * vector, and a file is passed by canonical path. An element that is not a list, or that lacks
     * a line string, makes the whole result null. Missing srcline and srcref stay null, func and
     * symbol default to "", and control defaults to false.
     */
    private SentenceInfo[] parseToNodesInternal(String sentence, File file, boolean keepSource) {
        REXP rexp;

        if (sentence != null) {
            // String.split drops trailing empty strings, so a sentence made only of newlines, such
            // as "\n\n", splits to zero elements and returns null.
            String[] sentences = sentence.split("\n");
            if (sentences.length == 0) {
                return null;
            }

            rexp = silentIdleEvalGet("parseToNodes(" + RUtility.combineCharactersBase(sentences)
                    + ", keep.source=" + RUtility.toRBoolean(keepSource) + ")");

        } else if (file != null) {

            try {
                rexp = silentIdleEvalGet("parseToNodes(file=" + RUtility.quotedPath(file.getCanonicalPath())
                        + ", keep.source=" + RUtility.toRBoolean(keepSource) + ")");
            } catch (IOException e) {
                return null;
            }

        } else {
            return null;
        }

        RList list = rexpToRList(rexp);

        if (list == null) {
            return null;
        }

        SentenceInfo[] infos = new SentenceInfo[list.size()];
        for (int i = 0; i < infos.length; i++) {
            RList child = rexpToRList(list.at(i));

            if (child == null) {
                return null;
            }

            String sentence2 = rexpToString(child.at(KEY_LINE), null);
            if (sentence2 == null) {
                return null;
            }

            String srcLine = rexpToString(child.at(KEY_SRCLINE), null);
            int[] srcRef = rexpToIntegers(child.at(KEY_SRCREF), null);

            boolean control = rexpToBoolean(child.at(KEY_CONTROL), false);
            String func = rexpToString(child.at(KEY_FUNC), "");
            String symbol = rexpToString(child.at(KEY_SYMBOL), "");

            final ArgList argList = new ArgList();
            final RList args = rexpToRList(child.at(KEY_ARGS));

            // Argument names come from the list's names when present, otherwise "". An argument
            // value that is not a string ends the loop, keeping the arguments read so far.
            if (args != null) {
                final Vector<String> names = args.names;
                final boolean hasNames = names != null && names.size() > 0;

                for (int j = 0; j < args.size(); j++) {
                    String key = hasNames ? names.get(j).toString() : "";

                    String value = rexpToString(args.at(j), null);
                    if (value == null) {
                        break;
                    }
                    argList.add(new ArgEntry(key, value.trim()));
                }
            }

            infos[i] = new SentenceInfo(sentence2, symbol, func, control, argList, srcLine,
                    srcRef);
        }

        return infos;
    }

    private static boolean checkCommandString(String command) {
        // Rejects null, empty and whitespace-only commands, so callers skip R for them.
        if (command == null || command.trim().length() < 1) {
            return false;
        }
        return true;
    }

    private static String errorCheckCommand(String command) {
        // Yields R code that is TRUE when command fails; for example, setwd("x") becomes
        // inherits(try(setwd("x"), silent=TRUE), "try-error").
        return "inherits(try(" + command + ", silent=TRUE), \"try-error\")";
    }

    public boolean gdResize(final int id) {
        // id is passed to the javaGDresize C entry point as an integer. Success is reported as a
        // non-null result from the idle primitive.
        return silentIdleEval(".C(\"javaGDresize\", as.integer(" + id + "))");
    }

    public void gdDevOff_Wait(int id) {
        // Runs through the non-idle silentEval, unlike gdResize.
        silentEval("dev.off(" + id + ")");
    }

    public void setGdSize(final int width, final int height) {
        // Stores the size as c(width, height) in .RFLOW_GD_SIZE. After init locks the environment,
        // this assignment can only replace an existing variable.
        silentIdleEval(RUtility.function("assign", "", RUtility.quote(".RFLOW_GD_SIZE"), "",
                "c(" + width + ", " + height + ")", "envir", getRflowEnvCommand()));
    }

    public List<String> isPackageInstalled(String... packages) {
        // Returns the packages that are missing: for ("rJava", "foo") with only rJava installed it
        // returns [foo]. A failure or a timeout after 500 ms gives an empty list.
        String command = RUtility.combineCharactersBase(packages) + " %in% .packages(all.available = TRUE)";
        REXP rexp = silentTimeoutEvalGet(command, 500);

        List<String> packageList = new ArrayList<>();
        boolean[] result = rexpToBooleans(rexp, null);
        if (result != null) {
            for (int i = 0; i < result.length; i++) {
                if (!result[i]) {
                    packageList.add(packages[i]);
                }
            }
        }

        return packageList;
    }

    public Map<String, String> getPackageVersions(String... packages) {
        final String command = RUtility.combineCharactersBase(packages);
        // Column 3 of installed.packages() is Version, and the row names, which are the package
        // names, arrive as the names attribute. A package installed in several libraries appears
        // more than once, and the last one wins in the map.
        REXP rexp = timeoutEvalGet("installed.packages()[which(rownames(installed.packages()) %in% "
                + command + "), 3]", 500);

        final Map<String, String> ret = new HashMap<>();
        final String[] versions = rexpToStrings(rexp, null, "");

        if (versions == null) {
            return ret;
        }
        final REXP namesAttribue = rexp.getAttribute("names");
        final String[] namess = rexpToStrings(namesAttribue, null, "");

        if (namesAttribue == null) {
            return ret;
        }

        for (int i = 0, len = Math.min(versions.length, namess.length); i < len; i++) {
            ret.put(namess[i], versions[i]);
        }

        return ret;
    }

    public String[] findNewVariables(String sentence) {
        // Lines are sent to the helper as a character vector. A sentence made only of newlines
        // gives null, and NA names are dropped.
        final String[] sentences = sentence.split("\n");
        if (sentences.length == 0) {
            return null;
        }

        return rexpToStringsNArm(silentIdleEvalGet(RUtility.function(".rflowFindNewVariables", "text",
                RUtility.combineCharactersBase(sentences))), null);
    }

    public List<ItemName> findNewVariables(String type, String sentence) {
        // Tags each new variable name with the given type. A null or empty result gives a new
        // empty list, never null.
        final String[] names = findNewVariables(sentence);
        if (names == null || names.length == 0) {
            return new ArrayList<ItemName>();
        }

        final List<ItemName> list = new ArrayList<>(names.length);
        for (String name : names) {
            list.add(new ItemName(type, name));
        }

        return list;
    }

    public String assignInViewEnv(String file) {
        // file is inserted as R code, not quoted.
        return rexpToString(silentIdleEvalGet(".rflowAssignInViewEnv(" + file + ")"), null);
    }

    // ItemManager

    @Override
    public Item getItem(final String name) {
        return null;
    }

    @Override
    public void addNewItem(final String name) {
        // The new-item and event methods all delegate to itemManagerSupport, which holds their
        // state.
        itemManagerSupport.addNewItem(name);

    }

    @Override
    public void removeNewItem(final String name) {
        itemManagerSupport.removeNewItem(name);
    }

    @Override
    public void clearNewItems() {
        itemManagerSupport.clearNewItems();
    }

    @Override
    public boolean isNewItem(String name) {
        return itemManagerSupport.isNewItem(name);
    }

    @Override
    public void addItemEventHandler(final ItemEventHandler handler) {
        itemManagerSupport.addItemEventHandler(handler);
    }

    @Override
    public void removeItemEventHandler(ItemEventHandler handler) {
        itemManagerSupport.removeItemEventHandler(handler);
    }

    @Override
    public void dispatchItemEvent(ItemEvent e) {
        itemManagerSupport.dispatchItemEvent(e);
    }

    // ItemManager end

    public void fireItemStructureChanged() {
        // Sends the shared structureChangedEvent through the support object, the same way
        // dispatchItemEvent sends an event passed in by a caller.
        itemManagerSupport.dispatchItemEvent(structureChangedEvent);
    }

}
