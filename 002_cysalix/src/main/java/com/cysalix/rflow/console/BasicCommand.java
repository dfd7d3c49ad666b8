/*
 * Builds a leaf command holding one text to run. When splitting is on and the text spans several
 * lines, it builds a parent with one child command per line instead.
 */
package com.cysalix.rflow.console;

public class BasicCommand extends AbstractCommand {

	private String command;
	private Command[] commands;

	public BasicCommand(String command) {
		this(command, true);
	}

	public BasicCommand(String command, boolean split) {
		// Example: "a\nb" gives children "a" and "b" with this as parent, and a null text. "a\n"
		// splits to one element because split drops trailing empty strings, so it becomes the
		// trimmed text "a".
		if (split && command.contains("\n")) {
			String lines[] = command.split("\n");
			if (lines.length > 1) {
				commands = new Command[lines.length];
				for (int i = 0; i < lines.length; i++) {
					commands[i] = new BasicCommand(lines[i], this);
				}
			} else {
				this.command = command.trim();
			}
		} else {
			this.command = command;
		}
	}

	public BasicCommand(BasicCommand[] commands) {
		for (BasicCommand c : commands) {
			c.setParent(this);
		}
		this.commands = commands;
	}

	private BasicCommand(String command, Command parent) {
		this(command);
		this.setParent(parent);
	}

	@Override
	public String getCommand() {
		// The newline is appended once and stored, so repeated calls return the same text.
		if (!command.endsWith("\n")) {
			command += "\n";
		}
		return command;
	}

	@Override
	public boolean hasCommand() {
		if (this.command != null) return true;
		return false;
	}

	@Override
	public Command[] getCommands() {
		return commands;
	}

	@Override
	public int getCommandCount() {
		if (this.commands == null) {
			return 0;
		} else {
			return commands.length;
		}
	}

	@Override
	public boolean print() {
		return true;
	}
}
