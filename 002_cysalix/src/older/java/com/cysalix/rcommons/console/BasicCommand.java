/*
 * Builds a command either from one line of R text or from an array of child commands. getCommand
 * passes the text through RUtility.appendNewLine, first wrapping it in evalq when an environment
 * name is set. getSrcCommand prefers the given source text.
 */
package com.cysalix.rcommons.console;

import com.cysalix.rcommons.r.RUtility;

public class BasicCommand extends AbstractCommand {

	private String command;

	private Command[] commands;
	private boolean isComment;
	private String srcCommand;

	public BasicCommand(String command) {
		this(command, false, null);
	}

	public BasicCommand(String command, boolean isComment, String srcCommand) {
		this.isComment = isComment;
		this.srcCommand = srcCommand;
		this.command = command;
	}

	/**
	 * In the group form, command stays null, so hasCommand is false and receivers treat the node
	 * as a container.
	 */
	public BasicCommand(Command[] commands) {
		for (Command c : commands) {
			c.setParent(this);
		}
		this.commands = commands;
	}

	@Override
	public String getCommand() {
		if (env != null && !env.isEmpty()) {
			// For example, text x <- 1 with env e becomes evalq({x <- 1}, envir=e) before
			// appendNewLine.
			return RUtility.appendNewLine("evalq({" + command + "}, envir="
					+ env + ")");
		} else {
			return RUtility.appendNewLine(command);
		}
	}

	@Override
	public String getSrcCommand() {
		// A null source falls back to the built command text, including any evalq wrapping.
		if (srcCommand == null) {
			return getCommand();
		} else {
			return srcCommand;
		}
	}

	@Override
	public boolean hasCommand() {
		return command != null;
	}

	@Override
	public boolean isComment() {
		return isComment;
	}

	@Override
	public Command[] getCommands() {
		return commands;
	}

	@Override
	public int getCommandCount() {
		return commands == null ? 0 : commands.length;
	}
}
