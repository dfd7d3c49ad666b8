/*
 * Holds the switches that steer one run of a flow as a bag of booleans, all false on a new object.
 * Every setter returns the same object, so calls chain. The static factories build the common
 * presets this way. copy() makes a separate object that callers can change without touching the
 * shared one.
 */
package com.cysalix.rflow.core.flow;

public class FlowRunOption {
    private boolean execRest;
    private boolean clearObjects;
    private boolean useCache;
    private boolean clearOnce;
    private boolean debug;
    private boolean excludeDebugScript;
    private boolean checkError;
    private boolean noRecover;
    private boolean runImmediately;
    private boolean noHistory;
    private boolean insertNewLine;
    private boolean includeTitle;
    private boolean includeComment;
    private boolean focusResult;
    private boolean weakFocusResult;
    private boolean interactive;
    private boolean dontSplitCommand;
    private boolean objectCleared;
    private boolean insideBoxMode;

    public FlowRunOption() {
    }
    
    /**
     * Reached only through copy(). Each assignment reads a field of the source, so setters called
     * on the new object later leave the source as it was.
     */
    private FlowRunOption(FlowRunOption copyFrom) {
        this.execRest = copyFrom.execRest;
        this.clearObjects = copyFrom.clearObjects;
        this.useCache = copyFrom.useCache;
        this.clearOnce = copyFrom.clearOnce;
        this.debug = copyFrom.debug;
        this.excludeDebugScript = copyFrom.excludeDebugScript;
        this.checkError = copyFrom.checkError;
        this.runImmediately = copyFrom.runImmediately;
        this.noHistory = copyFrom.noHistory;
        this.insertNewLine = copyFrom.insertNewLine;
        this.focusResult = copyFrom.focusResult;
        this.weakFocusResult = copyFrom.weakFocusResult;

        this.dontSplitCommand = copyFrom.dontSplitCommand;
    }
    
    public boolean isExecRest() {
        return execRest;
    }
    
    /**
     * Returns this rather than void so the factories below can chain several setters in one
     * expression.
     */
    public FlowRunOption setExecRest(boolean execRest) {
        this.execRest = execRest;
        return this;
    }
    
    public boolean isClearObjects() {
        return clearObjects;
    }
    
    public FlowRunOption setClearObjects(boolean clearObjects) {
        this.clearObjects = clearObjects;
        return this;
    }
    
    public boolean isUseCache() {
        return useCache;
    }
    
    public FlowRunOption setUseCache(boolean useCache) {
        this.useCache = useCache;
        return this;
    }
    
    public boolean isClearOnce() {
        return clearOnce;
    }
    
    public FlowRunOption setClearOnce(boolean clearOnce) {
        this.clearOnce = clearOnce;
        return this;
    }
    
    public boolean isDebug() {
        return debug;
    }
    
    public FlowRunOption setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }
    
    public boolean isExcludeDebugScript() {
        return excludeDebugScript;
    }
    
    public FlowRunOption setExcludeDebugScript(boolean excludeDebugScript) {
        this.excludeDebugScript = excludeDebugScript;
        return this;
    }
    
    public boolean isCheckError() {
        return checkError;
    }
    
    public FlowRunOption setCheckError(boolean checkError) {
        this.checkError = checkError;
        return this;
    }

    public boolean isNoRecover() {
        return noRecover;
    }

    public FlowRunOption setNoRecover(boolean noRecover) {
        this.noRecover = noRecover;
        return this;
    }

    public boolean isRunImmediately() {
        return runImmediately;
    }
    
    public FlowRunOption setRunImmediately(boolean runImmediately) {
        this.runImmediately = runImmediately;
        return this;
    }
    
    public boolean isNoHistory() {
        return noHistory;
    }
    
    public FlowRunOption setNoHistory(boolean noHistory) {
        this.noHistory = noHistory;
        return this;
    }
    
    public boolean isInsertNewLine() {
        return insertNewLine;
    }
    
    public FlowRunOption setInsertNewLine(boolean insertNewLine) {
        this.insertNewLine = insertNewLine;
        return this;
    }
    
    public boolean isIncludeComment() {
        return includeComment;
    }
    
    public FlowRunOption setIncludeComment(boolean includeComment) {
        this.includeComment = includeComment;
        return this;
    }
    
    public boolean isIncludeTitle() {
        return includeTitle;
    }
    
    public FlowRunOption setIncludeTitle(boolean includeTitle) {
        this.includeTitle = includeTitle;
        return this;
    }
    
    public boolean isFocusResult() {
        return focusResult;
    }
    
    public FlowRunOption setFocusResult(boolean focusResult) {
        this.focusResult = focusResult;
        return this;
    }
    
    public boolean isWeakFocusResult() {
        return weakFocusResult;
    }
    
    public FlowRunOption setWeakFocusResult(boolean weakFocusResult) {
        this.weakFocusResult = weakFocusResult;
        return this;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public FlowRunOption setInteractive(boolean interactive) {
        this.interactive = interactive;
        return this;
    }

    /**
     * Unlike the other getters this one has no "is" prefix, so callers look for it as
     * dontSplitCommand().
     */
    public boolean dontSplitCommand() {
        return dontSplitCommand;
    }

    public FlowRunOption setDontSplitCommand(boolean dontSplitCommand) {
        this.dontSplitCommand = dontSplitCommand;
        return this;
    }

    public boolean isObjectCleared() {
        return objectCleared;
    }

    public FlowRunOption setObjectCleared(boolean objectCleared) {
        this.objectCleared = objectCleared;
        return this;
    }

    public boolean isInsideBoxMode() {
        return insideBoxMode;
    }

    public FlowRunOption setInsideBoxMode(boolean insideBoxMode) {
        this.insideBoxMode = insideBoxMode;
        return this;
    }

    /**
     * Gives callers their own object to adjust with setters, leaving a preset or shared instance
     * unchanged.
     */
    public FlowRunOption copy() {
        return new FlowRunOption(this);
    }
    
    /**
     * Only runImmediately is true; every other switch keeps its false default.
     */
    public static FlowRunOption createRunImmediatelyOption() {
        return new FlowRunOption().setRunImmediately(true);
    }
    
    /**
     * Turns on excludeDebugScript, insertNewLine and dontSplitCommand. It leaves debug, useCache
     * and the other switches off.
     */
    public static FlowRunOption createScriptOption() {
        return new FlowRunOption().setExcludeDebugScript(true).setInsertNewLine(true).setDontSplitCommand(true);
    }
    
    /**
     * Differs from createClearAndRunNodeOption in one switch only: this one sets execRest where
     * that one sets clearObjects. Both also turn on useCache, debug and focusResult.
     */
    public static FlowRunOption createRunNodeOption() {
        return new FlowRunOption().setExecRest(true).setUseCache(true).setDebug(true).setFocusResult(true);
    }

    public static FlowRunOption createClearAndRunNodeOption() {
        return new FlowRunOption().setClearObjects(true).setUseCache(true).setDebug(true).setFocusResult(true);
    }

    /**
     * Unlike the two presets above it leaves useCache and execRest off. clearObjects simply
     * follows the argument, so passing false gives only debug and focusResult.
     */
    public static FlowRunOption createRunSelectedNodeOption(boolean clearObjects) {
        return new FlowRunOption().setClearObjects(clearObjects).setDebug(true).setFocusResult(true);
    }
}
