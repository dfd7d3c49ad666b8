/*
 * Wraps one command as a pack that hands it out once: checkNextCommand peeks without consuming,
 * createNextCommand consumes, and both then return null.
 */
package com.cysalix.rcommons.console;

public class BasicCommandPack extends CommandPack {
	private Command command;
	private int count = 0;

	public BasicCommandPack(Command command) {
		this.command = command;
	}

	@Override
	public boolean hasNext() {
		return count == 0;
	}

	@Override
	protected Command createNextCommand() {
		if (hasNext()) {
			count++;
			return command;
		} else {
			return null;
		}
	}

	@Override
	public Command checkNextCommand() {
		if (hasNext()) {
			return command;
		} else {
			return null;
		}
	}
}
