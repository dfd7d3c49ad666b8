/*
 * Formats a record for reading on the console over two or more lines: the timestamp first, then
 * the level, the source class or logger name with the method, and the message, followed by any
 * stack trace. Unlike LogFileFormatter, it keeps the message's own line breaks and does no
 * escaping.
 */
package com.cysalix.rflow.core.base;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        final StringBuilder buf = new StringBuilder(64);
        buf.append(LogManager.DATEFORMAT.format(new Date(record.getMillis())));
        buf.append('\n');
        buf.append(record.getLevel().getName());
        buf.append(": ");
        // len marks the end of the "LEVEL: " prefix, so a separating space goes before the message
        // only if a class, logger or method name was appended after it.
        int len = buf.length();
        if (record.getSourceClassName() != null) {
            buf.append(record.getSourceClassName());
        } else {
            buf.append(record.getLoggerName());
        }
        if (record.getSourceMethodName() != null) {
            buf.append(" ");
            buf.append(record.getSourceMethodName());
        }
        if (len != buf.length()) {
            buf.append(" ");
        }
        buf.append(formatMessage(record));
        buf.append('\n');
        if (record.getThrown() != null) {
            try {
                final StringWriter sw = new StringWriter();
                final PrintWriter pw = new PrintWriter(sw);
                record.getThrown().printStackTrace(pw);
                pw.close();
                buf.append(sw.toString());
                buf.append("\n");
            } catch (final Exception ex) {
            }
        }
        return buf.toString();
    }
}
