package com.cysalix.rflow.core.app.r.console;

/**
 * Receives life-cycle events of a CommandPack, plus commandPending while the pack waits for its
 * next command.
 */
public interface CommandPackListener {

	/**
	 * A event which is called while waiting for the next {@link Command}.
	 * 
	 * @param pack
	 */
	void commandPending(CommandPack pack);

	/**
	 * A event called when beginning executing.
	 * 
	 * @param pack
	 */
	void commandStart(CommandPack pack);

	/**
	 * A event called when finishing executing.
	 * 
	 * @param pack
	 */
	void commandFinished(CommandPack pack);

	/**
	 * A event called when canceling executing.
	 * 
	 * @param pack
	 */
	void commandCanceled(CommandPack pack);

	/**
	 * A event called when occurred an error while executing.
	 * 
	 * @param pack
	 */
	void errorOccurred(CommandPack pack);

	/**
	 * A event called when discarded.
	 * 
	 * @param pack
	 */
	void commandDiscarded(CommandPack pack);

}
