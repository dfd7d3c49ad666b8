/*
 * Source of commands handed out one at a time, with its own lifecycle that tracks them.
 * nextCommand gets the next command from the subclass and attaches a listener that forwards that
 * command's start, cancel and error to this pack. A command's finish and discard are not
 * forwarded, so whoever drains the pack must call finish or discard on it. Cancel, finish and
 * discard are mutually exclusive end states guarded by this object's monitor, and waitForCommand
 * blocks until one is reached. Each change is reported to CommandPackListener instances.
 */
package com.cysalix.rcommons.console;

import java.util.ArrayList;
import java.util.List;

public abstract class CommandPack {
	/**
	 * When false, CommandReceiver.discardAllCommand leaves this pack queued.
	 */
	private boolean discardable = true;
	private List<CommandPackListener> listeners;

	public abstract boolean hasNext();

	/**
	 * A null result means the pack is exhausted; the forwarding listener is attached only to real
	 * commands.
	 */
	public Command nextCommand() throws CommandBuildFailedException {
		Command c = createNextCommand();
		if (c != null) {
			c.addCommandListener(new CommandListener() {

				@Override
				public void errorOccurred(Command c) {
					// Resolves to the pack's own error(), since CommandListener declares no such
					// method.
					error();
				}

				@Override
				public void commandCanceled(Command c) {
					cancel();
				}

				@Override
				public void commandStart(Command c) {
					// Because start is idempotent, only the first command to start fires
					// commandStart on the pack.
					start();
				}

				@Override
				public void commandFinished(Command c) {
				}

				@Override
				public void commandDiscarded(Command c) {
				}
			});
		}

		return c;
	}

	protected abstract Command createNextCommand()
			throws CommandBuildFailedException;

	/**
	 * Looks at the upcoming command without consuming it; CommandReceiver uses this to look ahead.
	 */
	public abstract Command checkNextCommand()
			throws CommandBuildFailedException;

	public void setDiscardable(boolean discardable) {
		this.discardable = discardable;
	}

	public boolean isDiscardable() {
		return discardable;
	}

	private boolean isStarted = false;
	private boolean isFinished = false;
	private boolean isCanceled = false;
	private boolean isErrorOccurred = false;
	private boolean isDiscarded = false;

	public boolean isStarted() {
		return isStarted;
	}

	public void start() {
		if (!isStarted) {
			isStarted = true;
			fireCommandStart();
		}
	}

	public synchronized boolean isCanceled() {
		return isCanceled;
	}

	public synchronized void cancel() {
		// Only the first end state counts: after cancel, finish or discard, the other two do
		// nothing.
		if (!isCanceled && !isFinished && !isDiscarded) {
			isCanceled = true;
			fireCommandCanceled();
		}
	}

	public boolean isErrorOccurred() {
		return isErrorOccurred;
	}

	public void error() {
		// Error sets a flag and notifies listeners but ends nothing; the pack still waits for
		// cancel, finish or discard.
		isErrorOccurred = true;
		fireErrorOccurred();
	}

	public final synchronized boolean isFinished() {
		return isFinished;
	}

	public synchronized void finish() {
		if (!isCanceled && !isFinished && !isDiscarded) {
			isFinished = true;
			fireCommandFinished();
			notifyAll();
		}
	}

	public synchronized void discard() {
		if (!isCanceled && !isFinished && !isDiscarded) {
			isDiscarded = true;
			fireCommandDiscarded();
			notifyAll();
		}
	}

	public final synchronized void waitForCommand() {
		// Cancel does not call notifyAll, so a waiter notices it only at the next one-second
		// timeout.
		while (!isCanceled && !isFinished && !isDiscarded) {
			try {
				wait(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Adding the same listener twice delivers every event to it twice.
	 */
	public final synchronized void addCommandListener(CommandPackListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<CommandPackListener>();
		}
		listeners.add(listener);
	}

	public final synchronized void removeCommandPackListener(CommandPackListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * CommandReceiver calls this when it queues the pack, before any command is taken from it.
	 */
	public void fireCommandPending() {
		if (listeners != null) {
			for (CommandPackListener l : listeners) {
				l.commandPending(this);
			}
		}
	}

	protected final void fireCommandFinished() {
		if (listeners != null) {
			for (CommandPackListener l : listeners) {
				l.commandFinished(this);
			}
		}
	}

	protected final void fireCommandStart() {
		if (listeners != null) {
			for (CommandPackListener l : listeners) {
				l.commandStart(this);
			}
		}
	}

	protected final void fireCommandCanceled() {
		if (listeners != null) {
			for (CommandPackListener l : listeners) {
				l.commandCanceled(this);
			}
		}
	}

	protected final void fireErrorOccurred() {
		if (listeners != null) {
			for (CommandPackListener l : listeners) {
				l.errorOccurred(this);
			}
		}
	}

	protected final void fireCommandDiscarded() {
		if (listeners != null) {
			for (CommandPackListener l : listeners) {
				l.commandDiscarded(this);
			}
		}
	}
}
