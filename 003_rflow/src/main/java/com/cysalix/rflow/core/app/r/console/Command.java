package com.cysalix.rflow.core.app.r.console;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * An abstraction of a command to be executed in R, holding its state
 * (started, finished, discarded, error) and notifying listeners of it.
 */
public abstract class Command {

	/**
	 * History modes: DEFAULT defers to the parent command; YES and NO override it.
	 */
	public static final int ADD_TO_HISTORY_DEFAULT = 0;
	public static final int ADD_TO_HISTORY_YES = 1;
	public static final int ADD_TO_HISTORY_NO = 2;

	private List<CommandListener> listeners;
	private boolean checkError = false;
	private boolean ignoreError = false;
	private Command parent;
	private boolean isStarted = false;
	private boolean isFinished = false;
	private boolean isErrorOccurred = false;
	private boolean isDiscarded = false;
	private Function<String, String> func;
	private boolean captureOutput;
	private String output;

	private int addToHistory = ADD_TO_HISTORY_DEFAULT;

	private boolean noRecover = false;

	private List<ConsoleEntry> consoleEntries;

	/**
	 * Return a statement of this Command.
	 * 
	 * @return A command of this {@link Command}.
	 */
	public abstract String getCommand();

	/**
	 * Returns the command to be displayed.
	 * 
	 * @return command which is displayed
	 */
	public String getDisplayCommand() {
		return getCommand();
	}

	/**
	 * Returns array of child commands.
	 * 
	 * @return Array of {@link Command}, or null if a single-command.
	 */
	public abstract Command[] getCommands();

	/**
	 * Returns true if this holds a single executable command.
	 * 
	 * @return true if this holds a single executable command.
	 */
	public abstract boolean hasCommand();

	/**
	 * Returns the number of sub-commands in this command.
	 * 
	 * @return the number of sub-commands in this command.
	 */
	public abstract int getCommandCount();

	/**
	 * Returns the parent {@link Command}.
	 * 
	 * @return the parent {@link Command}, or null if a root.
	 */
	public Command getParent() {
		return parent;
	}

	/**
	 * Sets the parent {@link Command}.
	 * 
	 * @param parent Parent {@link Command}.
	 */
	public void setParent(Command parent) {
		this.parent = parent;
	}

	public void setCommandFunction(Function<String, String> func) {
		this.func = func;
	}

	public Function<String, String> getCommandFunction() {
		return func;
	}

	/**
	 * Sets true to capture output of R statement.
	 * 
	 * @param b
	 *            true to capture.
	 */
	public void setCaptureOutput(boolean b) {
		captureOutput = b;
	}

	/**
	 * Returns true should capture output of executing R statement.
	 * 
	 * @return true should capture.
	 */
	public boolean isCaptureOutput() {
		return captureOutput;
	}

	/**
	 * Returns printed output result of this command.
	 * 
	 * @return Printed output result
	 */
	public String getOutput() {
		return output;
	}

	/**
	 * Sets printed output result of this command.
	 * 
	 * @param s
	 *            Printed output result
	 */
	public void setOutput(String s) {
		output = s;
	}

	/**
	 * Add an {@link ConsoleEntry} of this command.
	 * 
	 * @param entry an {@link ConsoleEntry} of this command
	 */
	public void addConsoleEntry(ConsoleEntry entry) {
		// The first entry added also adds a leading prompt entry.
		if (consoleEntries == null) {
			consoleEntries = new ArrayList<ConsoleEntry>();
			// Add prompt.
			consoleEntries.add(new ConsoleEntry("> ",
					ElementType.PROMPT));
		}
		consoleEntries.add(entry);
	}

	/**
	 * Returns an {@link ConsoleEntry} of this command.
	 * 
	 * @return an {@link ConsoleEntry} of this command
	 */
	public List<ConsoleEntry> getConsoleEntries() {
		return consoleEntries;
	}

	/**
	 * True if a root.
	 * 
	 * @return true if a root.
	 */
	public boolean isRoot() {
		return getParent() == null;
	}

	/**
	 * True if a comment.
	 * 
	 * @return true if a comment.
	 */
	public boolean isComment() {
		return false;
	}

	/**
	 * True if occurred error check when finished executing this command. If
	 * {@link #isComment()}, returns false without checking this setting.
	 * 
	 * @return true if occurred error check when finished executing this command.
	 */
	public boolean checkError() {
		// Comments are never error-checked, whatever the flag.
		return checkError && !isComment();
	}

	/**
	 * True to occurred error check when finished executing this command.
	 * 
	 * @param flag
	 *            true to occurred error check when finished executing this
	 *            command.
	 */
	public void setCheckError(boolean flag) {
		// Also applies to all child commands, recursively.
		checkError = flag;
		
		// Set also for child commands.
		if (getCommands() != null) {
			for (Command command : getCommands()) {
				command.setCheckError(flag);
			}
		}
	}

	/**
	 * True if ignore error of this command.
	 * 
	 * @return true if ignore error of this command.
	 */
	public boolean ignoreError() {
		return ignoreError;
	}

	/**
	 * True to ignore error execution, if occurred error, continue
	 * run the next command.
	 * 
	 * @param flag true to ignore error execution.
	 */
	public void setIgnoreError(boolean flag) {
		ignoreError = flag;
	}

	/**
	 * True if disabling recover command.
	 * 
	 * @return true if disabling recover command.
	 */
	public boolean noRecover() {
		return noRecover;
	}

	/**
	 * Sets disabling recover command.
	 * 
	 * @param disable
	 *            true to disable recover command.
	 */
	public void setNoRecover(boolean disable) {
		noRecover = disable;
	}

	/**
	 * True if want to add {@link #getCommand()} to history view.
	 * 
	 * @return true if want to add {@link #getCommand()} to history view.
	 */
	public boolean addToHistory() {
		// Goes up from this command to the root. Output capture anywhere on the way blocks
		// history. Otherwise the nearest explicit YES or NO wins, and true is the result when all
		// are DEFAULT.
		for (Command command = this; command != null; command = command
				.getParent()) {
			if (command.isCaptureOutput()) {
				return false;
			}

			if (command.getAddToHisotry() != ADD_TO_HISTORY_DEFAULT) {
				return command.getAddToHisotry() == ADD_TO_HISTORY_YES;
			}
		}

		return true;
	}

	/**
	 * Returns add to history settings. This returns
	 * <ul>
	 * <li>{@link #ADD_TO_HISTORY_DEFAULT} for default value if not explicitly
	 * sets
	 * <li>{@link #ADD_TO_HISTORY_YES} set
	 * <li>{@link #ADD_TO_HISTORY_NO} not set
	 * </ul>
	 * 
	 * @return add to history settings.
	 */
	public int getAddToHisotry() {
		return addToHistory;
	}
	
	/**
	 * Sets add to history settings. This takes
	 * <ul>
	 * <li>{@link #ADD_TO_HISTORY_DEFAULT} for default value if not explicitly
	 * sets
	 * <li>{@link #ADD_TO_HISTORY_YES} set
	 * <li>{@link #ADD_TO_HISTORY_NO} not set
	 * </ul>
	 * 
	 * @param mode add to history settings.
	 */
	public void setAddToHistory(int mode) {
		addToHistory = mode;
	}

	/**
	 * Calls this method before executing this.
	 */
	public void start() {
		// Start listeners fire only on the first call.
		if (!isStarted) {
			isStarted = true;
			fireCommandStart();
		}
	}

	/**
	 * Calls this method when finished.
	 */
	public final synchronized void finish() {
		// A discarded command never fires finish and never becomes finished.
		if (!isDiscarded) {
			fireCommandFinished();
			// The flag is set only after listeners have run, so waiters may see the command as
			// done only once the listeners are through.
			isFinished = true;

			// Wake up threads waiting for this command.
			notifyAll();
		}
	}

	/**
	 * Calls this method when canceled.
	 */
	public void cancel() {
		// Nothing is stored; cancel listeners fire again on each call until the command has
		// finished.
		if (!isFinished) {
			fireCommandCanceled();
		}
	}

	/**
	 * Calls this method when occurred error.
	 */
	public void error() {
		isErrorOccurred = true;
		// The loop runs at most once. It passes the error to the parent, whose own error() carries
		// it on to the root. Each command on the way fires its own listeners, parents before this
		// one.
		for (Command command = this; !command.isRoot();) {
			command.getParent().error();
			break;
		}

		// Fire error occurred.
		fireErrorOccurred();
	}

	/**
	 * Calls this method when canceled and this will not be executed.
	 */
	public synchronized void discard() {
		// A finished command cannot be discarded; discard and finish exclude each other.
		if (!isFinished) {
			fireCommandDiscarded();
			isDiscarded = true;

			// Wake up threads waiting for this command.
			notifyAll();
		}
	}

	/**
	 * Waiting for this command finished or discarded.
	 */
	public final synchronized void waitForCommand() {
		while (!isDone()) {
			try {
				// The 50 ms limit lets the loop check isDone again even if a notify is missed.
				// Interruption is ignored, so the wait ends only with finish or discard.
				wait(50);
			} catch (InterruptedException e) {
				// Ignore interruption.
			}
		}
	}

	/**
	 * @see Object#wait(long)
	 * 
	 * @param timeout The maximum time to wait in milliseconds.
	 * @throws InterruptedException if thread is interrupted.
	 */
	public synchronized void waitForCommand(long timeout)
	    throws InterruptedException {
		// Waits only once, until notified or timeout; it returns without showing whether the
		// command is done.
		wait(timeout);
	}

	/**
	 * Returns true when this command is either finished or discarded.
	 * 
	 * @return true when this command is either finished or discarded.
	 */
	public synchronized boolean isDone() {
		return isFinished || isDiscarded;
	}

	/**
	 * Returns true when occurred error.
	 * 
	 * @return true when occurred error.
	 */
	public boolean isError() {
		return isErrorOccurred;
	}

	/**
	 * Adds new {@link CommandListener} to this.
	 * 
	 * @param listener A {@link CommandListener} to be added.
	 */
	public final synchronized void addCommandListener(CommandListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<CommandListener>();
		}
		listeners.add(listener);
	}

	/**
	 * Removes a given {@link CommandListener} from this.
	 * 
	 * @param listener A {@link CommandListener} to be removed.
	 */
	public final synchronized void removeCommandListener(
	    CommandListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Returns list of {@link CommandListener}.
	 * 
	 * @return list of {@link CommandListener}.
	 */
	public List<CommandListener> getCommandListeners() {
		// Returns the live list, not a copy, and creates it if absent.
		if (listeners == null) {
			listeners = new ArrayList<CommandListener>();
		}
		return listeners;
	}

	/**
	 * Notify an event which finished executing this {@link Command}. This method
	 * is invoked by {@link Command#finish()}.<br>
	 * See Also {@link CommandListener#commandFinished(Command)}
	 */
	protected final void fireCommandFinished() {
		if (listeners != null) {
			for (CommandListener l : listeners) {
				l.commandFinished(this);
			}
		}
	}

	/**
	 * Notify an event which starts executing this {@link Command}. This method
	 * is invoked by {@link Command#start()}.<br>
	 * See Also {@link CommandListener#commandStart(Command)}
	 */
	protected final void fireCommandStart() {
		if (listeners != null) {
			for (CommandListener l : listeners) {
				l.commandStart(this);
			}
		}
	}

	/**
	 * Notify an event which canceled executing this {@link Command}. This method
	 * is invoked by {@link Command#cancel()}.<br>
	 * See Also {@link CommandListener#commandCanceled(Command)}
	 */
	protected final void fireCommandCanceled() {
		if (listeners != null) {
			for (CommandListener l : listeners) {
				l.commandCanceled(this);
			}
		}
	}

	/**
	 * Notify an event which occurred error in executing this {@link Command}.
	 * This method is invoked by {@link Command#error()}.<br>
	 * See Also {@link CommandListener#errorOccurred(Command)}
	 */
	protected final void fireErrorOccurred() {
		if (listeners != null) {
			for (CommandListener l : listeners) {
				l.errorOccurred(this);
			}
		}
	}

	/**
	 * Notify an event which discards executing this {@link Command}. This method
	 * is invoked by {@link Command#discard()}.<br>
	 * See Also {@link CommandListener#commandDiscarded(Command)}
	 */
	protected final void fireCommandDiscarded() {
		if (listeners != null) {
			for (CommandListener l : listeners) {
				l.commandDiscarded(this);
			}
		}
	}

}
