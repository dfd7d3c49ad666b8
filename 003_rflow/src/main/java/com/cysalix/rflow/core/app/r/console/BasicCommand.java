package com.cysalix.rflow.core.app.r.console;

import com.cysalix.rflow.core.app.r.base.RUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic implementation of a {@link Command}. A single command is represent by a
 * {@link String}, several commands are represent by {@link Command} array. Body
 * of a {@link Command} (batch-commands) is a list of child commands.
 */
public class BasicCommand extends Command {

	private boolean isComment;
	private String command;
	private String displayCommand;
	private Command[] commands;
	private boolean debugCommand;

	/**
	 * Constructor
	 * 
	 * @param command
	 *            An executable single command
	 */
	public BasicCommand(String command) {
		// A single, non-comment command that is displayed as it is.
		this(command, false, null);
	}

	/**
	 * Constructor
	 * 
	 * @param command
	 *            An executable single command
	 * @param isComment
	 *            true if a comment line
	 * @param displayCommand
	 *            A String which is displayed in R-Console
	 */
	public BasicCommand(String command, boolean isComment, String displayCommand) {
		this.isComment = isComment;
		this.displayCommand = displayCommand;
		this.command = command;
	}

	/**
	 * Constructor of a batch command
	 * 
	 * @param commands
	 *            An array of child command
	 */
	public BasicCommand(Command... commands) {
		// Set this as the parent of each child command.
		for (Command command : commands) {
			command.setParent(this);
		}
		this.commands = commands;
	}

	@Override
	public String getCommand() {
		if (getCommandFunction() == null) {
			// Always ends with a newline. When a command function is set, it rewrites the raw text
			// first.
			return RUtility.appendNewLine(command);
		}
		return RUtility
				.appendNewLine(getCommandFunction().apply(command));
	}

	@Override
	public String getDisplayCommand() {
		// Without a display text, the console shows the command as it will be executed, including
		// any function rewrite.
		if (displayCommand == null) {
			return getCommand();
		}
		return displayCommand;
	}

	@Override
	public boolean hasCommand() {
		// False for a batch command, whose single command stays null.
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
		return (commands == null) ? 0 : commands.length;
	}

	@Override
	public List<ConsoleEntry> getConsoleEntries() {
		// A single command uses its own entries. A batch command joins its children's entries in
		// order and gives null, not an empty list, when none have any.
		if (commands == null) {
			return super.getConsoleEntries();
		}

		List<ConsoleEntry> entries = new ArrayList<ConsoleEntry>();
		for (Command command : commands) {
			List<ConsoleEntry> childEntries = command.getConsoleEntries();
			if (childEntries != null) {
				entries.addAll(childEntries);
			}
		}
		
		return (entries.isEmpty()) ? null : entries;
	}

	/**
	 * A debug command is never error-checked, whatever setCheckError was given.
	 */
	@Override
	public boolean checkError() {
		// Not check error for debug command.
		if (debugCommand) {
			return false;
		}
		return super.checkError();
	}

	/**
	 * A debug command never goes to history, whatever its history setting or its parent's.
	 */
	@Override
	public boolean addToHistory() {
		// Not add debug command to history.
		if (debugCommand) {
			return false;
		}
		return super.addToHistory();
	}

	/**
	 * Change to single executable command.
	 * 
	 * @param command
	 *            An executable single command
	 */
	public void setCommand(String command) {
		setCommand(command, false, null);
	}

	/**
	 * Change to single executable command.
	 * 
	 * @param command
	 *            An executable single command
	 * @param isComment
	 *            this command is comment line if true
	 * @param displayCommand
	 *            A String displayed in R-Console
	 */
	public void setCommand(String command, boolean isComment,
			String displayCommand) {
		this.isComment = isComment;
		this.displayCommand = displayCommand;
		this.command = command;
		// Turns a batch command into a single one by dropping the child commands. The children
		// still keep this as their parent.
		commands = null;
	}

	/**
	 * Mark this as a debug command. A debug command is never checked for
	 * errors and is not added to history.
	 * 
	 * @param flag
	 *            true to mark this as a debug command.
	 */
	public void setAsDebugCommand(boolean flag) {
		this.debugCommand = flag;
	}

}
