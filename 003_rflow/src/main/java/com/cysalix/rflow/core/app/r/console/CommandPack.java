package com.cysalix.rflow.core.app.r.console;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link CommandPack} represents a group of {@link Command}, which are
 * returned one by one by {@link #nextCommand()}.
 */
public abstract class CommandPack {

	private boolean discardable = true;
	private List<CommandPackListener> listeners;

	/**
	 * Returns whether the next item exists.
	 * 
	 * @return true when has the next item of this. Otherwise will be false.
	 */
	public abstract boolean hasNext();

	/**
	 * Gets the next item of this. Pop up the object from items when <br>
	 * {@link #hasNext()} is true.
	 * 
	 * @return The next item of this. null if the next item does not exist.
	 * @throws CommandBuildFailedException
	 *             Building a {@link Command} with commands failed.
	 */
	public Command nextCommand() throws CommandBuildFailedException {
		// Each built command passes its start, cancel and error events to this pack. Finish and
		// discard of single commands are not passed on; the pack's own finish is called elsewhere.
		Command command = createNextCommand();
		if (command != null) {
			command.addCommandListener(new CommandListener() {
				@Override
				public void errorOccurred(Command command) {
					error();
				}

				@Override
				public void commandCanceled(Command command) {
					cancel();
				}

				@Override
				public void commandStart(Command command) {
					start();
				}

				@Override
				public void commandFinished(Command command) {
				}

				@Override
				public void commandDiscarded(Command command) {
				}
			});
		}
		return command;
	}

	/**
	 * Creates the next item of this when <br>
	 * {@link #hasNext()} is true.
	 * 
	 * @return The next item of this. null if the next item does not exist.
	 * @see CommandPack#nextCommand()
	 * @throws CommandBuildFailedException
	 *             Building a {@link Command} with commands failed.
	 */
	protected abstract Command createNextCommand() throws CommandBuildFailedException;

	/**
	 * Gets the next item of this without popping it up from
	 * {@link CommandPack}.
	 * 
	 * @return The next item of this. null if the next item does not exist.
	 * @throws CommandBuildFailedException
	 *             Building a {@link Command} with commands failed.
	 */
	public abstract Command checkNextCommand() throws CommandBuildFailedException;


	/**
	 * Sets whether {@link Command} which not yet been evaluated in this can be
	 * discarded. Default is true.
	 */
	public void setDiscardable(boolean flag) {
		discardable = flag;
	}

	/**
	 * True if discarding {@link Command} which not yet been evaluated in this.
	 * 
	 * @see CommandPack#setDiscardable(boolean) about details.
	 */
	public boolean isDiscardable() {
		return discardable;
	}

	private boolean isStarted = false;
	private boolean isFinished = false;
	private boolean isCanceled = false;
	private boolean isErrorOccurred = false;
	private boolean isDiscarded = false;

	/**
	 * True if in progress.
	 * 
	 * @return true if in progress.
	 */
	public boolean isStarted() {
		return isStarted;
	}

	/**
	 * Calls this method before executing this.
	 */
	public void start() {
		if (!isStarted) {
			isStarted = true;
			fireCommandStart();
		}
	}

	/**
	 * True if occurred cancellation when executing.
	 * 
	 * @return true if occurred cancellation when executing.
	 */
	public synchronized boolean isCanceled() {
		return isCanceled;
	}

	/**
	 * Calls this method when canceled.
	 */
	public synchronized void cancel() {
		// Cancel, finish and discard exclude each other: only the first of them takes effect and
		// fires.
		if (!isCanceled && !isFinished && !isDiscarded) {
			isCanceled = true;
			fireCommandCanceled();
		}
	}

	/**
	 * True when occurred error.
	 * 
	 * @return true when occurred error.
	 */
	public boolean isErrorOccurred() {
		return isErrorOccurred;
	}

	/**
	 * Calls this method when occurred error.
	 */
	public void error() {
		// Unlike cancel and finish, this fires every time it is called and sets no terminal state.
		isErrorOccurred = true;
		fireErrorOccurred();
	}

	/**
	 * True if this is finished.
	 * 
	 * @return true if this is finished.
	 */
	public final synchronized boolean isFinished() {
		return isFinished;
	}

	/**
	 * Calls this method when finished.
	 */
	public synchronized void finish() {
		if (!isCanceled && !isFinished && !isDiscarded) {
			isFinished = true;
			fireCommandFinished();

			// Wake up threads waiting for this pack.
			notifyAll();
		}
	}

	/**
	 * Calls this method when this is discarded.
	 */
	public synchronized void discard() {
		if (!isCanceled && !isFinished && !isDiscarded) {
			isDiscarded = true;
			fireCommandDiscarded();

			// Wake up threads waiting for this pack.
			notifyAll();
		}
	}

	/**
	 * Waiting until this is canceled, finished or discarded.
	 * 
	 * @see Object#wait(long)
	 */
	public final synchronized void waitForCommand() {
		while (!isCanceled && !isFinished && !isDiscarded) {
			try {
				// Rechecks once a second. Interruption is ignored, so only cancel, finish or
				// discard ends the wait.
				wait(1000);
			} catch (InterruptedException e) {
				// Ignore interruption.
			}
		}
	}

	/**
	 * Adds new {@link CommandPackListener} to this.
	 * 
	 * @param listener An {@link CommandPackListener} to be added.
	 */
	public final synchronized void addCommandListener(
	    CommandPackListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<CommandPackListener>();
		}
		listeners.add(listener);
	}

	/**
	 * Removes a given {@link CommandPackListener} from this.
	 * 
	 * @param listener A {@link CommandPackListener} to be removed.
	 */
	public final synchronized void removeCommandPackListener(
	    CommandPackListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Fire an event which waits {@link #nextCommand()}.<br>
	 * See Also {@link CommandPackListener#commandPending(CommandPack)}
	 */
	public void fireCommandPending() {
		// Not guarded by any state; every call notifies all listeners.
		if (listeners != null) {
			for (CommandPackListener l : listeners) {
				l.commandPending(this);
			}
		}
	}

	/**
	 * Notify an event which finished executing this {@link CommandPack}. This
	 * method is invoked by {@link #finish()}.<br>
	 * See Also {@link CommandPackListener#commandFinished(CommandPack)}
	 */
	protected final void fireCommandFinished() {
		if (listeners != null) {
			for (CommandPackListener l : listeners) {
				l.commandFinished(this);
			}
		}
	}

	/**
	 * Notify an event which starts executing this {@link CommandPack}. This
	 * method is invoked by {@link #start()}.<br>
	 * See Also {@link CommandPackListener#commandStart(CommandPack)}
	 */
	protected final void fireCommandStart() {
		if (listeners != null) {
			for (CommandPackListener l : listeners) {
				l.commandStart(this);
			}
		}
	}

	/**
	 * Notify an event which canceled executing this {@link CommandPack}. This
	 * method is invoked by {@link #cancel()}.<br>
	 * See Also {@link CommandPackListener#commandCanceled(CommandPack)}
	 */
	protected final void fireCommandCanceled() {
		if (listeners != null) {
			for (CommandPackListener l : listeners) {
				l.commandCanceled(this);
			}
		}
	}

	/**
	 * Notify an event which occurred error in executing this
	 * {@link CommandPack}. This method is invoked by {@link #error()}.<br>
	 * See Also {@link CommandPackListener#errorOccurred(CommandPack)}
	 */
	protected final void fireErrorOccurred() {
		if (listeners != null) {
			for (CommandPackListener l : listeners) {
				l.errorOccurred(this);
			}
		}
	}

	/**
	 * Notify an event which discards executing this {@link CommandPack}. This
	 * method is invoked by {@link #discard()}.<br>
	 * See Also {@link CommandPackListener#commandDiscarded(CommandPack)}
	 */
	protected final void fireCommandDiscarded() {
		if (listeners != null) {
			for (CommandPackListener l : listeners) {
				l.commandDiscarded(this);
			}
		}
	}
}
