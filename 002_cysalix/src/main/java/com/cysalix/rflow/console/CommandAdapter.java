/*
 * Listener base whose four callbacks do nothing, so subclasses override only the events they need.
 */
package com.cysalix.rflow.console;

public abstract class CommandAdapter implements CommandListener {

	public CommandAdapter() {
	}

	public void commandCanceled(Command c) {
	}

	public void commandFinished(Command c) {
	}

	public void commandStart(Command c) {
	}

	public void errorOccurred(Command c) {
	}
}
