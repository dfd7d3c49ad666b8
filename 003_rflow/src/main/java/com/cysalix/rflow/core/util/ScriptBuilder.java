package com.cysalix.rflow.core.util;

/**
 * Builds R script line by line with block indentation: each line starts with the current
 * indentation (two spaces a level). Text appended in the middle of a line is taken as it is, so
 * line breaks inside string literals are not changed.
 * <p>
 * The short names combine the steps in their order: {@code appLnInd} appends a line and indents,
 * {@code indentLn} indents and appends a line, {@code unind_Ln} unindents and appends a line,
 * {@code unLn_Ind} unindents, appends a line and indents again (e.g. for "} else {").
 */
public class ScriptBuilder {

    private static final String INDENT = "  ";

    private final StringBuilder sb;
    private final String newline;
    private int level;
    private boolean lineStart = true;

    public ScriptBuilder() {
        this("\n");
    }

    public ScriptBuilder(String newline) {
        this.sb = new StringBuilder();
        this.newline = newline;
    }

    /**
     * @param capacity initial capacity of the buffer
     */
    public ScriptBuilder(String newline, int capacity) {
        this.sb = new StringBuilder(capacity);
        this.newline = newline;
    }

    public ScriptBuilder append(CharSequence text) {
        // Empty text is skipped, so it neither writes the indent nor ends the line start.
        if (text.length() > 0) {
            startLine();
            sb.append(text);
            // The next append is indented only when this text ended with the newline, e.g. "x =
            // 1\n" with the default newline.
            lineStart = sb.length() >= newline.length()
                    && sb.lastIndexOf(newline) == sb.length() - newline.length();
        }
        return this;
    }

    public ScriptBuilder append(char c) {
        return append(String.valueOf(c));
    }

    public ScriptBuilder appendLn(String line) {
        append(line);
        return appendLn();
    }

    public ScriptBuilder appendLn() {
        // No indent is written here, so a blank line carries no trailing spaces.
        sb.append(newline);
        lineStart = true;
        return this;
    }

    /**
     * Appends each line of the script one level deeper than the current lines, ending with a
     * line break.
     */
    public ScriptBuilder appendIndented(String script) {
        indent();
        // Without this check an empty script would add one blank line, since splitting "" gives
        // one empty line.
        if (!script.isEmpty()) {
            // Lines may end in "\n" or "\r\n". Each is written with this builder's newline, and
            // trailing blank lines are dropped by split.
            for (String line : script.split("\r?\n")) {
                appendLn(line);
            }
        }
        return unindent();
    }

    public ScriptBuilder indent() {
        level++;
        return this;
    }

    public ScriptBuilder unindent() {
        // Extra unindents are ignored, so the level never goes below 0.
        if (level > 0) {
            level--;
        }
        return this;
    }

    public ScriptBuilder appLnInd(String line) {
        return appendLn(line).indent();
    }

    public ScriptBuilder indentLn(String line) {
        return indent().appendLn(line);
    }

    public ScriptBuilder unind_Ln(String line) {
        return unindent().appendLn(line);
    }

    public ScriptBuilder unLn_Ind(String line) {
        return unindent().appendLn(line).indent();
    }

    @Override
    public String toString() {
        return sb.toString();
    }

    private void startLine() {
        if (lineStart) {
            // Level 2, for example, gives four spaces.
            for (int i = 0; i < level; i++) {
                sb.append(INDENT);
            }
            lineStart = false;
        }
    }
}
