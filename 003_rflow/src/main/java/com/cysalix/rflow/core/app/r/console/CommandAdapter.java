/*
 * Gives every CommandListener callback an empty body, so a subclass overrides only the events it
 * needs and ignores the rest.
 */
package com.cysalix.rflow.core.app.r.console;

/**
 * Command Adapter.
 */
public abstract class CommandAdapter implements CommandListener {

	@Override
	public void commandFinished(Command command) {
	}

	@Override
	public void commandStart(Command command) {
	}

	@Override
	public void commandCanceled(Command command) {
	}

	@Override
	public void errorOccurred(Command command) {
	}

	@Override
	public void commandDiscarded(Command command) {
	}

}
