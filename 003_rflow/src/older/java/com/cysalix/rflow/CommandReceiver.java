/*
 * Queues command lines for a consumer thread. passCommand splits the text into newline-terminated
 * lines and wakes any waiters. waitForCommand blocks until a line is queued, then returns the
 * oldest one. While waiting, it wakes every 100 ms to call rniIdle on the R engine when one is
 * present.
 */
package com.cysalix.rflow;

import java.util.Vector;

public class CommandReceiver {
	Rflow rflow;

	Vector<String> commands = new Vector<String>();
	private boolean commandArrived = false;

	public CommandReceiver(Rflow rflow) {
		this.rflow = rflow;
	}

	public synchronized String waitForCommand() {
		while (!commandArrived) {
			try {
				wait(100);
				if (rflow.R != null) {
					rflow.R.rniIdle();
				}
			} catch (InterruptedException e) {
			}
		}
		String s = null;
		if (commands.size() > 0) {
			s = (String) commands.elementAt(0);
			commands.removeElementAt(0);
		}
		// The flag is cleared only once the queue is empty, so later calls drain the remaining
		// lines first.
		if (commands.size() == 0) {
			commandArrived = false;
		}
		return s;
	}

	public synchronized void passCommand(String command) {
		String[] lines = command.split("\n");
		if (lines.length > 1) {
			for (String line : lines) {
				passCommandSingleLine(line);
			}
		} else {
			passCommandSingleLine(command);
		}
	}

	private void passCommandSingleLine(String command) {
		if (!command.endsWith(Constants.NEWLINE_STR)) {
			command += Constants.NEWLINE_STR;
		}
		commandArrived = true;
		commands.add(command);
		notifyAll();
	}
}
