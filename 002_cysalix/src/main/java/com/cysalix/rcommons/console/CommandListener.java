/*
 * Receives lifecycle events of a Command, each with the command that raised it.
 */
package com.cysalix.rcommons.console;

public interface CommandListener {
	public void commandStart(Command c);

	public void commandFinished(Command c);

	public void commandCanceled(Command c);

	public void errorOccurred(Command c);

	public void commandDiscarded(Command c);
}
