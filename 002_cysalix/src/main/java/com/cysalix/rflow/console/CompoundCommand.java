/*
 * Groups child commands in a Vector and has no text of its own, so hasCommand, getCommand and
 * print all report nothing to run or print. Adding a child makes this command its parent.
 */
package com.cysalix.rflow.console;

import java.util.Vector;

public class CompoundCommand extends AbstractCommand {

	private Vector<Command> commands;

	public CompoundCommand() {
		commands = new Vector<Command>();
	}

	public CompoundCommand(Command parent) {
		this();
		this.setParent(parent);
	}

	public boolean add(Command o) {
		o.setParent(this);
		return this.commands.add(o);
	}

	public void add(int index, Command element) {
		element.setParent(this);
		this.commands.add(index, element);
	}

	/**
	 * Removal leaves the child's parent link pointing at this command.
	 */
	public Command remove(int index) {
		return this.commands.remove(index);
	}

	public boolean remove(Object o) {
		return this.commands.remove(o);
	}

	public boolean hasCommand() {
		return false;
	}

	public String getCommand() {
		return null;
	}

	public int getCommandCount() {
		return commands.size();
	}

	public Command[] getCommands() {
		// Each call returns a new array, so a caller iterating it is unaffected by a later add or
		// remove.
		return commands.toArray(new Command[0]);
	}

	public boolean print() {
		return false;
	}
}
