package com.cysalix.rflow.core.app.r.console;

/**
 * {@link CommandListener} provides events for each {@link Command}, start,
 * finish, cancel, discard and error occurred.
 * 
 * @see Command#waitForCommand()
 */
public interface CommandListener {

	/**
	 * An event which notifies start the {@link Command}.
	 * 
	 * @param command
	 *            A {@link Command} receiving events.
	 */
	public void commandStart(Command command);

	/**
	 * An event which notifies finishing the {@link Command}.
	 * 
	 * @param command
	 *            A {@link Command} receiving events.
	 */
	public void commandFinished(Command command);

	/**
	 * An event which notifies canceling the {@link Command}.
	 * 
	 * @param command
	 *            A {@link Command} receiving events.
	 */
	public void commandCanceled(Command command);

	/**
	 * An event which notifies occurring an error while executing the given
	 * {@link Command}.
	 * 
	 * @param command
	 *            A {@link Command} receiving events.
	 */
	public void errorOccurred(Command command);

	/**
	 * Fired when {@link Command} is discarded.
	 * 
	 * @param command
	 *            A discarded {@link Command}.
	 */
	public void commandDiscarded(Command command);

}
