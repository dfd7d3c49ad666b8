/*
 * Gives every CommandListener callback an empty body, so a subclass overrides only the events it
 * needs.
 */
package com.cysalix.rcommons.console;

public abstract class CommandAdapter implements CommandListener {

	@Override
	public void commandFinished(Command c) {
	}

	@Override
	public void commandStart(Command c) {
	}

	@Override
	public void commandCanceled(Command c) {
	}

	@Override
	public void errorOccurred(Command c) {
	}

	@Override
	public void commandDiscarded(Command c) {
	}
}
