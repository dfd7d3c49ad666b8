/*
 * Holds the shared state and lifecycle of a console command: its parent link, error and history
 * flags, captured output, console entries and listeners. The lifecycle calls start, finish,
 * cancel, discard and error each report to registered listeners, and finish and discard also wake
 * threads blocked in waitForCommand. Errors spread upward through parents, while the checkError
 * flag is pushed down to the children that getCommands returns. Whether to add to history is
 * settled by walking up the parent chain.
 */
package com.cysalix.rflow.core.app.r.console;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCommand implements Command {
    private Command parent;
    private boolean checkError = false;
    private boolean ignoreError = false;
    private boolean isStarted = false;
    private boolean isFinished = false;
    private boolean isErrorOccurred = false;
    private boolean isDiscarded = false;
    private List<CommandListener> listeners;
    protected String env;
    private boolean captureOutput;
    private String output;
    /**
     * The default value means "defer to the parent"; addToHistory walks upward past it.
     */
    private int addToHistory = ADD_TO_HISTORY_DEFAULT;
    private boolean noRecover = false;
    private List<ConsoleEntry> consoleEntries;

    public AbstractCommand() {
    }

    @Override
    public String getSrcCommand() {
        return getCommand();
    }

    @Override
    public abstract String getCommand();

    @Override
    public Command getParent() {
        return parent;
    }

    @Override
    public void setParent(Command parent) {
        this.parent = parent;
    }

    @Override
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

    @Override
    public void addConsoleEntry(ConsoleEntry entry) {
        // The list is created on the first add and seeded with a "> " prompt entry, so it holds
        // the prompt followed by the added entries; getConsoleEntries returns null until then.
        if (consoleEntries == null) {
            consoleEntries = new ArrayList<>();
            consoleEntries.add(new ConsoleEntry("> ", ElementType.PROMPT));
        }
        consoleEntries.add(entry);
    }

    @Override
    public abstract Command[] getCommands();

    @Override
    public abstract int getCommandCount();

    public List<ConsoleEntry> getConsoleEntries() {
        return consoleEntries;
    }

    @Override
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

    @Override
    public boolean checkError() {
        // Subclasses that report themselves as comment or debug commands never demand error
        // checking, even when the flag is set.
        return checkError && !isComment() && !isDebug();
    }

    @Override
    public void setCheckError(boolean checkError) {
        this.checkError = checkError;
        // Each child applies the same call to its own children, so the flag reaches the whole
        // subtree; a null array ends the recursion at a leaf.
        if (getCommands() != null) {
            Command[] commands = getCommands();
            for (Command command: commands) {
                command.setCheckError(checkError);
            }
        }
    }

    @Override
    public boolean ignoreError() {
        return ignoreError;
    }

    @Override
    public void setIgnoreError(boolean ignoreError) {
        this.ignoreError = ignoreError;
    }

    @Override
    public boolean noRecover() {
        return noRecover;
    }

    @Override
    public void setNoRecover(boolean noRecover) {
        this.noRecover = noRecover;
    }

    @Override
    public boolean addToHistory() {
        Command command = this;
        // The nearest non-default setting wins. For example, if this command is default and its
        // parent is YES, the result is true; if the whole chain is default, the loop ends and true
        // is returned.
        while (command != null) {
            if (command.getAddToHisotry() != ADD_TO_HISTORY_DEFAULT) {
                return command.getAddToHisotry() == ADD_TO_HISTORY_YES;
            }
            command = command.getParent();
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

    @Override
    public void start() {
        // Listeners hear commandStart only once; later calls do nothing.
        if (!isStarted) {
            isStarted = true;
            fireCommandStart();
        }
    }

    @Override
    public final synchronized void finish() {
        // A discarded command cannot finish. Listeners run before isFinished is set, so isDone
        // still returns false inside commandFinished.
        if (!isDiscarded) {
            fireCommandFinished();
            isFinished = true;
            notifyAll();
        }
    }

    @Override
    public void cancel() {
        // Changes no state; it only notifies listeners, and only while the command is unfinished.
        if (!isFinished) {
            fireCommandCanceled();
        }
    }

    @Override
    public void error() {
        isErrorOccurred = true;
        Command command = this;
        // The recursion runs before this command's own event, so ancestors mark themselves and
        // fire from the root downward before this command's listeners hear of the error.
        if (!command.isRoot()) {
            command.getParent().error();
        }
        fireErrorOccurred();
    }

    @Override
    public synchronized void discard() {
        // A finished command cannot be discarded.
        if (!isFinished) {
            fireCommandDiscarded();
            isDiscarded = true;
            notifyAll();
        }
    }

    @Override
    public final synchronized void waitForCommand() {
        // wait releases the monitor so finish or discard can run; notifyAll wakes this loop early,
        // otherwise it rechecks every 50 ms.
        while (!isDone()) {
            try {
                wait(50);
            } catch (InterruptedException e) {
                //せっかくなのでwaitし続けるため無視
            }
        }
    }

    @Override
    public synchronized void waitForCommand(long timeout) throws InterruptedException {
        // A single wait that returns on notify, on timeout or spuriously, without checking isDone,
        // so the caller must check it; a timeout of 0 waits until notified.
        wait(timeout);
    }

    @Override
    public synchronized boolean isDone() {
        return isFinished || isDiscarded;
    }

    @Override
    public boolean isError() {
        return isErrorOccurred;
    }

    @Override
    public final synchronized void addCommandListener(CommandListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    @Override
    public final synchronized void removeCommandListener(CommandListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public List<CommandListener> getCommandListeners() {
        // Returns the live list, so callers who change it change who gets notified.
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        return listeners;
    }

    /**
     * Listeners are called in the order they were added; nothing happens if none was ever
     * registered.
     */
    protected final void fireCommandFinished() {
        if (listeners != null) {
            for (CommandListener listener : listeners) {
                listener.commandFinished(this);
            }
        }
    }

    protected final void fireCommandStart() {
        if (listeners != null) {
            for (CommandListener listener : listeners) {
                listener.commandStart(this);
            }
        }
    }

    protected final void fireCommandCanceled() {
        if (listeners != null) {
            for (CommandListener listener : listeners) {
                listener.commandCanceled(this);
            }
        }
    }

    protected final void fireErrorOccurred() {
        if (listeners != null) {
            for (CommandListener listener : listeners) {
                listener.errorOccurred(this);
            }
        }
    }

    protected final void fireCommandDiscarded() {
        if (listeners != null) {
            for (CommandListener listener : listeners) {
                listener.commandDiscarded(this);
            }
        }
    }
}
