/*
 * Receives a pack's events, from commandPending when CommandReceiver queues it, through start, to
 * one end state.
 */
package com.cysalix.rcommons.console;

public interface CommandPackListener {

	public void commandPending(CommandPack pack);
	
	public void commandStart(CommandPack pack);

	public void commandFinished(CommandPack pack);

	public void commandCanceled(CommandPack pack);

	public void errorOccurred(CommandPack pack);

	public void commandDiscarded(CommandPack pack);
}
