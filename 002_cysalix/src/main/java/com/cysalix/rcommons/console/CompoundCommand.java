/*
 * Groups child commands under a node with no text of its own. Adding a child makes this group its
 * parent, and getCommands returns an array snapshot of the Vector.
 */
package com.cysalix.rcommons.console;

import java.util.Vector;

public class CompoundCommand extends AbstractCommand {

	/** コマンドセット */
	private Vector<Command> commands = new Vector<Command>();

	/**
	 * {@link CompoundCommand}を構築する
	 */
	public CompoundCommand() {
		super();
	}

	public CompoundCommand(Command parent) {
		super();
		setParent(parent);
	}

	/**
	 * コマンドを追加する
	 */
	public boolean add(Command o) {
		// Sets the parent before storing, so error propagation and history lookup from the child
		// reach this group.
		o.setParent(this);
		return commands.add(o);
	}

	/**
	 * コマンドを追加する
	 */
	public void add(int i, Command o) {
		o.setParent(this);
		commands.add(i, o);
	}

	/**
	 * コマンドを削除する
	 * 
	 * @param index
	 */
	public Command remove(int index) {
		// The removed child keeps its parent link to this group.
		return commands.remove(index);
	}

	/**
	 * コマンドを削除する
	 */
	public boolean remove(Object o) {
		return commands.remove(o);
	}

	@Override
	public boolean hasCommand() {
		return false;
	}

	@Override
	public String getCommand() {
		return null;
	}

	@Override
	public int getCommandCount() {
		return commands.size();
	}

	@Override
	public Command[] getCommands() {
		return commands.toArray(new Command[0]);
	}

	@Override
	public boolean addToHistory() {
		return true;
	}
}
