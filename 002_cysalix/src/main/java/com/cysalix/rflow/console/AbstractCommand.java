/*
 * Holds the lifecycle shared by all commands: a parent link, flags for started, finished, canceled
 * and error, and a listener list created on first add. Each state change fires the matching
 * listener callback. finish and waitForCommand share the object's monitor, so notifyAll in finish
 * wakes a thread blocked in the wait. The check-error setting spreads down to children, and error
 * spreads up to ancestors.
 */
package com.cysalix.rflow.console;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCommand implements Command {

	private Command parent;
	private boolean checkError = false;
	private boolean isStarted = false;
	private boolean isFinished = false;
	private boolean isCanceled = false;
	private boolean isErrorOccurred = false;
	private List<CommandListener> listeners;

	public AbstractCommand() {
	}

	public Command getParent() {
		return this.parent;
	}

	public void setParent(Command parent) {
		this.parent = parent;
	}

	public boolean isRoot() {
		if (getParent() == null) return true;
		return false;
	}

	public boolean checkError() {
		return checkError;
	}

	/**
	 * Recurses through getCommands, so every descendant gets the same setting; a command whose
	 * getCommands is null stops the descent there.
	 */
	public void setCheckError(boolean check) {
		this.checkError = check;
		if (this.getCommands() != null) {
			for (Command c : getCommands()) {
				c.setCheckError(check);
			}
		}
	}

	public boolean isStarted() {
		return this.isStarted;
	}

	public void start() {
		// The guard makes listeners hear start only once, however often start is called.
		if (!isStarted) {
			isStarted = true;
			fireCommandStart();
		}
	}

	public final synchronized boolean isFinished() {
		return this.isFinished;
	}

	public final synchronized void finish() {
		this.isFinished = true;
		this.fireCommandFinished();
		notifyAll();
	}

	public boolean isCanceled() {
		return this.isCanceled;
	}

	public void cancel() {
		// A command that has already finished is not marked canceled, and no cancel event fires.
		if (!isFinished) {
			this.isCanceled = true;
			this.fireCommandCanceled();
		}
	}

	public boolean isErrorOccurred() {
		return this.isErrorOccurred;
	}

	public void error() {
		this.isErrorOccurred = true;
		Command c = this;
		// Recursion reaches the root before any listener is called, so the root's listeners hear
		// the error first and this command's listeners hear it last; every ancestor's flag is set.
		if (!c.isRoot()) {
			c.getParent().error();
		}
		this.fireErrorOccurred();
	}

	public final synchronized void waitForCommand() {
		// The flag is checked at least every 50 ms as well as on notifyAll from finish. An
		// interrupt is swallowed and the wait continues.
		while (!isFinished) {
			try {
				wait(50);
			} catch (InterruptedException e) {
			}
		}
	}

	public final synchronized void addCommandListener(CommandListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<CommandListener>();
		}
		listeners.add(listener);
	}

	public final synchronized void removeCommandListener(CommandListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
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
}
