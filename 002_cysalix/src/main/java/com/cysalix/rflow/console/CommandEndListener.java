/*
 * Funnels the cancel, finish and error callbacks into one commandEnded call and ignores start, so
 * one handler runs however a command stops.
 */
package com.cysalix.rflow.console;

public abstract class CommandEndListener implements CommandListener {

	@Override
	public void commandCanceled(Command c) {
		this.commandEnded(c);
	}

	@Override
	public void commandFinished(Command c) {
		this.commandEnded(c);
	}

	@Override
	public void commandStart(Command c) {
	}

	@Override
	public void errorOccurred(Command c) {
		this.commandEnded(c);
	}

	public abstract void commandEnded(Command c);

}
