/*
 * Log window. install hooks a handler into the root logger; the handler formats each record at
 * FINE or above and appends it to a read-only text area.
 */
package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.core.base.LogFormatter;
import com.cysalix.rflow.core.base.LogManager;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.view.View;

import java.awt.BorderLayout;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows the application's log records as they are written, from the moment it is installed.
 */
@SuppressWarnings("serial")
public class LogView extends View {
	private JTextArea textArea = new JTextArea();

	public LogView() {
		setTitle(Messages.getString("Action.applog"));
		setLayout(new BorderLayout());
		textArea.setEditable(false);
		add(new JScrollPane(textArea), BorderLayout.CENTER);
	}

	/**
	 * Adds the view's handler to the application's root logger.
	 */
	public void install() {
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				// Applies the FINE level set below, dropping finer records.
				if (!isLoggable(record)) {
					return;
				}
				// Formatting happens on the logging thread. Only the append is passed to the event
				// thread, where Swing components must be changed.
				final String text = getFormatter().format(record);
				SwingUtilities.invokeLater(() -> textArea.append(text));
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		handler.setFormatter(new LogFormatter());
		handler.setLevel(Level.FINE);
		// Each call adds another handler, so installing twice shows every record twice.
		LogManager.getInstance().getRootLogger().addHandler(handler);
	}
}
