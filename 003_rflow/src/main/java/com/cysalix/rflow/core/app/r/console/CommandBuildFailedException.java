/*
 * Signals that a CommandPack could not build its next Command; the constructors pass their message
 * and cause straight to Exception.
 */
package com.cysalix.rflow.core.app.r.console;

/**
 * {@link CommandPack} fails to build {@link Command}.
 */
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
