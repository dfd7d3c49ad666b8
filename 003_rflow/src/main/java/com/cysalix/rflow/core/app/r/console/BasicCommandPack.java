package com.cysalix.rflow.core.app.r.console;

/**
 * Basic implementation of {@link CommandPack} which returns a single command
 * once. {@link #checkNextCommand()} returns the command which is specified in
 * constructor until it has been taken, and null afterwards.
 * 
 *         {@link #nextCommand()} return the same command once (this method
 *         return null since 2nd time). This class is a supporter for dealing with
 *         single command.
 */
public class BasicCommandPack extends CommandPack {

	private int count = 0;
	private Command command;

	/**
	 * Constructor
	 * 
	 * @param command
	 *            A Command which is returned once
	 */
	public BasicCommandPack(Command command) {
		this.command = command;
	}

	@Override
	public boolean hasNext() {
		return count == 0;
	}

	/**
	 * {@inheritDoc} When hasNext() take false before executed, return null. When
	 * hasNext() take true before executed, return specified command. Increase
	 * count at this except hasNext() false.
	 */
	@Override
	protected Command createNextCommand() {
		// Called again after the command was taken, this gives null and leaves count unchanged.
		if (!hasNext()) {
			return null;
		}

		++count;
		return command;
	}

	@Override
	public Command checkNextCommand() {
		// Looks at the command without taking it, so count does not change.
		return (hasNext()) ? command : null;
	}

}
