/*
 * Holds the shared state and lifecycle of a command: parent link, captured output, history setting
 * and the started, finished and discarded flags. Subclasses supply the text and child commands.
 * The start, finish, cancel, error and discard calls each notify the registered CommandListener
 * instances in registration order. Finish and discard exclude each other, and waitForCommand
 * blocks a caller until one of them happens. error() climbs the parent chain before firing, so the
 * root's listeners are told first and then each level down to this command.
 */
package com.cysalix.rcommons.console;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCommand implements Command {

	private Command parent;
	private boolean checkError = false;
	private boolean isStarted = false;
	private boolean isFinished = false;
	private boolean isDiscarded = false;
	private List<CommandListener> listeners;
	protected String env;
	private boolean captureOutput;
	private String output;
	/**
	 * Holds one of the ADD_TO_HISTORY_* values; DEFAULT means the answer comes from the parent
	 * chain in addToHistory.
	 */
	private int addToHistory = ADD_TO_HISTORY_DEFAULT;

	public String getSrcCommand() {
		return getCommand();
	}

	public Command getParent() {
		return parent;
	}

	public void setParent(Command parent) {
		this.parent = parent;
	}

	public void setEnv(String env) {
		this.env = env;
	}

	public void setCaptureOutput(boolean captureOutput) {
		this.captureOutput = captureOutput;
	}

	public boolean isCaptureOutput() {
		return captureOutput;
	}

	public String getOutput() {
		return output;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	public boolean isRoot() {
		return getParent() == null;
	}

	@Override
	public boolean isComment() {
		return false;
	}

	@Override
	public boolean isDebug() {
		return false;
	}

	public boolean checkError() {
		// Comments and debug commands never count as error-checked, whatever the flag says.
		return checkError && !isComment() && !isDebug();
	}

	public void setCheckError(boolean check) {
		checkError = check;
		// Leaf commands may return null here, so propagation to children stops at them.
		if (getCommands() != null) {
			for (Command c : getCommands()) {
				c.setCheckError(check);
			}
		}
	}

	public boolean addToHistory() {
		// 親をたどって自分に設定値が来る
		for (Command c = this; c != null; c = c.getParent()) {
			if (c.getAddToHisotry() != ADD_TO_HISTORY_DEFAULT) {
				return c.getAddToHisotry() == ADD_TO_HISTORY_YES;
			}
		}
		return true;
	}

	@Override
	public int getAddToHisotry() {
		return addToHistory;
	}

	@Override
	public void setAddToHistory(int addToHistory) {
		this.addToHistory = addToHistory;
	}

	public void start() {
		// Fires commandStart only the first time; later calls are ignored.
		if (!isStarted) {
			isStarted = true;
			fireCommandStart();
		}
	}

	@Override
	public final synchronized void finish() {
		// A discarded command never reports finished. Listeners run while this monitor is held.
		if (!isDiscarded) {
			fireCommandFinished();
			isFinished = true;
			// Wakes any thread blocked in waitForCommand.
			notifyAll();
		}
	}

	@Override
	public void cancel() {
		// Cancel after finish is ignored. Cancel sets no flag, so it can fire more than once and
		// does not end waitForCommand.
		if (!isFinished) {
			fireCommandCanceled();
		}
	}

	@Override
	public void error() {
		Command c = this;
		if (!c.isRoot()) {
			c.getParent().error();
		}
		fireErrorOccurred();
	}

	@Override
	public synchronized void discard() {
		// Discard after finish is ignored, and once discarded, finish no longer fires.
		if (!isFinished) {
			fireCommandDiscarded();
			isDiscarded = true;
			notifyAll();
		}
	}

	@Override
	public final synchronized void waitForCommand() {
		// Rechecks every 50 ms as well as on notifyAll; interruptions are ignored and the wait
		// goes on.
		while (!isFinished && !isDiscarded) {
			try {
				wait(50);
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public final synchronized void addCommandListener(CommandListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<CommandListener>();
		}
		listeners.add(listener);
	}

	@Override
	public final synchronized void removeCommandListener(
			CommandListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	@Override
	public List<CommandListener> getCommandListeners() {
		// Creates the list lazily and returns the live list itself, not a copy.
		if (listeners == null) {
			listeners = new ArrayList<CommandListener>();
		}
		return listeners;
	}

	protected final void fireCommandFinished() {
		if (listeners != null) {
			for (CommandListener l : listeners) {
				l.commandFinished(this);
			}
		}
	}

	protected final void fireCommandStart() {
		if (listeners != null) {
			for (CommandListener l : listeners) {
				l.commandStart(this);
			}
		}
	}

	protected final void fireCommandCanceled() {
		if (listeners != null) {
			for (CommandListener l : listeners) {
				l.commandCanceled(this);
			}
		}
	}

	protected final void fireErrorOccurred() {
		if (listeners != null) {
			for (CommandListener l : listeners) {
				l.errorOccurred(this);
			}
		}
	}

	protected final void fireCommandDiscarded() {
		if (listeners != null) {
			for (CommandListener l : listeners) {
				l.commandDiscarded(this);
			}
		}
	}
}
