/*
 * Connects R's main loop callbacks from JRI to a console front end and coordinates what R is given
 * to run. R's thread calls rReadConsole for each line of input: it flushes buffered output,
 * replays queued lines of a multi-line command, tracks busy and debugger-browse states, then
 * blocks in readConsole until the current CommandReceiver yields a command. Output from
 * rWriteConsole is buffered by stream type and routed through append to listeners, an active
 * OutputIntercepter, or the subclass's processAppend. receiverStack and lastCommandStack form
 * paired per-context stacks that createNewContext and clearCurrentContext push and pop together.
 * init must supply the RInterface before R calls rReadConsole, because that path dereferences r.
 */
package com.cysalix.rcommons.console;

import com.cysalix.rcommons.RCommons;
import com.cysalix.rcommons.r.RInterface;
import com.cysalix.rcommons.r.RUtility;
import com.cysalix.rcommons.script.RTokenMaker;
import com.cysalix.rcommons.util.Platform;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.SwingUtilities;
import javax.swing.text.Segment;

import org.fife.ui.rsyntaxtextarea.Token;
import org.rosuda.JRI.RMainLoopCallbacks;
import org.rosuda.JRI.Rengine;

public abstract class RConsole implements RMainLoopCallbacks {

	/**
	 * Receiver names that mark why input is awaited; isBusyWaitingForInput and
	 * isDebugWaitingForInput compare the innermost receiver's name against them.
	 */
	private final static String BROWSE = "BROWSE";
	private final static String BUILTIN_BROWSE = "BUILTIN_BROWSE";
	private final static String BUSY = "BUSY";

	/**
	 * Browser commands matched against trimmed input: n steps, c continues and Q quits, by both
	 * processBrowseCommand and processBuiltInBrowseCommand.
	 */
	protected final static String BROWSE_NEXT = "n";
	protected final static String BROWSE_CONTINUE = "c";
	protected final static String BROWSE_QUIT = "Q";

	private RInterface r;

	private CommandReceiver baseReceiver;
	/**
	 * The base receiver sits at the bottom and removeReceiver never pops below one element, so
	 * getReceiver always finds an entry.
	 */
	private LinkedList<CommandReceiver> receiverStack = new LinkedList<>();

	protected final List<String> commandHistory = new ArrayList<>();
	/**
	 * histPos points one past the newest entry; addToHistory resets it there and clears
	 * historyScratch.
	 */
	protected int histPos = commandHistory.size();
	protected String historyScratch;
	private boolean busy;

	// バッファ関連
	protected boolean useBuffer;
	private static final int BUFFER_SIZE = 1024;
	/**
	 * R output collects here until the stream type changes, the next chunk would exceed capacity,
	 * or R asks for a flush.
	 */
	private StringBuffer buffer = new StringBuffer(BUFFER_SIZE);
	// 0 = standard output, anything greater = error output
	private int currentOutputType = 0;

	/**
	 * Holds one last-command slot per context, parallel to receiverStack; the seeded empty command
	 * keeps getLast and removeLast from ever running on an empty list.
	 */
	private LinkedList<Command> lastCommandStack = new LinkedList<>();

	/**
	 * Set by the stop thread so the next readConsole does not record the interrupt as an error of
	 * the finished command; readConsole clears it before waiting.
	 */
	private boolean stopped = false;
	private boolean waitingForCommand = false;

	public RConsole() {
		useBuffer = true;
		// Both stacks start with exactly one element, which the size checks elsewhere treat as the
		// base context.
		lastCommandStack.add(new BasicCommand(""));
		baseReceiver = new CommandReceiver("");
		receiverStack.addFirst(baseReceiver);
	}

	public void init(RInterface r) {
		this.r = r;
	}

	protected abstract boolean isDebugEnabled();

	protected abstract void handleCommandBuildFailedException(CommandBuildFailedException e);

	// commandの受け取り
	public CommandReceiver getReceiver() {
		// The last element is the innermost context.
		return receiverStack.getLast();
	}

	/**
	 * With only the base context, the base is returned as its own parent.
	 */
	public CommandReceiver getParentReceiver() {
		if (receiverStack.size() == 1)
			return baseReceiver;
		else
			return receiverStack.get(receiverStack.size() - 2);
	}

	public void pushNewReceiver(String name) {
		// New receivers are always created from the base receiver, not from the current innermost
		// one.
		receiverStack.add(baseReceiver.createReceiver(name));
	}

	public void removeReceiver() {
		// The base receiver is never removed; each popped receiver is disposed.
		if (receiverStack.size() > 1)
			receiverStack.removeLast().dispose();
	}

	public int getReceiverStackSize() {
		return receiverStack.size();
	}

	public RInterface getR() {
		return r;
	}

	public boolean isWaitingForCommand() {
		return waitingForCommand;
	}

	// Output関連
	protected abstract void processAppend(String text, ElementType type);

	protected Command getLastCommand() {
		return lastCommandStack.getLast();
	}

	protected void pushLastCommand() {
		lastCommandStack.addLast(new BasicCommand(""));
	}

	/**
	 * Keeps the seeded slot so the stack never empties.
	 */
	protected void removeLastCommand() {
		if (lastCommandStack.size() > 1)
			lastCommandStack.removeLast();
	}

	/**
	 * readConsole stores null here while it waits, so getLastCommand can return null;
	 * cancelCommands and clearCurrentContext check for that.
	 */
	protected void setLastCommand(Command c) {
		lastCommandStack.removeLast();
		lastCommandStack.addLast(c);
	}

	protected Command getParentLastCommand() {
		if (lastCommandStack.size() == 1) {
			return lastCommandStack.getFirst();
		} else {
			return lastCommandStack.get(lastCommandStack.size() - 2);
		}
	}

	/**
	 * Appends a newline if missing so each info message ends its own line.
	 */
	public void info(String text) {
		if (!text.endsWith("\n"))
			text = text + "\n";
		append("[Info] " + text, ElementType.INFO);
	}

	/**
	 * Listeners always receive the text. While an interceptor is active, only OUTPUT text is
	 * captured and all other types, prompts and errors included, are not passed to processAppend.
	 */
	public void append(String text, ElementType type) {
		for (ConsoleListener l : consoleListeners)
			l.append(text, type);
		if (interceptOutput && intercepter != null) {
			if (type == ElementType.OUTPUT) {
				intercepter.append(text);
			}
		} else {
			processAppend(text, type);
		}
	}

	/**
	 * Stores the trimmed command, skips blank ones and caps the list at 512 by dropping the
	 * oldest, e.g. with 512 entries index 0 is removed before the add, leaving 512.
	 */
	protected void addToHistory(String command) {
		String s = command.trim();
		if (s.length() > 0) {
			while (commandHistory.size() >= 512)
				commandHistory.remove(0);
			commandHistory.add(s);
			histPos = commandHistory.size();
			historyScratch = null;
		}
	}

	/**
	 * The element type comes from the stream type recorded by the last rWriteConsole call, and the
	 * buffer is emptied afterwards.
	 */
	public void flushBuffer() {
		if (buffer.length() > 0) {
			if (currentOutputType > 0)
				append(buffer.toString(), ElementType.ERROR);
			else
				append(buffer.toString(), ElementType.OUTPUT);
			buffer.delete(0, buffer.length());
		}
	}

	// コマンド管理
	public void cancelCommands() {
		// Only the innermost receiver's pending commands are discarded; the last command and every
		// ancestor up to the root are cancelled, and queued multi-line lines are dropped so R
		// receives no more of them.
		CommandReceiver receiver = getReceiver();
		receiver.discardAllCommand();

		Command lastCommand = getLastCommand();
		if (lastCommand != null) {
			lastCommand.cancel();

			Command c = lastCommand;
			while (!c.isRoot()) {
				c = c.getParent();
				c.cancel();
			}
		}
		multiLineCommandQueue.clear();
	}

	public void stop() {
		// On Windows the stop always runs; elsewhere only while R is executing rather than sitting
		// at a prompt. A separate thread keeps the caller from blocking on the stop.
		if (Platform.isWindowsFamily() || (isBusy() && !isWaitingForCommand())) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					stopped = true;
					try {
						r.client().stop(true);
					} catch (Exception e) {
						RCommons.LOGGER.log(Level.SEVERE, e.getMessage(), e);
					}
					// After the interrupt, only the current context's commands are cancelled.
					cancel(false);
				}
			}).start();
		}
	}

	/**
	 * With all set, every nested busy or browse context is unwound down to the base first. If
	 * readConsole is waiting, a placeholder command is passed so its wait loop returns.
	 */
	public void cancel(boolean all) {
		if (all) {
			while (getReceiverStackSize() > 1) {
				cancelCommands();
				clearCurrentContext();
			}
		}
		cancelCommands();
		if (waitingForCommand)
			getReceiver().passCommand(new BasicCommand("#Canceled", true, ""));
	}

	public boolean isBusy() {
		return busy;
	}

	@Override
	public void rBusy(Rengine re, int which) {
		RCommons.LOGGER.finest("rBusy(" + which + ")");
		// which == 1 means busy; listeners are notified later on the Swing event thread.
		busy = which == 1;

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				fireBusyStateChanged(which);
			}
		});
	}

	public boolean isBusyWaitingForInput() {
		return getReceiver().getName().equals(BUSY);
	}

	public boolean isDebugWaitingForInput() {
		String name = getReceiver().getName();
		return name.equals(BROWSE) || name.equals(BUILTIN_BROWSE);
	}

	@Override
	public void rWriteConsole(Rengine re, String text, int oType) {
		// Example: stdout text is buffered, then an error chunk arrives with oType 1; the stdout
		// text is first flushed as OUTPUT, then the error text starts a new buffer.
		if (useBuffer) {
			if (currentOutputType != oType)
				flushBuffer();
			currentOutputType = oType;

			// Example: 1000 buffered chars plus a 100-char chunk exceed 1024, so the buffer
			// flushes before appending; a single chunk longer than capacity is still appended and
			// the buffer grows.
			if (buffer.length() + text.length() > buffer.capacity())
				flushBuffer();
			buffer.append(text);
		} else {
			if (oType > 0)
				append(text, ElementType.ERROR);
			else
				append(text, ElementType.OUTPUT);
		}
	}

	protected abstract boolean errorOccured();

	private RTokenMaker tokenMaker = new RTokenMaker();

	/**
	 * Toggles so that every ordinary prompt is preceded by one call returning checkBrowserCommand
	 * instead of user input: a true flag on a non-continuation prompt returns that check and
	 * clears itself, and the following call sets it again and reads normally.
	 */
	private boolean checkBrowser = false;

	private boolean isContinue = false;
	protected boolean browse = false;
	protected boolean builtInBrowse = false;
	protected boolean wasBuiltInBrowse = false;

	/**
	 * During built-in browsing, the parent receiver's command that stepping with n has queued;
	 * readConsole starts it on the next read.
	 */
	protected Command nextCommand = null;

	/**
	 * Each entry pairs the source line to echo with the line to submit; either may be null.
	 */
	private LinkedList<String[]> multiLineCommandQueue = new LinkedList<>();

	@Override
	public String rReadConsole(Rengine re, String prompt, int addToHistory) {
		isContinue = false;

		// Only the R engine thread may read input; any other caller gets a harmless command.
		if (Thread.currentThread() != re) {
			RCommons.LOGGER.log(Level.SEVERE,
					"rReadConsole invoked by unexpected thread :" + Thread.currentThread(), new RuntimeException());
			return "invisible()\n";
		}

		try {
			if (useBuffer)
				flushBuffer();

			// Remaining lines of a multi-line command are returned one per call without waiting;
			// the prompt is echoed only when there is a source line to display.
			if (!multiLineCommandQueue.isEmpty()) {
				isContinue = true;
				String[] line = multiLineCommandQueue.getFirst();
				if (line[0] != null) {
					append(prompt, ElementType.PROMPT);
				}
				return popMultiLineQueue();
			}

			boolean isBusyReciever = isBusyWaitingForInput();
			// Input requested while R is busy or without history, such as a read from running R
			// code, goes through a BUSY context and skips browse handling.
			if (busy || addToHistory == 0) {
				if (!isBusyReciever)
					createNewContext(BUSY);
				return readConsole(prompt, false, false);
			}

			if (isBusyReciever)
				clearCurrentContext();

			r.client().setRecover(false);

			// A continuation prompt means an expression is incomplete, so the browse state is
			// carried over instead of queried.
			isContinue = prompt.equals(r.client().getContinuePrompt());

			if (checkBrowser && !isContinue) {
				checkBrowser = false;
				return r.client().checkBrowserCommand() + "\n";
			} else
				checkBrowser = true;

			boolean wasBrowse = browse;
			browse = isContinue ? wasBrowse : r.client().isBrowser_Wait();
			if (browse) {
				r.client().clearBrowserObject();
			}

			// On entering R's browser a BROWSE context is pushed; if the entry came from an error,
			// errorOccured decides, and false resumes with c. b is 2 for R's browser, 1 when
			// built-in browsing remains, 0 for none.
			if (browse != wasBrowse) {
				int b = 0;
				boolean isError = false;
				if (browse) {
					isError = getLastCommand().checkError() && r.client().isErrorOccurred();
					boolean debug = true;
					if (isError) {
						debug = errorOccured();
						r.client().clearErrorObject();
					}
					b = 2;
					createNewContext(BROWSE);
					if (!debug)
						return RUtility.appendNewLine(BROWSE_CONTINUE);
				} else {
					clearCurrentContext();
					r.client().clearDebugEnv();
					if (builtInBrowse)
						b = 1;
				}
				fireBrowseStateChanged(b, isError);
			}
			// builtInBrowse is switched on by readConsole when a debug command arrives outside
			// browsing and switched off by processBuiltInBrowseCommand; this block mirrors each
			// change with a BUILTIN_BROWSE context.
			if (builtInBrowse != wasBuiltInBrowse) {
				if (builtInBrowse) {
					boolean isError = getLastCommand().checkError() && r.client().isErrorOccurred();
					boolean debug = true;
					wasBuiltInBrowse = true;
					if (isError) {
						debug = errorOccured();
						r.client().clearErrorObject();
					}
					createNewContext(BUILTIN_BROWSE);
					if (!debug)
						return RUtility.appendNewLine(BROWSE_CONTINUE);
					fireBrowseStateChanged(1, isError);
				} else {
					clearCurrentContext();
					wasBuiltInBrowse = false;
					fireBrowseStateChanged(0, false);
				}
			}
			if (!browse && builtInBrowse)
				prompt = "Browse" + prompt;

			String s = readConsole(prompt, browse, builtInBrowse);

			return s;
		} catch (Exception e) {
			RCommons.LOGGER.log(Level.SEVERE, "jriReadConsole exception: " + e.getMessage(), e);
		}
		// Reached only after an exception; an empty line lets R continue.
		return "\n";
	}

	/**
	 * Both stacks are pushed together so clearCurrentContext, which pops both, keeps their sizes
	 * equal.
	 */
	private void createNewContext(String name) {
		pushNewReceiver(name);
		pushLastCommand();
	}

	private void clearCurrentContext() {
		if (getReceiverStackSize() > 1) {
			Command lastCommand = getLastCommand();
			removeLastCommand();
			removeReceiver();
			if (lastCommand != null)
				lastCommand.finish();
		}
	}

	protected boolean isBrowse() {
		return browse || builtInBrowse;
	}

	protected void willStartWaitingForCommand() {
	}

	private String readConsole(String prompt, boolean rBrowse, boolean builtInBrowse) {
		boolean isBrowse = rBrowse || builtInBrowse;

		boolean isDebugCommand = false;

		// The previous command is finished, first marked as failed if it asked for error checks
		// and R reported an error, unless a stop caused the error.
		Command currentCommand = getLastCommand();
		CommandReceiver receiver = getReceiver();
		if (currentCommand != null) {
			if (!stopped && currentCommand.checkError() && r.client().isErrorOccurred()) {
				currentCommand.error();
				errorOccured();
			}
			currentCommand.finish();
		}
		receiver.checkFinished();

		// In built-in browsing, a pending stepped command is started now because its code is about
		// to run.
		if (!rBrowse && builtInBrowse && nextCommand != null) {
			startCommand(nextCommand);
		}

		String s = "";
		String s2 = "";

		// The slot is cleared while waiting so a cancel during the wait touches no finished
		// command.
		setLastCommand(null);

		// プロンプト出力
		append(prompt, ElementType.PROMPT);

		willStartWaitingForCommand();

		// 停止フラグをクリア
		stopped = false;

		// 待機
		waitingForCommand = true;

		Command c = null;
		// Polls every 50 ms and lets R idle between polls; debug commands are skipped while
		// isDebugEnabled is false.
		do {
			try {
				c = receiver.waitForCommand();
			} catch (CommandBuildFailedException e) {
				handleCommandBuildFailedException(e);
			}
			if (c != null) {
				isDebugCommand = r.client().isDebugCommand(c.getSrcCommand());
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
				r.client().idle();
			}
		} while (c == null || (isDebugCommand && !isDebugEnabled()));

		// 待機終了
		waitingForCommand = false;

		// A debug command is replaced by one that prints the top-level message, reports isDebug,
		// stays out of history and keeps the original's parent and listeners.
		if (isDebugCommand) {
			Command debugCommand = new BasicCommand("cat(\"Called from: top level\n\")", true, "#Start Browse") {
				@Override
				public boolean isDebug() {
					return true;
				}

				@Override
				public boolean addToHistory() {
					return false;
				}
			};
			copyCommandState(c, debugCommand);
			c = debugCommand;
		}

		// This sets the field while the builtInBrowse parameter tested below keeps its earlier
		// value, so the change is handled from the next rReadConsole call.
		if (!isBrowse && c.isDebug()) {
			this.builtInBrowse = true;
		}

		if (rBrowse) {
			c = processBrowseCommand(c);
		} else if (builtInBrowse) {
			c = processBuiltInBrowseCommand(c);
		}

		if (c.isCaptureOutput()) {
			c.addCommandListener(new OutputIntercepter());
		}

		setLastCommand(c);
		s = c.getSrcCommand();
		s2 = c.getCommand();
		// R's error object is cleared and its recover flag set from the command's error checking
		// before R runs it.
		r.client().clearErrorObject();
		r.client().setRecover(c.checkError());

		startCommand(c);

		s = RUtility.appendNewLine(s);
		s2 = RUtility.appendNewLine(s2);

		// Both strings end in a newline, so the split's last element is empty and the loop covers
		// len - 1 lines, e.g. a\nb\n gives [a, b, ""] and two entries; if the submitted text has
		// more lines, the extra entries have a null source and are submitted without echo.
		String[] lines = s.split("\n", -1);
		String[] lines2 = s2.split("\n", -1);
		int len = Math.max(lines.length, lines2.length);
		for (int i = 0; i < len - 1; i++) {
			String line = i < lines.length - 1 ? lines[i] : null;
			String line2 = i < lines2.length - 1 ? lines2[i] : null;
			multiLineCommandQueue.add(new String[] { line, line2 });
		}

		if (c.addToHistory())
			addToHistory(s);

		// The first line is returned now and the rest on later rReadConsole calls.
		return popMultiLineQueue();
	}

	private String popMultiLineQueue() {
		String[] line = multiLineCommandQueue.removeFirst();
		String srcLine = line[0];
		String submitLine = line[1];

		if (srcLine != null) {
			// The echoed line is syntax-highlighted with RTokenMaker; tokens with no mapped
			// element type are shown as INPUT.
			Token token = tokenMaker.getTokenList(new Segment(srcLine.toCharArray(), 0, srcLine.length()), 0, 0);
			// token type 0 marks the end of the token list
			while (token != null && token.type != 0) {
				ElementType elementType = ElementType.tokenToType(token.type);
				if (elementType != ElementType.NULL)
					append(new String(token.text, token.offset, token.textCount), elementType);
				else
					append(new String(token.text, token.offset, token.textCount), ElementType.INPUT);
				token = token.getNextToken();
			}
			append("\n", ElementType.WHITESPACE);
		}

		// A missing submit line becomes a blank line, keeping lines sent in step with lines
		// echoed.
		if (submitLine == null)
			submitLine = "";

		return RUtility.appendNewLine(submitLine);
	}

	public boolean isContinue() {
		return isContinue;
	}

	/**
	 * Starts the command, then each ancestor up to the root.
	 */
	protected static void startCommand(Command c) {
		c.start();
		while (!c.isRoot()) {
			c = c.getParent();
			c.start();
		}
	}

	/**
	 * Only the parent and listeners carry over to the replacement command.
	 */
	protected static void copyCommandState(Command src, Command dest) {
		dest.setParent(src.getParent());
		for (CommandListener l : src.getCommandListeners())
			dest.addCommandListener(l);
	}

	// BROWSE
	protected Command processBrowseCommand(Command c) {
		// In R's browser, empty input becomes c, Q cancels every context once it finishes, and n,
		// c or empty input enable error checking.
		String dc = c.getCommand().trim();
		if (dc.isEmpty()) {
			Command old = c;
			c = new BasicCommand(BROWSE_CONTINUE);
			copyCommandState(old, c);
		} else if (dc.equals(BROWSE_QUIT)) {
			c.addCommandListener(new CommandAdapter() {
				public void commandFinished(Command c) {
					cancel(true);
				}
			});
		}
		if (dc.isEmpty() || dc.equals(BROWSE_CONTINUE) || dc.equals(BROWSE_NEXT))
			c.setCheckError(true);
		return c;
	}

	// BUILTIN_BROWSE
	protected Command processBuiltInBrowseCommand(Command c) {
		// Emulates a browser: recognized commands become BasicCommands whose submitted code is
		// empty or generated, keeping the original's parent and listeners; input not matched below
		// passes through unchanged.
		boolean browseEnd = false;
		Command newCommand = null;
		Command originalCommand = null;

		String dc = c.getCommand().trim();

		if (dc.isEmpty())
			dc = "c";

		if (dc.equals("where")) {
			newCommand = new BasicCommand("", true, dc);
			originalCommand = c;
		} else if (dc.equals("c") || dc.equals("cont")) {
			newCommand = new BasicCommand("", true, dc);
			originalCommand = c;
			browseEnd = true;
		} else if (dc.equals(BROWSE_QUIT)) {
			newCommand = new BasicCommand("", true, dc);
			newCommand.addCommandListener(new CommandAdapter() {
				public void commandFinished(Command c) {
					cancel(true);
				}
			});
			originalCommand = c;
			browseEnd = true;
		} else if (dc.equals(BROWSE_NEXT)) {
			// For n, a pending command takes its code from the parent receiver, then the parent's
			// following command is peeked and a cat printing debug: plus its source is appended;
			// with nothing to peek, browsing ends.
			CommandReceiver parentReceiver = getParentReceiver();
			String next = "";
			boolean isNext = false;
			Command curCommand = nextCommand;
			if (curCommand != null && parentReceiver.isCommand()) {
				Command pc = null;
				try {
					pc = parentReceiver.getCommand();
				} catch (CommandBuildFailedException e) {
					handleCommandBuildFailedException(e);
				}
				if (pc != null) {
					next = RUtility.appendNewLine(pc.getCommand());
					originalCommand = pc;
				}
			}
			if (parentReceiver.isCommand()) {
				Command pc = null;
				try {
					pc = parentReceiver.checkNextCommand();
				} catch (CommandBuildFailedException e) {
					handleCommandBuildFailedException(e);
				}
				if (pc != null) {
					next += "cat(" + RUtility.quote("debug: " + RUtility.appendNewLine(pc.getSrcCommand())) + ")";
					isNext = true;
					nextCommand = pc;
				}
			}
			newCommand = new BasicCommand(next, true, dc);
			for (CommandListener l : c.getCommandListeners())
				newCommand.addCommandListener(l);
			if (!isNext)
				browseEnd = true;
		}

		if (newCommand != null) {
			c = newCommand;
			if (originalCommand != null)
				copyCommandState(originalCommand, c);
		}

		// Ending built-in browsing also drops any pending stepped command.
		if (browseEnd) {
			builtInBrowse = false;
			nextCommand = null;
		}
		return c;
	}

	@Override
	public void rShowMessage(Rengine re, String message) {
		// Messages are only logged.
		RCommons.LOGGER.fine("rShowMessage \"" + message + "\"");
	}

	@Override
	public void rFlushConsole(Rengine re) {
		flushBuffer();
	}

	@Override
	public void rLoadHistory(Rengine re, String filename) {
		// History is neither loaded nor saved here; the call is only logged.
		RCommons.LOGGER.fine("load history");
	}

	@Override
	public void rSaveHistory(Rengine re, String filename) {
		RCommons.LOGGER.fine("save history");
	}

	private List<BusyListener> busyListeners = new ArrayList<>();

	public void addBusyListener(BusyListener l) {
		busyListeners.add(l);
	}

	public void removeBusyListener(BusyListener l) {
		busyListeners.remove(l);
	}

	private void fireBusyStateChanged(int which) {
		for (BusyListener l : busyListeners)
			l.busyStateChanged(which);
	}

	private List<ConsoleListener> consoleListeners = new ArrayList<>();

	public void addConsoleListener(ConsoleListener l) {
		consoleListeners.add(l);
	}

	public void removeConsoleListener(ConsoleListener l) {
		consoleListeners.remove(l);
	}

	private List<BrowseListener> browseListeners = new ArrayList<>();

	public void addBrowseListener(BrowseListener l) {
		browseListeners.add(l);
	}

	public void removeBrowseListener(BrowseListener l) {
		browseListeners.remove(l);
	}

	private void fireBrowseStateChanged(int browse, boolean isError) {
		for (BrowseListener l : browseListeners)
			l.browseStateChanged(browse, isError);
	}

	private boolean interceptOutput;
	private OutputIntercepter intercepter;

	/**
	 * Attached to commands that capture output: on start it becomes the console's single active
	 * interceptor, on finish the captured text becomes the command's output, and on cancel the
	 * output is empty.
	 */
	private class OutputIntercepter implements CommandListener {

		private StringBuffer captureBuffer;

		public void append(String text) {
			captureBuffer.append(text);
		}

		public String getText() {
			return captureBuffer != null ? captureBuffer.toString() : "";
		}

		@Override
		public void commandStart(Command c) {
			RConsole.this.interceptOutput = true;
			RConsole.this.intercepter = this;
			captureBuffer = new StringBuffer();
		}

		@Override
		public void commandFinished(Command c) {
			c.setOutput(getText());
			RConsole.this.intercepter = null;
			RConsole.this.interceptOutput = false;
		}

		@Override
		public void commandCanceled(Command c) {
			c.setOutput("");
			RConsole.this.intercepter = null;
			RConsole.this.interceptOutput = false;
		}

		@Override
		public void commandDiscarded(Command c) {
		}

		@Override
		public void errorOccurred(Command c) {
		}
	}
}
