/*
 * Receives the R main loop's callbacks and forwards each to the application process through an RPC
 * client, waiting for replies where R needs an answer. Every call that gets through resets the
 * failure counters, and every exception goes to failed, which logs, slows down and finally shuts
 * the session down. Console input is the long path: rReadConsole returns a pending command at
 * once, or tells the application about the prompt and then loops in waitForCommand, which keeps R
 * idle-processing until RServerResponseReceiver has a command. setEngine must be called before
 * that loop can hand the engine lock to other threads.
 */
package com.cysalix.rflow.core.app.r.base;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.thrift.TException;
import org.rosuda.JRI.RMainLoopCallbacks;
import org.rosuda.JRI.Rengine;
import org.rosuda.REngine.JRI.JRIEngine;

public class RServerCallBacks implements RMainLoopCallbacks {

	private static final Logger LOGGER = Logger.getLogger(RServerCallBacks.class
			.getName());

	private AppRpcInterface.Iface client;
	private JRIEngine engine;
	/**
	 * failedCount counts failures within one round of three; consecutiveFailedCount counts
	 * completed rounds; both go back to 0 on any success.
	 */
	private int failedCount = 0;
	private int consecutiveFailedCount = 0;
	/**
	 * Consecutive rReadConsole calls from a thread other than the R engine thread.
	 */
	private int wrongThread = 0;

	public RServerCallBacks(AppRpcInterface.Iface client) {
		super();
		this.client = client;
	}

	public void setEngine(JRIEngine engine) {
		this.engine = engine;
	}

	private void success() {
		failedCount = 0;
		consecutiveFailedCount = 0;
	}

	private void failed(Exception ex) {
		// Traced without success in between: failures 1 to 4 are logged, rounds complete at
		// failures 4, 7, 10, 13 and 16, each after a 100 ms pause, and failure 17 sees more than
		// four rounds and starts the shutdown.
		if (consecutiveFailedCount == 0) {
			if (RSession.debug())
				ex.printStackTrace();
			LOGGER.log(Level.SEVERE,
					"Failed to communicate with application process",
					ex);
		}
		if (consecutiveFailedCount > 4) {
			LOGGER.info("Cannot communicate with application process. Start shutdown.");
			RSession.shutdown();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		if (failedCount > 2) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			failedCount = 0;
			consecutiveFailedCount++;
		}
		failedCount++;
	}

	public void rWriteConsole(Rengine rengine, String text, int type) {
		try {
			client.rWriteConsole(text, type);
			success();
		} catch (TException ex) {
			failed(ex);
		}
	}

	public void rBusy(Rengine rengine, int which) {
		try {
			client.rBusy(which);
			success();
		} catch (TException ex) {
			failed(ex);
		}
	}

	public String rReadConsole(Rengine rengine, String prompt, int addToHistory) {
		try {
			// Console input is only answered on the R engine thread; any other caller counts as a
			// failure and gets a harmless command.
			if (Thread.currentThread() != rengine) {
				failed(new Exception("rReadConsole invoked by unexpected thread :"
						+ Thread.currentThread()));
				wrongThread++;
				// The eleventh consecutive wrong-thread call shuts down the session and ends the
				// process.
				if (wrongThread > 10) {
					LOGGER.info("rReadConsole invoked by unexpected thread repeatedly. Start shutdown.");
					RSession.shutdown();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					System.exit(1);
				}
				// invisible() evaluates without printing, so R gets a line that does nothing.
				return "invisible()\n";
			}
			wrongThread = 0;

			// A command already waiting is returned without telling the application about the
			// prompt.
			if (RServerResponseReceiver.getInstance().isCommand())
				return RServerResponseReceiver.getInstance().getCommand();

			client.rReadConsole(prompt, addToHistory);
			String command = waitForCommand();
			success();

			return command;
		} catch (Exception ex) {
			failed(ex);
			// On any error R is given an empty line so the main loop can go on.
			return "\n";
		}
	}

	private String waitForCommand() throws TException {

		String command = RServerResponseReceiver.getInstance().getCommand();
		// count runs from 0 to 9 over ten rounds and the connection check fires on the round
		// after, then starts over.
		int count = 0;
		while (command == null) {
			if (engine != null) {
				int lock = engine.tryLock();
				// The engine's lock is taken only if free and R processes events only while it is
				// held; a lock result of 1 is released right after.
				if (lock != 0) {
					engine.getRni().rniIdle();
				}
				// Released through the mutex itself: JRIEngine.unlock needs the engine's monitor, which
				// an eval thread keeps while it waits in JRIEngine.lock for this mutex.
				if (lock == 1) {
					engine.getRni().getRsync().unlock();
				}
			}
			// check the application connection every tenth round
			if (count > 9) {
				try {
					client.state();
					success();
				} catch (Exception e) {
					failed(e);
				}
				count = 0;
			} else {
				count++;
			}
			// Waits up to 50 ms for a command before checking again, so R stays responsive while
			// the loop polls.
			RServerResponseReceiver.getInstance().waitForCommand(50);
			command = RServerResponseReceiver.getInstance().getCommand();
		}
		return command;
	}

	public void rShowMessage(Rengine rengine, String message) {
		try {
			client.rShowMessage(message);
			success();
		} catch (TException ex) {
			failed(ex);
		}
	}

	public String rChooseFile(Rengine rengine, int newFile) {
		try {
			client.rChooseFile(newFile);
			// Blocks until the application sends back the chosen file; a failed request returns
			// null.
			String file = RServerResponseReceiver.getInstance().waitForFile();
			success();
			return file;
		} catch (TException ex) {
			failed(ex);
			return null;
		}
	}

	public void rFlushConsole(Rengine rengine) {
		try {
			client.rFlushConsole();
			success();
		} catch (TException ex) {
			failed(ex);
		}
	}

	public void rSaveHistory(Rengine rengine, String filename) {
		try {
			client.rSaveHistory(filename);
			success();
		} catch (TException ex) {
			failed(ex);
		}
	}

	public void rLoadHistory(Rengine rengine, String filename) {
		try {
			client.rLoadHistory(filename);
			success();
		} catch (TException ex) {
			failed(ex);
		}
	}
}
