/*
 * Singleton mailbox that hands answers from the application to R-side threads waiting for them. It
 * keeps three independent slots, console command, chosen file and locator point, each guarded by
 * its own lock. The set methods store a value and wake waiters; getCommand and the two wait
 * methods take the value and clear the slot, so each answer is consumed once.
 */
package com.cysalix.rflow.core.app.r.base;

import java.util.List;

import org.rosuda.JRI.Rengine;

public class RServerResponseReceiver {

	private static final RServerResponseReceiver instance = new RServerResponseReceiver();

	private String command;
	private String file;
	private List<Double> locatorPoint;

	private Object commandMutex = new Object();
	private Object fileMutex = new Object();
	private Object locatorMutex = new Object();

	private RServerResponseReceiver() {}

	public static RServerResponseReceiver getInstance() {
		return instance;
	}

	// Command
	public void waitForCommand(long timeout) {
		// Returns after a notify, the timeout or an interrupt, without saying which; callers check
		// isCommand or call getCommand.
		synchronized (commandMutex) {
			try {
				commandMutex.wait(timeout);
			} catch (InterruptedException ignore) {}
		}
	}
	
	public boolean isCommand() {
		synchronized (commandMutex) {
			return command != null;
		}
	}

	public String getCommand() {
		synchronized (commandMutex) {
			// Reads and clears under the same lock, so one command is handed out once.
			String str = command;
			command = null;
			return str;
		}
	}

	public void setCommand(String str) {
		synchronized (commandMutex) {
			command = str;
			if (Rengine.DEBUG > 0)
				System.out.println("Received: " + str);
			commandMutex.notifyAll();
		}
	}

	// File
	public String waitForFile() {
		// Polls every 200 ms until a file is set, so a notify missed between the check and the
		// wait costs at most one interval. Interrupts are ignored and the loop goes on; setting
		// null keeps it waiting.
		while (file == null) {
			synchronized (fileMutex) {
				try {
					fileMutex.wait(200);
				} catch (InterruptedException e) {}
			}
		}
		
		String str = file;
		file = null;
		return str;
	}

	public void setFile(String file) {
		synchronized (fileMutex) {
			this.file = file;
			fileMutex.notifyAll();
		}
	}

	// Locator
	public List<Double> waitForLocatorPoint() {
		// Same polling pattern as waitForFile: waits until a point is set, then takes it and
		// clears the slot.
		while (locatorPoint == null) {
			synchronized (locatorMutex) {
				try {
					locatorMutex.wait(200);
				} catch (InterruptedException e) {}
			}
		}
		
		List<Double> result = locatorPoint;
		locatorPoint = null;
		return result;
	}

	public void setLocatorPoint(List<Double> point) {
		synchronized (locatorMutex) {
			this.locatorPoint = point;
			locatorMutex.notifyAll();
		}
	}
}
