/*
 * Forwards each CommandListener event to a list of delegates in the order they were added, so
 * several listeners can be registered as one.
 */
package com.cysalix.rcommons.console;

import java.util.LinkedList;
import java.util.List;

public class CompoundCommandListener implements CommandListener {

	/**
	 * Duplicates are allowed, and removeCommandListener drops only the first matching entry.
	 */
	private List<CommandListener> listeners = new LinkedList<CommandListener>();

	public void addCommandListener(CommandListener l) {
		listeners.add(l);
	}

	public void removeCommandListener(CommandListener l) {
		listeners.remove(l);
	}

	@Override
	public void commandStart(Command c) {
		// A delegate that throws stops delivery to the delegates after it.
		for (CommandListener l : listeners) {
			l.commandStart(c);
		}
	}

	@Override
	public void commandFinished(Command c) {
		for (CommandListener l : listeners) {
			l.commandFinished(c);
		}
	}

	@Override
	public void commandCanceled(Command c) {
		for (CommandListener l : listeners) {
			l.commandCanceled(c);
		}
	}

	@Override
	public void errorOccurred(Command c) {
		for (CommandListener l : listeners) {
			l.errorOccurred(c);
		}
	}

	@Override
	public void commandDiscarded(Command c) {
		for (CommandListener l : listeners) {
			l.commandDiscarded(c);
		}
	}
}
