/*
 * Connects JRI's R main-loop callbacks to a console display. rWriteConsole collects R output in a
 * buffer, and flushBuffer hands it to append, which feeds console listeners, the current command's
 * entries, an optional output interceptor and the subclass's processAppend. rReadConsole keeps the
 * busy, browse and recover state and pushes or pops a context (a receiver paired with a
 * last-command slot). readConsole then blocks on the top receiver until a command arrives, running
 * RQueryQueue tasks while idle, and splits multi-line commands into display/eval line pairs that
 * later reads pop one at a time. stop and cancel discard pending commands and unblock a waiting
 * read with a placeholder command.
 */
package com.cysalix.rflow.core.app.r.console;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RSessionManager;
import com.cysalix.rflow.core.app.r.base.RSupport;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.script.RTokenMaker;
import com.cysalix.rflow.core.common.util.ThreadUtility;
import com.cysalix.rflow.core.task.TaskQueue;
import com.cysalix.rflow.ui.app.r.RJavaUI;
import com.cysalix.rflow.ui.common.event.EventSupport;
import com.cysalix.rflow.ui.common.event.SimpleEventHandler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.text.Segment;

import org.fife.ui.rsyntaxtextarea.Token;
import org.rosuda.JRI.RMainLoopCallbacks;
import org.rosuda.JRI.Rengine;

public abstract class RConsole implements RMainLoopCallbacks, RSessionManager.RSessionEventHandler {
    private static final Logger LOGGER = Logger.getLogger(RConsole.class.getName());

    private static final String BROWSE = "BROWSE";
    private static final String BUSY = "BUSY";

    /**
     * Bottom of receiverStack; removeReceiver never pops it, and every pushed receiver is created
     * from it via createReceiver.
     */
    private CommandReceiver baseReceiver;
    /**
     * getLast is the active receiver; the stack always holds at least baseReceiver.
     */
    private LinkedList<CommandReceiver> receiverStack = new LinkedList<CommandReceiver>();

    /**
     * Tasks queued here are run by readConsole on its own waiting thread whenever no command is
     * available.
     */
    private RQueryQueue rQueryQueue = new RQueryQueue();

    /**
     * Capped at 512 entries by addToHistory, oldest dropped first.
     */
    protected final List<String> commandHistory = new ArrayList<String>();
    /**
     * Reset to the list size after every addition, so it points one past the last entry.
     */
    protected int histPos = commandHistory.size();
    protected String historyScratch;

    /**
     * Set from rBusy; true only while JRI reports state 1.
     */
    private boolean busy;
    /**
     * When true, rWriteConsole gathers output chunks in buffer instead of appending each one at
     * once.
     */
    protected boolean useBuffer;
    /**
     * rWriteConsole flushes before an append would exceed the current capacity, so small chunks
     * are shown in batches.
     */
    private StringBuilder buffer = new StringBuilder(1024);
    /**
     * JRI output type of the text now in buffer; a value above 0 is flushed as ERROR, 0 as OUTPUT.
     */
    private int currentOutputType = 0;

    /**
     * While non-null, every write is flushed at once; rReadConsole clears it on each read, which
     * cancels it.
     */
    private RInteractiveAction interactiveAction;

    /**
     * Kept in step with receiverStack, one slot per context, seeded with an empty root command; a
     * slot may hold null between commands.
     */
    private LinkedList<Command> lastCommandStack = new LinkedList<Command>();

    /**
     * Set by stop's task and cleared when readConsole starts waiting; while set, errors are not
     * attributed to commands and canBrowse is false.
     */
    private boolean stopped = false;
    /**
     * True only while readConsole is in its wait loop; passEmptyCommand uses it to decide whether
     * a placeholder is needed.
     */
    private boolean waitingForCommand = false;

    /**
     * Set by session event 1 and cleared by event 0; while set, readConsole stops waiting and
     * returns null.
     */
    private boolean shuttingDown;

    /**
     * R's current calls, fetched only in browse mode; an empty or null value turns a browser "s"
     * into "n".
     */
    private String[] calls = null;

    /**
     * Both stacks get one root entry so getReceiver and getLastCommand always have an element, and
     * the console registers for R session events.
     */
    public RConsole() {
        useBuffer = true;
        lastCommandStack.add(new BasicCommand(""));
        baseReceiver = new CommandReceiver("");
        receiverStack.addFirst(baseReceiver);
        R.sessionManager().addEventHandler(this);
    }

    // 再起動されたときなどに、過去の履歴などをクリアする
    public void init(boolean clearAll) {
        // With clearAll false nothing is reset; with true, histPos becomes 0, matching the emptied
        // list.
        if(clearAll) {
            commandHistory.clear();
            histPos = 0;
            historyScratch = null;
        }
    }

    public void initR(boolean nosave) {
    }

    protected void clearPrompt() {
    }

    /**
     * False while already browsing, after a stop until the next read, or when the client disables
     * browsing.
     */
    public boolean canBrowse() {
        return !browse && !stopped && R.client().isBrowseEnabled();
    }

    protected abstract void handleCommandBuildFailedException(CommandBuildFailedException e);

    public CommandReceiver getReceiver() {
        return receiverStack.getLast();
    }

    /**
     * One below the top; when only the base is present, the base itself is returned.
     */
    public CommandReceiver getParentReceiver() {
        if(receiverStack.size() == 1) {
            return baseReceiver;
        } else {
            return receiverStack.get(receiverStack.size() - 2);
        }
    }

    /**
     * The new receiver goes on top and becomes the target of getReceiver, passCommand and
     * waitForCommand.
     */
    public void pushNewReceiver(String type) {
        receiverStack.add(baseReceiver.createReceiver(type));
    }

    /**
     * The base receiver is never removed; a popped receiver is disposed.
     */
    public void removeReceiver() {
        if(receiverStack.size() > 1) {
            receiverStack.removeLast().dispose();
        }
    }

    public int getReceiverStackSize() {
        return receiverStack.size();
    }

    public RQueryQueue getRQueryQueue() {
        return rQueryQueue;
    }

    public boolean isWaitingForCommand() {
        return waitingForCommand;
    }

    protected abstract void processAppend(String data, ElementType type);

    // コマンドスタックの変更

    protected Command getLastCommand() {
        // Can return null after readConsole clears the slot, so callers test for null.
        return lastCommandStack.getLast();
    }

    /**
     * Each new context starts with an empty placeholder command.
     */
    protected void pushLastCommand() {
        lastCommandStack.addLast(new BasicCommand(""));
    }

    /**
     * Keeps the root slot, mirroring removeReceiver.
     */
    protected void removeLastCommand() {
        if(lastCommandStack.size() > 1) {
            lastCommandStack.removeLast();
        }
    }

    /**
     * Replaces the top slot in place, so the stack size is unchanged; null is allowed.
     */
    protected void setLastCommand(Command command) {
        lastCommandStack.removeLast();
        lastCommandStack.addLast(command);
    }

    /**
     * One below the top; with only the root slot, the root itself is returned.
     */
    protected Command getParentLastCommand() {
        if(lastCommandStack.size() == 1) {
            return lastCommandStack.getFirst();
        } else {
            return lastCommandStack.get(lastCommandStack.size() - 2);
        }
    }

    /**
     * For example, "x" becomes "[Info] x\n"; text already ending in a newline is left as it is.
     */
    public void info(String msg) {
        if(!msg.endsWith("\n")) {
            msg += "\n";
        }

        append("[Info] " + msg, ElementType.INFO);
    }

    /**
     * Listeners and the current command record all text; the display path comes last.
     */
    public void append(String data, ElementType type) {

        for(ConsoleListener l : consoleListeners) {
            l.append(data, type);
        }

        if(getLastCommand() != null) {
            getLastCommand().addConsoleEntry(new ConsoleEntry(data, type));
        }

        // While a capture runs, only OUTPUT reaches the interceptor and nothing, including prompts
        // and errors, reaches processAppend.
        if(interceptOutput && intercepter != null) {
            if(type == ElementType.OUTPUT) {
                intercepter.append(data);
            }
            return;
        }

        processAppend(data, type);
    }

    /**
     * Text is trimmed and blank input ignored; at 512 entries the oldest is removed first, so the
     * size never exceeds 512.
     */
    protected void addToHistory(String command) {
        command = command.trim();
        if(command.length() > 0) {

            while(commandHistory.size() >= 512) {
                commandHistory.remove(0);
            }

            commandHistory.add(command);
            histPos = commandHistory.size();
            historyScratch = null;
        }
    }

    // バッファに詰めていた出力を実際のコンソールに出力する
    public void flushBuffer() {
        // Emptying with delete keeps the grown capacity for the next batch.
        if(this.buffer.length() > 0) {
            if(currentOutputType > 0) {
                append(this.buffer.toString(), ElementType.ERROR);
            } else {
                append(this.buffer.toString(), ElementType.OUTPUT);
            }
            this.buffer.delete(0, this.buffer.length());
        }
    }

    // 処理をキャンセルする
    public void cancelCommands() {
        // Discards the active receiver's queued commands, then cancels the current command and
        // each ancestor up to the root.
        getReceiver().discardAllCommand();

        Command command = getLastCommand();
        if(command != null) {
            command.cancel();

            while(!command.isRoot()) {
                command = command.getParent();
                command.cancel();
            }
        }

        // Dropping the pending split lines stops rReadConsole from feeding the rest of a cancelled
        // multi-line command to R.
        multiLineCommandQueue.clear();
    }

    // 中断処理
    public void stop(boolean synchronous) {
        // Returns at once when already stopped; without input-cancel support, it only proceeds
        // while R is busy evaluating rather than waiting for input.
        if(stopped) {
            // Already stopped
            return;
        }

        if(!RSupport.supportsInputCancel()) {
            // Unsupported feature
            if(!isBusy() || isWaitingForCommand()) {
                return;
            }
        }

        // The stop runs on another thread; with synchronous true the caller blocks until it
        // completes, and failures are only logged.
        final FutureTask<Void> futureTask = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                // Set first so that the next readConsole skips error attribution and leaves R's
                // error and recover state alone for the interrupt's error.
                stopped = true;

                clearCommands(false);

                try {
                    R.client().stop();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while invoking R interrupt.", e);
                }

                // If readConsole is blocked waiting, this placeholder unblocks it so R receives a
                // line after the interrupt.
                passEmptyCommand();

                if(interactiveAction != null) {
                    interactiveAction.cancel();
                }
            }
        }, null);

        ThreadUtility.execute(futureTask);

        if(synchronous) {
            try {
                futureTask.get();
            } catch(InterruptedException | ExecutionException e) {
                LOGGER.log(Level.SEVERE, "Exception while trying to stop R.", e);
            }
        }

    }

    /**
     * Stops only while R is evaluating, not while it sits at a prompt.
     */
    public void stopIfBusy() {
        if(isBusy() && !isWaitingForCommand()) {
            stop(false);
        }
    }

    // 処理のキャンセル
    public void cancel(boolean confirm) {
        // confirm is passed as atomic, so true also unwinds every nested context.
        clearCommands(confirm);
        passEmptyCommand();
    }

    /**
     * Cancels the TaskQueue, then, when atomic, pops each context above the base after cancelling
     * its commands, and finally cancels on the remaining receiver.
     */
    private void clearCommands(boolean atomic) {
        TaskQueue.getInstance().cancel();

        if(atomic) {
            while(getReceiverStackSize() > 1) {
                cancelCommands();
                clearCurrentContext();
            }
        }

        cancelCommands();
    }

    private void passEmptyCommand() {
        // Nothing is passed when no read is waiting, so no stray command is left queued.
        if(this.waitingForCommand) {
            getReceiver().passCommand(new BasicCommand("#Canceled", true, ""));
        }
    }

    // Rのbusy状態の管理
    public boolean isBusy() {
        return this.busy;
    }

    @Override
    public void rBusy(Rengine rEngine, final int which) {
        // The flag updates at once on the calling thread, while busy listeners are told later on
        // the event dispatch thread.
        this.busy = (which == 1);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fireBusyStateChanged(which);
            }
        });
    }

    /**
     * True when the top context is the BUSY one that rReadConsole pushes for reads during
     * evaluation.
     */
    public boolean isBusyWaitingForInput() {
        String name = getReceiver().getName();
        return name.equals(BUSY);
    }

    /**
     * True either from the browse flag or when the top context is a BROWSE one.
     */
    public boolean isDebugWaitingForInput() {
        if(this.browse) {
            return true;
        }

        String name = getReceiver().getName();
        return name.equals(BROWSE);
    }

    public boolean isRecover() {
        return this.recover;
    }

    // RからTextが送出された際に呼び出される
    @Override
    public void rWriteConsole(Rengine rEngine, String data, final int outputType) {
        // A change of output type flushes first so that output and error text keep their order and
        // kind. For example, with 1000 chars buffered and a 100-char chunk, 1100 exceeds the 1024
        // capacity, so the 1000 chars are flushed and the buffer then holds 100.
        if(!useBuffer) {
            if(outputType > 0) {
                append(data, ElementType.ERROR);
            } else {
                append(data, ElementType.OUTPUT);
            }
        } else {
            if(this.currentOutputType != outputType) {
                flushBuffer();
            }
            this.currentOutputType = outputType;

            if((this.buffer.length() + data.length()) > this.buffer.capacity()) {
                this.flushBuffer();
            }
            this.buffer.append(data);

            // During an interactive action, output is shown immediately rather than batched.
            if(this.interactiveAction != null) {
                flushBuffer();
            }
        }
    }

    /**
     * Its return value decides whether the browser is shown when R enters browse after an error.
     */
    protected abstract boolean errorOccured();

    // (パースは画面表示のみに留まるRTokenMakerを使う)
    private RTokenMaker tokenMaker = new RTokenMaker();
    /**
     * Toggles so that, after each non-continuation command, the next read first returns
     * R.client().checkBrowserCommand() before waiting for real input.
     */
    private boolean checkBrowser = false;
    /**
     * True while popping queued split lines or when the prompt equals R's continuation prompt; it
     * makes tokenizing resume from lastToken.
     */
    private boolean isContinue = false;
    /**
     * From R.client().isBrowser_Wait(): 0 clears browse and recover, 1 sets browse only, 2 sets
     * both; other values leave them as they are.
     */
    protected boolean browse = false;
    protected boolean recover = false;
    protected Command nextCommand = null;
    private Deque<String[]> multiLineCommandQueue = new ArrayDeque<String[]>();
    /**
     * Pseudo frame chosen by the user; above 0, browser input is evaluated in sys.frame(frame).
     */
    private int frame;
    /**
     * Token type at the end of the last echoed line, used as the starting state for a continuation
     * line.
     */
    private int lastToken = Token.NULL;

    // Rから入力を取得する際に呼び出される
    @Override
    public String rReadConsole(Rengine rEngine, String prompt, int addToHistory) {
        // Cleared on entry so that a read which is not a continuation tokenizes from a fresh
        // state.
        this.isContinue = false;

        // 想定外のスレッドからの呼び出しは無視する
        if(R.client().isEmbedded() && Thread.currentThread() != rEngine) {
            // When embedded, a call from any thread other than the engine gets a do-nothing R
            // expression instead of blocking for input.
            LOGGER.log(Level.SEVERE, "rReadConsole invoked by unexpected thread :" + Thread.currentThread(), new RuntimeException());
            return "invisible()\n";
        }

        try {
            // バッファに詰まっているテキストの出力
            if(useBuffer) {
                flushBuffer();
            }

            // Clearing cancels any interactive action still running from the previous command.
            setInteractiveAction(null);

            // 複数行の入力を分解していて、実行すべきコマンドが残っている場合
            // その実行を行う
            if(!multiLineCommandQueue.isEmpty()) {
                this.isContinue = true;
                // A pair whose display part is null is sent to R without echoing the prompt.
                if(multiLineCommandQueue.getFirst()[0] != null) {
                    append(prompt, ElementType.PROMPT);
                }
                return popMultiLineQueue();
            }

            // Whether a BUSY context is already on top; consecutive busy reads reuse it instead of
            // stacking another.
            boolean relayRecorder = this.isBusyWaitingForInput();

            // Rがbusy中或いはaddToHistory=0の場合はBUSYコンテキストで入力を待ち受ける
            if(busy || addToHistory == 0) {
                if(!relayRecorder) {
                    createNewContext(BUSY);
                }
                return readConsole(prompt, false);
            }

            // Once a normal read follows busy reads, the BUSY context is popped.
            if(relayRecorder) {
                clearCurrentContext();
            }

            R.client().setRecover(false);

            // 継続プロンプトでなければ、次のコマンドで実行すべきBrowserコマンドを取得する
            this.isContinue = prompt.equals(R.client().getContinuePrompt());
            // A continuation prompt never triggers the browser check and keeps checkBrowser set.
            if(this.checkBrowser && !this.isContinue) {
                this.checkBrowser = false;
                return R.client().checkBrowserCommand() + "\n";
            }
            this.checkBrowser = true;

            boolean prevBrowse = this.browse;

            // browse/recover状態の取得
            if(!this.isContinue) {
                // Browse and recover state is only re-read at prompts that are not continuations;
                // a continuation keeps the previous values.
                switch(R.client().isBrowser_Wait()) {
                    case 0:
                        this.browse = false;
                        this.recover = false;
                        break;
                    case 1:
                        this.browse = true;
                        this.recover = false;
                        break;
                    case 2:
                        this.browse = true;
                        this.recover = true;
                        break;
                    default:
                }
            }

            if(this.browse) {
                R.client().clearBrowserObject();
            }

            // browse状態が変化した場合はブラウザ表示へ、或いはブラウザ表示から通常状態へ変化
            if(this.browse != prevBrowse) {
                // Entering browse marks the last command as errored if it checks errors and R
                // reports one. The browser is shown only if the command does not ignore errors and
                // errorOccured returns true. The BROWSE context is pushed either way, and "c" is
                // returned to leave the browser unseen.
                if(this.browse) {
                    boolean isError = getLastCommand().checkError() && R.client().isErrorOccurred();
                    boolean doBrowse = true;
                    if(isError) {
                        getLastCommand().error();
                        doBrowse = !getLastCommand().ignoreError();
                        doBrowse = doBrowse && errorOccured();
                        R.client().clearErrorObject();

                        // RJavaUIの選択フレームをリセット
                        RJavaUI.setSelectedFrame(0);
                    }
                    this.frame = 0;
                    createNewContext(BROWSE);
                    if(!doBrowse) {
                        // ダミーのコマンドを実行しコンテキストを終わらせる
                        return RUtility.appendNewLine("c");
                    }
                    fireBrowseStateChanged(1, isError);
                } else {
                    fireBrowseStateChanged(0, false);
                    clearCurrentContext();
                    R.client().clearDebugEnv();
                }
            }

            return readConsole(prompt, this.browse);

        } catch(Exception e) {
            // Any failure is logged and an empty line is returned, so R still gets input instead
            // of the exception reaching JRI.
            LOGGER.log(Level.SEVERE, "jriReadConsole exception: " + e.getMessage(), e);
        }

        return "\n";
    }

    /**
     * Pushes a receiver and a command slot together so the two stacks stay the same depth.
     */
    private void createNewContext(String type) {
        pushNewReceiver(type);
        pushLastCommand();
    }

    /**
     * Pops both stacks only above the base; the popped command is finished after removal.
     */
    private void clearCurrentContext() {
        if(getReceiverStackSize() > 1) {
            Command lastCommand = getLastCommand();
            removeLastCommand();
            removeReceiver();
            if(lastCommand != null) {
                lastCommand.finish();
            }
        }
    }

    public boolean isBrowse() {
        return this.browse;
    }

    // コマンドを取得して、Rへ入力を引き渡す
    protected void willStartWaitingForCommand() {
        // empty
    }

    /**
     * Finishes the previous command, echoes the prompt, blocks until the top receiver yields a
     * command, prepares it, then queues its lines and returns the first.
     */
    private String readConsole(final String prompt, final boolean browse) {
        BasicCommand command;
        Command lastCommand = getLastCommand();
        CommandReceiver receiver = getReceiver();

        if(lastCommand != null) {
            // Errors caused by a stop interrupt are not attributed to the command.
            if(!this.stopped && lastCommand.checkError() && R.client().isErrorOccurred()) {
                lastCommand.error();
                if(!lastCommand.ignoreError()) {
                    errorOccured();
                }
            }
            lastCommand.finish();
        }

        receiver.checkFinished();
        // With the slot cleared, the prompt echo and any idle output are not recorded against the
        // finished command.
        setLastCommand(null);

        this.calls = browse ? R.client().getCurrentCalls() : null;

        append(prompt, ElementType.PROMPT);
        willStartWaitingForCommand();

        // コマンドの取得
        this.stopped = false;
        this.waitingForCommand = true;
        command = null;
        // Each idle round runs at most one queued query on this thread, or blocks in waitFor until
        // notified, then calls R.client().idle(). A build failure is reported and the loop keeps
        // waiting.
        do {
            // シャットダウン中は待ち受けを終了する
            if(this.shuttingDown) {
                return null;
            }

            try {
                command = receiver.waitForCommand();
            } catch(CommandBuildFailedException e) {
                handleCommandBuildFailedException(e);
            }

            if(command == null) {
                RunnableFuture<?> task = null;

                task = getRQueryQueue().pollQuery();
                if(task != null) {
                    task.run();
                } else {
                    receiver.waitFor();
                }

                R.client().idle();
            }
        } while(command == null);

        this.waitingForCommand = false;

        // Browse時の処理
        if(browse) {
            processBrowseCommand(command);
        }

        // The interceptor's listener callbacks switch capture on at command start and store the
        // captured text on finish or cancel.
        if(command.isCaptureOutput()) {
            command.addCommandListener(new OutputIntercepter());
        }

        setLastCommand(command);

        String rawText = command.getDisplayCommand();
        String evalText = command.getCommand();

        // Stopによる中断のエラーはRに組み込まない
        if(!this.stopped) {
            R.client().clearErrorObject();
            R.client().setRecover(command.checkError() && !command.noRecover());
        }

        startCommand(command);

        rawText = RUtility.appendNewLine(rawText);
        evalText = RUtility.appendNewLine(evalText);

        // For example, display "a\nb\n" and eval "x\n" split with -1 to ["a","b",""] and ["x",""].
        // The length is 3, giving pairs ["a","x"] and ["b",null]; the trailing empty element is
        // never queued.
        String[] rawLines = rawText.split("\n", -1);
        String[] evalLines = evalText.split("\n", -1);

        int length = Math.max(rawLines.length, evalLines.length);

        String[] splitted;
        for(int i = 0; i < length - 1; i++) {
            splitted = new String[2];
            splitted[0] = i < rawLines.length - 1 ? rawLines[i] : null;
            splitted[1] = i < evalLines.length - 1 ? evalLines[i] : null;
            this.multiLineCommandQueue.add(splitted);
        }

        // History stores the display text, not the eval text.
        if(command.addToHistory()) {
            addToHistory(rawText);
        }

        // The first pair is returned now; the rest are returned by the following rReadConsole
        // calls without waiting.
        return popMultiLineQueue();
    }

    /**
     * The queue must not be empty, since removeFirst throws otherwise.
     */
    private String popMultiLineQueue() {
        String[] splitted = this.multiLineCommandQueue.removeFirst();
        String raw = splitted[0];
        String evaluated = splitted[1];

        if(raw != null) {
            if(!raw.isEmpty()) {
                // Continuation lines start from the previous line's final token type, so a string
                // or construct spanning lines stays highlighted correctly.
                Token token = tokenMaker.getTokenList(
                        new Segment(raw.toCharArray(), 0, raw.length()), isContinue() ? lastToken : Token.NULL, 0);
                while(token != null) {
                    this.lastToken = token.getType();
                    // A NULL-type token ends the list; if the line ends inside a multi-line
                    // construct, the last token keeps that construct's type, which lastToken
                    // carries forward.
                    if(token.getType() == Token.NULL) {
                        break;
                    }

                    ElementType result = ElementType.tokenToType(token.getType());
                    String word = new String(token.getTextArray(), token.getOffset(), token.length());
                    if(result != ElementType.NULL) {
                        append(word, result);
                    } else {
                        append(word, ElementType.INPUT);
                    }

                    token = token.getNextToken();
                }
            }

            append("\n", ElementType.WHITESPACE);
        }

        // An eval part of null becomes an empty line, so R still receives a newline.
        if(evaluated == null) {
            evaluated = "";
        }

        return RUtility.appendNewLine(evaluated);
    }

    public int getLastToken() {
        return this.lastToken;
    }

    public boolean isContinue() {
        return this.isContinue;
    }

    /**
     * Wakes a receiver blocked in waitFor so that readConsole checks the query queue again;
     * RQueryQueue.addQuery calls this.
     */
    public void notifyReceiver() {
        getReceiver().notifyReceiver();
    }

    // 疑似フレームの変更
    public void setPseudoFrame(int frame) {
        setPseudoFrame(frame, String.valueOf(frame));
    }

    /**
     * Only a real change counts. In browse mode, a comment command is passed so the waiting read
     * completes and later browser input uses the new frame.
     */
    public void setPseudoFrame(int frame, String label) {
        if(this.frame != frame) {
            this.frame = frame;
            if(this.browse) {
                getReceiver().passCommand(new BasicCommand("# frame changed to " + label, true, null));
            }
        }
    }

    public int getPseudoFrame() {
        return this.frame;
    }

    // RのOutputをインターセプトする
    private class OutputIntercepter implements CommandListener {
        /**
         * Collects the OUTPUT text of one command between start and finish and stores it with
         * setOutput; getText gives "" if capture never started.
         */
        private StringBuffer captureBuffer;

        public void append(String s) {
            captureBuffer.append(s);
        }

        public String getText() {
            return (captureBuffer != null) ? captureBuffer.toString() : "";
        }

        @Override
        public void commandStart(Command command) {
            interceptOutput = true;
            intercepter = this;
            captureBuffer = new StringBuffer();
        }

        @Override
        public void commandFinished(Command command) {
            command.setOutput(this.getText());

            intercepter = null;
            interceptOutput = false;
        }

        @Override
        public void commandDiscarded(Command command) {
            // not supported
        }

        @Override
        public void commandCanceled(Command command) {
            command.setOutput("");

            intercepter = null;
            interceptOutput = false;
        }

        @Override
        public void errorOccurred(Command command) {
            // not supported
        }

    }

    // インタラクティブモードのサポート
    public void setInteractiveAction(RInteractiveAction rInteractiveAction) {
        // Setting the same action does nothing. Clearing to null cancels the previous action,
        // which is non-null here because the two differ. Handlers hear of every change, including
        // the change to null.
        if(!Objects.equals(interactiveAction, rInteractiveAction)) {
            if(rInteractiveAction == null) {
                this.interactiveAction.cancel();
            }
            this.interactiveAction = rInteractiveAction;
            rInteractiveActionEventSupport.dispatchEvent(new RInteractiveActionEvent(rInteractiveAction));
        }
    }

    /**
     * Starts the command first, then each parent up to the root.
     */
    protected static void startCommand(Command command) {
        command.start();

        while(!command.isRoot()) {
            command = command.getParent();
            command.start();
        }
    }

    /**
     * The parent is overwritten on dest, and src's listeners are added to any dest already has.
     */
    protected static void copyCommandState(Command src, Command dest) {
        dest.setParent(src.getParent());

        List<CommandListener> l = src.getCommandListeners();
        for(CommandListener entry : l) {
            dest.addCommandListener(entry);
        }
    }

    /**
     * Rewrites browser input before it reaches R. "" becomes "c", and "Q" cancels everything once
     * it finishes. With frame 2, "x" is evaluated inside sys.frame(2) while "x" is still
     * displayed. "s" becomes "n" when there are no calls.
     */
    protected void processBrowseCommand(BasicCommand basicCommand) {
        String command = basicCommand.getCommand().trim();

        if(command.isEmpty()) {
            // 空コマンドを「c」に変換
            basicCommand.setCommand("c");
            basicCommand.setAddToHistory(2);
        } else if(command.equals("Q")) {
            basicCommand.setAddToHistory(2);

            // 終了後にコマンドを全てキャンセルする
            basicCommand.addCommandListener(new CommandAdapter() {
                @Override
                public void commandFinished(Command command) {
                    cancel(true);
                }
            });
        } else {
            if((this.frame > 0)
                    && !basicCommand.isComment()
                    && !RUtility.isBrowserCommand(command)) {
                basicCommand.setCommand(
                        "eval(parse(text=" + RUtility.quote(command) + "), sys.frame(" + frame + "))", false, command);
            } else {
                if(command.equals("s")) {
                    int count = (calls == null) ? 0 : calls.length;
                    if(count == 0) {
                        basicCommand.setCommand("n", false, command);
                    }
                }
            }
        }

        // The test uses the original trimmed text, so an "s" rewritten to "n" is not flagged for
        // error checking.
        if(command.isEmpty() || command.equals("c") || command.equals("n")) {
            basicCommand.setCheckError(true);
            basicCommand.setAddToHistory(2);
        }
    }

    // その他のJRIコールバック
    @Override
    public void rShowMessage(Rengine rEngine, String message) {
        LOGGER.fine("rShowMessage \"" + message + "\"");
    }

    /**
     * R asking for a flush empties the local buffer to the display.
     */
    @Override
    public void rFlushConsole(Rengine rEngine) {
        flushBuffer();
    }

    /**
     * JRI history callbacks are only logged; the console keeps its own history in commandHistory.
     */
    @Override
    public void rLoadHistory(Rengine rEngine, String filename) {
        LOGGER.fine("load history");
    }

    @Override
    public void rSaveHistory(Rengine rEngine, String filename) {
        LOGGER.fine("save history");
    }

    // R起動系の処理
    @Override
    public void onRSessionEvent(RSessionManager.RSessionEvent event) {
        // Type 1 sets shuttingDown, so a waiting read returns null. Types 2 and 3 unwind every
        // context, and 3 and 4 report a message.
        switch(event.getType()) {
            case 0:
                this.shuttingDown = false;
                break;
            case 1:
                this.shuttingDown = true;
                clearPrompt();
                info("Restarting R...");
                break;
            case 2:
                clearCommands(true);
                break;
            case 3:
                clearCommands(true);
                info("Connection Lost");
                break;
            case 4:
                info("Failed to connect to R");
                break;
            default:
                break;
        }
    }

    // BusyStateの管理
    private Queue<BusyListener> busyListeners = new ConcurrentLinkedQueue<BusyListener>();

    public void addBusyListener(BusyListener busyListener) {
        this.busyListeners.add(busyListener);
    }

    public void removeBusyListener(BusyListener busyListener) {
        this.busyListeners.remove(busyListener);
    }

    /**
     * Called on the event dispatch thread from rBusy; listeners sit in a concurrent queue, so they
     * can be added or removed while firing.
     */
    private void fireBusyStateChanged(int newState) {
        for(BusyListener bl : this.busyListeners) {
            bl.busyStateChanged(newState);
        }
    }

    // ユーザへの表示の管理
    private Queue<ConsoleListener> consoleListeners = new ConcurrentLinkedQueue<ConsoleListener>();

    public void addConsoleListener(ConsoleListener listener) {
        this.consoleListeners.add(listener);
    }

    public void removeConsoleListener(ConsoleListener listener) {
        this.consoleListeners.remove(listener);
    }

    // Browseの管理
    private Queue<BrowseListener> browseListeners = new ConcurrentLinkedQueue<BrowseListener>();

    public void addBrowseListener(BrowseListener browseListener) {
        this.browseListeners.add(browseListener);
    }

    public void removeBrowseListener(BrowseListener browseListener) {
        this.browseListeners.remove(browseListener);
    }

    /**
     * State 1 means entering browse and 0 means leaving; this runs on the thread inside
     * rReadConsole, not the event dispatch thread.
     */
    private void fireBrowseStateChanged(int state, boolean error) {
        for(BrowseListener bl : this.browseListeners) {
            bl.browseStateChanged(state, error);
        }
    }

    // InteractiveActionの管理
    private EventSupport<RInteractiveActionEvent, SimpleEventHandler> rInteractiveActionEventSupport = new EventSupport<RInteractiveActionEvent, SimpleEventHandler>();

    public void addRInteractiveActionEventHandler(SimpleEventHandler eventHandler) {
        this.rInteractiveActionEventSupport.addEventHandler(eventHandler);
    }

    public void removeRInteractiveActionEventHandler(SimpleEventHandler eventHandler) {
        this.rInteractiveActionEventSupport.removeEventHandler(eventHandler);
    }

    // Output Capture
    private boolean interceptOutput;
    /**
     * Set only by OutputIntercepter's callbacks; append consults both fields.
     */
    private OutputIntercepter intercepter;

}
