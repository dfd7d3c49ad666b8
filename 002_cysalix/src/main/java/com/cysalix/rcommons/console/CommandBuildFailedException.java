/*
 * Checked exception thrown when a pack cannot build its next command; the constructors pass
 * message and cause straight to Exception.
 */
package com.cysalix.rcommons.console;

public class CommandBuildFailedException extends Exception {

	public CommandBuildFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	public CommandBuildFailedException(String message) {
		super(message);
	}

	public CommandBuildFailedException(Throwable cause) {
		super(cause);
	}

}
