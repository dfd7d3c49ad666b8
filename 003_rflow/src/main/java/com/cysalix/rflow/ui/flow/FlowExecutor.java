/*
 * Runs flow nodes as R tasks and keeps the editor in step with their progress. runNode and run
 * pass an entry to runTask. runTask calls prepareTasks, which walks a NodeTaskPack, installs the R
 * packages the tasks need and, if the user agreed, leaves the console's debug browser. The
 * resulting top-level tasks are then queued on the shared TaskQueue. The overridden listener hooks
 * mark the executing node, updated on the Swing event thread, and set the flag node after a
 * finished run. The startTime field links the start and finish callbacks, which on Windows show
 * the elapsed time in a tray message.
 */
package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RPackage;
import com.cysalix.rflow.core.app.r.console.Command;
import com.cysalix.rflow.core.app.r.console.CommandAdapter;
import com.cysalix.rflow.core.app.r.console.CommandBuildFailedException;
import com.cysalix.rflow.core.app.r.console.CommandListener;
import com.cysalix.rflow.core.app.r.console.CommandPack;
import com.cysalix.rflow.core.app.r.console.CommandPackListener;
import com.cysalix.rflow.core.app.r.console.Executor;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.flow.task.NodeTask;
import com.cysalix.rflow.core.flow.task.NodeTaskEntry;
import com.cysalix.rflow.core.flow.task.NodeTaskPack;
import com.cysalix.rflow.core.task.Task;
import com.cysalix.rflow.core.task.TaskEvent;
import com.cysalix.rflow.core.task.TaskEventHandler;
import com.cysalix.rflow.core.task.TaskQueue;
import com.cysalix.rflow.core.util.OperationFailedException;
import com.cysalix.rflow.core.util.Platform;
import com.cysalix.rflow.node.RequestNodeModelNotifyEvent;
import com.cysalix.rflow.node.base.TunnelNodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.RActions;
import com.cysalix.rflow.ui.app.r.console.RConsoleView;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.event.EventManager;

import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class FlowExecutor extends Executor implements CommandListener, CommandPackListener {

    private static final Logger LOGGER = Logger.getLogger(FlowExecutor.class
            .getName());
    /**
     * The R interface, fetched once per executor and used to announce item-structure changes after
     * commands end.
     */
    private RInterface r = R.getInterface();
    /**
     * Written by atCommandStart and read by atCommandFinished. A single field serves every run, so
     * each new start overwrites it.
     */
    private long startTime;
    
    public FlowExecutor(FlowModel flowModel) {
        super(flowModel);
    }

    public void run(NodeTask task, FlowRunOption option) {
        runTask(task, option);
    }

    public void runNode(FlowNode node, FlowNode startNode, FlowRunOption option) throws OperationFailedException {
        // A null node returns silently instead of throwing.
        if (node == null)
            return;
        
        runTask(new NodeTaskEntry(node, startNode), option);
    }


    /**
     * Returns null when the user cancels the debug prompt and an empty list when a command fails to build. Otherwise it installs the R packages
     * the tasks need and returns the top-level tasks, with groups kept whole.
     */
    public List<Task> prepareTasks(NodeTask entry, FlowRunOption option) {
        // Dispatched first, so listeners handle RequestNodeModelNotifyEvent before the pack builds
        // any command.
        EventManager.getInstance().dispatchEvent(RequestNodeModelNotifyEvent.getInstance());
        boolean endDebug = false;
        RConsoleView console = Rflow.getInstance().getConsole();
        if (console.isDebugWaitingForInput()) {
            // Shown only when the console is waiting in the debugger. Yes continues and later
            // quits the debug browser, No continues and leaves it open, and Cancel or closing the
            // dialog aborts with null.
            switch (JOptionPane.showConfirmDialog(
                    Rflow.getInstance().getMainFrame(),
                    Messages.getString("Message.quit_debug_before_running"),
                    Messages.getString("Message.confirm"),
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE)) {
            case JOptionPane.YES_OPTION:
                // There is no break here, so Yes falls through to the No case's break.
                endDebug = true;
            case JOptionPane.NO_OPTION:
                break;
            default:
                return null;
            }
        }
        
        NodeTaskPack pack = new NodeTaskPack(entry, option, getFlowModel().getExecutor());
        List<Task> tasks = new ArrayList<Task>();
        List<Task> flatTasks = new ArrayList<Task>();
        Task task;
        while (true) {
        	// When a command fails to build, the log records it and no task is run. Otherwise the
        	// loop stops when pack.next() returns null.
        	try {
	            task = pack.next();
	            if (task == null) break;
	            tasks.add(task);
	            // tasks keeps the top-level entries for queueing. flatTasks expands each group
	            // into its members, so that every member's package needs are seen.
	            if (task.isGroup()) {
	                flatTasks.addAll(task.toFlatList());
	            } else {
	                flatTasks.add(task);
	            }
	        } catch (CommandBuildFailedException e) {
	        	LOGGER.log(Level.SEVERE, "Failed to build command", e);
	        	// A build failure discards the tasks gathered so far and skips both package
	        	// installation and the debug quit.
	        	return new ArrayList<Task>();
	        }
        }
        
        // A TreeSet drops duplicates, so a package needed by two tasks is installed once, and the
        // packages are passed in sorted order.
        TreeSet<RPackage> packages = new TreeSet<RPackage>();
        for (Task t : flatTasks) {
            RPackage[] pkgs = RPackage.getRPackages(t.getModel());
            if (pkgs != null) {
                for (RPackage pkg : pkgs) {
                    packages.add(pkg);
                }
            }
        }
        if (!packages.isEmpty()) {
            RActions.getInstance().installPackages(packages.toArray(new RPackage[packages.size()]));
        }
        
        // The debug browser is left only after packages are installed, and only if the user
        // answered Yes.
        if (endDebug) {
            console.quitBrowse(true);
        }
        
        return tasks;
    }
    
    
    private void runTask(NodeTask entry, FlowRunOption option) {
        List<Task> tasks = prepareTasks(entry, option);
        // null means the user cancelled; an empty list simply queues nothing.
        if (tasks == null)
            return;
        for (final Task task : tasks) {
            TaskQueue.getInstance().addTask(task);
        }
    }

    @Override
    protected void addCommandListener(Command command,
            final NodeTaskEntry entry, FlowRunOption option) {
        // In inside-box mode no listeners are attached at all, not even the superclass's.
        if (option.isInsideBoxMode())
            return;
        super.addCommandListener(command, entry, option);
        command.addCommandListener(new CommandAdapter() {

            @Override
            public void commandFinished(Command command) {
                // When a command ends, the R item structure is announced as changed and the
                // executing node is cleared with a blocking update. For a run without a start
                // node, the flag node is also set.
                r.client().fireItemStructureChanged();
                setExecutingNode(null, true);
                if (entry.getStartNode() == null) {
                    // For a tunnel out node, the flag goes on its parent rather than on the node
                    // itself.
                    getFlowModel().getState().setFlagNode(
                            entry.getNode().getModel() == TunnelNodeModel.outModel ? entry.getNode().getParentNode() : entry.getNode());
                }
            }

            @Override
            public void commandCanceled(Command command) {
                setExecutingNode(null, false);
                // Clearing the flag node is deferred to the Swing event thread.
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        getFlowModel().getState().clearFlagNode();
                    }
                });
            }
        });
    }
    
    @Override
    protected void addCommandListener(Command command, final FlowNode node, FlowRunOption option) {
        if (node == null || option.isInsideBoxMode())
            return;
        
        command.addCommandListener(new CommandAdapter(){
            
            @Override
            public void commandStart(Command command) {
                setExecutingNode(node, true);
            }

            @Override
            public void commandFinished(Command command) {
                setExecutingNode(null,false);
            }
        });
    }

    @Override
    protected void addTaskEventHandler(Task task, final NodeTaskEntry entry) {
        super.addTaskEventHandler(task, entry);
        task.addTaskEventHandler(new TaskEventHandler(){
            // started ignores repeated running events, so startTime is taken only at the first
            // one.
            private boolean started = false;
            @Override
            public void taskStateChanged(TaskEvent evt) {
                if (evt.isRunning()) {
                    if (!started) {
                        atCommandStart();
                        started = true;
                    }
                } else if (evt.isCanceled()) {
                    setExecutingNode(null, false);
                    SwingUtilities.invokeLater(new Runnable() {
    
                        public void run() {
                            getFlowModel().getState().clearFlagNode();
                        }
                    });
                } else if (evt.isDone()) {
                    atCommandFinished();
                    // A done task that was cancelled still gets the tray message and the structure
                    // notice, but its flag node is not set.
                    if (!evt.getTask().isCancelled()) {
                        setExecutingNode(null, true);
                        getFlowModel().getState().setFlagNode(
                                entry.getNode().getModel() == TunnelNodeModel.outModel? entry.getNode().getParentNode() : entry.getNode());
                    }
                    r.client().fireItemStructureChanged();
                }
            }
        });
    }

    @Override
    protected void addNodeTaskEventHandler(Task task,final FlowNode node, FlowRunOption option) {
        if (node == null)
            return;
        task.addTaskEventHandler(new TaskEventHandler(){
            @Override
            public void taskStateChanged(TaskEvent evt) {
                if (evt.isRunning()) {
                    setExecutingNode(node, true);
                } else if (evt.isDone()) {
                    setExecutingNode(null, false);
                }
            }
        });
    }

    /**
     * On the Swing event thread, sets the executing node and repaints directly. On other threads,
     * wait chooses invokeAndWait over invokeLater. An interrupted thread skips the update
     * entirely, and if invokeAndWait throws, the node is cleared and repainted on the calling
     * thread.
     */
    private void setExecutingNode(final FlowNode node, boolean wait) {
        if (SwingUtilities.isEventDispatchThread()) {
            getFlowModel().getState().setExecutingNode(node);
            Rflow.mainView().repaintFlow();
        } else {
            if (wait) {
                try {
                    if (!Thread.currentThread().isInterrupted()) {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                getFlowModel().getState().setExecutingNode(node);
                                Rflow.mainView().repaintFlow();
                            }
                        });
                    }
                } catch (Exception ex) {
                    getFlowModel().getState().setExecutingNode(null);
                    Rflow.mainView().repaintFlow();
                }
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        getFlowModel().getState().setExecutingNode(node);
                        Rflow.mainView().repaintFlow();
                    }
                });
            }
        }
    }
    
    private void atCommandStart() {
        startTime = System.currentTimeMillis();
    }
    
    /**
     * Builds a two-line message: the done text, then the elapsed-time label with the period
     * formatted as H:mm:ss. For example, 0 and 3,723,000 ms give 1:02:03.
     */
    public static String doneMesssage(long startTime, long endTime) {
        String elapsed = DurationFormatUtils.formatPeriod(startTime, endTime, "H:mm:ss");
        elapsed = Messages.getString("Flow.elapsed_time") + ": " + elapsed;
        return Messages.getString("Flow.done") +"\n" + elapsed;
    }
    
    private void atCommandFinished() {
        if (Platform.isWindowsFamily()) {
            // The tray notice appears only on Windows, and only when the application has a tray
            // icon.
            final TrayIcon trayIcon = Rflow.getInstance().getTrayIcon();
            if (trayIcon != null) {
                // Copied into a local so that a run starting before the deferred message appears
                // cannot change the elapsed time shown.
                final long startTime = this.startTime;
                final long endTime = System.currentTimeMillis();
                new TrayMessage().doAction();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        trayIcon.displayMessage("R AnalyticFlow",
                                doneMesssage(startTime, endTime),
                                TrayIcon.MessageType.INFO);
                    }
                });
            }
        }
    }
    
    private class TrayMessage extends LoggableAction {

        @Override
        public void action(ActionEvent e) {
        }
    }

    /**
     * Of the command and pack callbacks, only start and finish do any work: they record the start
     * time and show the finish notice. The rest are empty.
     */
    @Override
    public void commandCanceled(Command command) {
    }

    @Override
    public void commandFinished(Command command) {
        atCommandFinished();
    }

    @Override
    public void commandStart(Command command) {
        atCommandStart();
    }

    @Override
    public void errorOccurred(Command command) {
    }

    @Override
    public void commandDiscarded(Command command) {
    }

    @Override
    public void commandPending(CommandPack pack) {
    }

    @Override
    public void commandCanceled(CommandPack pack) {
    }

    @Override
    public void commandFinished(CommandPack pack) {
        atCommandFinished();
    }

    @Override
    public void commandStart(CommandPack pack) {
        atCommandStart();
    }

    @Override
    public void errorOccurred(CommandPack pack) {
    }

    @Override
    public void commandDiscarded(CommandPack pack) {
    }
}
