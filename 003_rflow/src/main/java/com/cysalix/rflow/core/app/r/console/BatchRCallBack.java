package com.cysalix.rflow.core.app.r.console;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.rosuda.JRI.Rengine;

/**
 * Console callbacks for batch execution, writing output to a writer and/or
 * standard output.
 */
public class BatchRCallBack extends RConsole {

	private static final Logger LOGGER = Logger.getLogger(BatchRCallBack.class
			.getName());

	private BufferedWriter writer;
	private boolean ignoreError;

	private boolean stdOutput;

	/**
	 * Constructor.<br>
	 * 
	 * @param writer
	 *            A {@link BufferedWriter}, or null.
	 * @param stdout
	 *            Output to standard output when true.
	 * @param ignoreError
	 *            Ignore error when true
	 */
	public BatchRCallBack(final BufferedWriter writer, final boolean stdout,
			final boolean ignoreError) {
		this.writer = writer;
		this.ignoreError = ignoreError;
		stdOutput = stdout;
	}

	/**
	 * Set a new writer.
	 * 
	 * @param writer
	 *            a new {@link BufferedWriter}
	 */
	public void setWriter(BufferedWriter writer) {
		this.writer = writer;
	}

	/**
	 * Output goes to standard output and to the writer independently; either, both or neither can
	 * be active.
	 */
	@Override
	protected void processAppend(String text, ElementType et) {
		if (stdOutput) {
			System.out.print(text);
		}
		if (writer != null) {
			try {
				writer.write(text);
			} catch (IOException e1) {
				System.err.println("Error: " + e1.getMessage());
				// A failed write cancels the batch so that no later output is lost without notice.
				cancel(true);
				LOGGER.log(Level.SEVERE, "Failed to write.", e1);
			}
		}
	}

	/**
	 * With ignoreError false the batch is cancelled. Always returns false, so an R error never
	 * stops processing here.
	 */
	@Override
	protected boolean errorOccured() {
		if (!ignoreError) {
			// Cancel this batch command.
			cancel(true);
		}
		// Return false always to let process not break
		// by an error in R.
		return false;
	}

	/**
	 * Batch runs have no user to ask, so no file is ever chosen.
	 */
	@Override
	public String rChooseFile(Rengine rengine, int type) {
		// Returns nothing.
		return null;
	}

	@Override
	protected void handleCommandBuildFailedException(
			CommandBuildFailedException e) {
		// Only the message is logged at SEVERE; the stack trace is logged at FINE.
		LOGGER.severe(e.getMessage());
		LOGGER.log(Level.FINE, "Failed to build command.", e);
	}
}
