/*
 * Formats each log record as one tab-separated line holding the timestamp, the level name, the
 * source class (or the logger name) with its method, the message, and any stack trace. The message
 * and the trace both pass through replaceChar, so their tabs and line breaks are escaped and one
 * record never spans more than one line of the file.
 */
package com.cysalix.rflow.core.base;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * log file用のFormatter
 */
public class LogFileFormatter extends Formatter {
    @Override
    public String format(LogRecord record) {
        final StringBuilder buf = new StringBuilder();
        String tab = "\t";

        buf.append(LogManager.DATEFORMAT.format(new Date(record.getMillis())));
        buf.append(tab);
        buf.append(record.getLevel().getName());
        buf.append(tab);
        if (record.getSourceClassName() != null) {
            buf.append(record.getSourceClassName());
        } else {
            buf.append(record.getLoggerName());
        }
        if (record.getSourceMethodName() != null) {
            buf.append(" ");
            buf.append(record.getSourceMethodName());
        }
        buf.append(tab);
        buf.append(replaceChar(formatMessage(record)));
        // This tab is written even when there is no throwable, so every line has the same number
        // of fields.
        buf.append(tab);
        if (record.getThrown() != null) {
            try {
                final StringWriter sw = new StringWriter();
                final PrintWriter pw = new PrintWriter(sw);
                record.getThrown().printStackTrace(pw);
                pw.close();
                buf.append(replaceChar(sw.toString()));
            } catch (Exception ex) {
            }
        }
        buf.append("\n");
        return buf.toString();
    }

    /**
     * 特殊文字を置き換える
     * @param str 置換対象
     * @return 置換結果
     */
    private String replaceChar(String str) {
        if (str == null) {
            return "";
        }
        // Backslashes are doubled first so the escapes added after them stay unambiguous, and
        // carriage returns are dropped rather than escaped; for example "a<TAB>b<CR><LF>" becomes
        // the characters a, \, t, b, \, n.
        final String result = str
                .replaceAll("\\\\", "\\\\\\\\")
                .replaceAll("\\t", "\\\\t")
                .replaceAll("\\r", "")
                .replaceAll("\\n", "\\\\n");
        return result;
    }
}
