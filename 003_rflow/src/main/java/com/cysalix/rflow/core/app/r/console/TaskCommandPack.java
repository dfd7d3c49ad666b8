/*
 * Walks a tree of NodeTask objects depth-first and hands out one executor-built command per leaf.
 * currentParent and currentIndex form a cursor: createNextCommand descends to the first leaf under
 * it, builds that leaf's command with the previous leaf as context, then calls step to advance and
 * climb out of finished subtrees. checkNextCommand previews the same leaf without moving the
 * cursor, while skip and stepIn move the cursor without building anything. A root with no children
 * yields exactly one command, built from the root itself.
 */
package com.cysalix.rflow.core.app.r.console;

import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.flow.FlowUtil;
import com.cysalix.rflow.core.flow.task.NodeTask;
import com.cysalix.rflow.core.flow.task.NodeTaskEntry;
import com.cysalix.rflow.core.flow.task.NodeTaskGroup;
import com.cysalix.rflow.node.base.TunnelNodeModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskCommandPack extends CommandPack {

    private static final Logger LOGGER = Logger.getLogger(TaskCommandPack.class.getName());

    private NodeTask task;

    /**
     * Kept exactly as passed in and returned by getRunOption; runOption is replaced by modified
     * copy() results as commands are built.
     */
    private FlowRunOption originalRunOption;

    private FlowRunOption runOption;

    private Executor executor;

    private FlowModel flowModel;

    /**
     * Cursor: currentTask is child currentIndex of currentParent, which may also be a
     * NodeTaskGroup created by stepIn.
     */
    private NodeTask currentParent;

    private int currentIndex = 0;

    /**
     * While above zero, createNextCommand and checkNextCommand return null.
     */
    private int stepCount = 0;

    /**
     * Parent recorded just before the first descent; setStepCount(0) clears it.
     */
    private NodeTask nextStepTask;

    private NodeTask lastTask;

    /**
     * Tasks passed by step since the last clear: each leaf and every parent it climbed out of.
     */
    private List<NodeTask> finishedTasks = new ArrayList<>();

    private HashSet<FlowNode> openedBoxes = new HashSet<>();

    public TaskCommandPack(NodeTask task, FlowRunOption runOption, FlowModel flowModel) {
        this.task = task;
        this.originalRunOption = runOption;
        this.runOption = runOption.copy();
        this.flowModel = flowModel;
        this.executor = flowModel.getExecutor();
        this.currentParent = this.task;
    }

    @Override
    protected Command createNextCommand() throws CommandBuildFailedException {
        try {
            if (task.getChildCount() == 0) {
                // currentIndex works as a flag here: 0 before the root's own command and 1 after
                // it.
                if (currentIndex < 1) {
                    currentIndex++;
                    return executor.buildCommand(task, null, runOption);
                } else {
                    return null;
                }
            }

            this.finishedTasks.clear();
            if (isDone()) {
                return null;
            }
            if (stepCount > 0) {
                return null;
            }

            // Descends to the first leaf; hasChildren is part of the loop test, so stepIn always
            // takes its child branch here.
            while (currentTask().getAllowsChildren() && hasChildren()) {
                if (nextStepTask == null) {
                    nextStepTask = this.currentParent;
                }
                stepIn();
            }
            // True only when this call did not descend and the cursor is back at the parent
            // recorded earlier.
            if (nextStepTask != null && nextStepTask == this.currentParent) {
                nextStepTask = null;
            }
            NodeTask prevTask = lastTask;
            Command command = executor.buildCommand(currentTask(), prevTask, runOption);
            // Both flags change only after building, so only the first command built sees the
            // incoming clearOnce clearing and execRest.
            if (runOption.isClearOnce()) {
                runOption = runOption.copy().setClearObjects(false);
            }
            runOption = runOption.copy().setExecRest(false);
            step();
            return command;

        } catch (CommandBuildFailedException e) {
            // Moves the cursor to the end so hasNext turns false and no further commands come,
            // then rethrows.
            LOGGER.log(Level.SEVERE, "Failed to build command.", e);
            if (task.getChildCount() == 0) {
                currentIndex = 1;
            } else {
                this.currentParent = task;
                currentIndex = this.currentParent.getChildCount();
            }
            throw e;
        }
    }

    /**
     * Example: root children [A, B], A children [a1, a2]. Stepping from a2 raises currentIndex to
     * 2, which exhausts A, so the cursor climbs to root with index 0 + 1 = 1, i.e. B, and
     * finishedTasks receives a2 and then A.
     */
    private void step() {
        lastTask = currentTask();
        finishedTasks.add(lastTask);
        currentIndex++;

        while (this.currentParent != task && this.currentParent.getChildCount() <= currentIndex) {
            // A group made by stepIn is first swapped for its base entry, so the climb continues
            // from the entry's place in the tree.
            if (this.currentParent instanceof NodeTaskGroup
                    && ((NodeTaskGroup) this.currentParent).getBaseTaskEntry() != null) {
                this.currentParent = (NodeTask) ((NodeTaskGroup) this.currentParent).getBaseTaskEntry();
            }
            NodeTask previousParent = this.currentParent;
            this.currentParent = (NodeTask) this.currentParent.getParent();
            currentIndex = this.currentParent.getIndex(previousParent) + 1;
            finishedTasks.add(previousParent);
        }
    }

    @Override
    public boolean hasNext() {
        if (task.getChildCount() == 0) {
            return currentIndex == 0;
        } else {
            return !isDone();
        }
    }

    @Override
    public Command checkNextCommand() throws CommandBuildFailedException {
        if (task.getChildCount() == 0) {
            if (currentIndex < 1) {
                return executor.buildCommand(task, null, runOption);
            } else {
                return null;
            }
        }

        if (isDone()) {
            return null;
        }
        if (stepCount > 0) {
            return null;
        }

        // Preview only: descends through first children on a local variable, leaving the cursor
        // and runOption unchanged.
        NodeTask next = currentTask();
        while (next.getAllowsChildren() && next.getChildCount() > 0) {
            next = (NodeTask) next.getChildAt(0);
        }
        return executor.buildCommand(next, lastTask, runOption);
    }

    public NodeTask getRootTask() {
        return task;
    }

    public FlowRunOption getRunOption() {
        return originalRunOption;
    }

    /**
     * Only meaningful while isDone is false; once done, currentIndex is at or past the child
     * count.
     */
    public NodeTask currentTask() {
        return (NodeTask) currentParent.getChildAt(currentIndex);
    }

    public int currentIndex() {
        return currentIndex;
    }

    /**
     * Builds 1-based indices joined by dashes, outermost first. Example: index 0 under the 3rd
     * child of the root's 2nd child gives 2-3-1. The loop climbs until getParent is null.
     */
    public String getCurrentIndexLabel() {
        String label = "" + (currentIndex + 1);
        NodeTask t = currentParent;
        while (t.getParent() != null) {
            label = (t.getParent().getIndex(t) + 1) + "-" + label;
            t = (NodeTask) t.getParent();
        }
        return label;
    }

    public boolean isDone() {
        return currentParent == task && currentParent.getChildCount() <= currentIndex;
    }

    public void skip() {
        step();
    }

    public boolean hasChildren() {
        return currentTask().getChildCount() > 0;
    }

    public boolean canStepIn() {
        if (hasChildren()) {
            return true;
        }

        // Without children, the current task must be an entry whose stream has more than one node.
        // When a previous task exists, the nearest non-tunnel node before the stream's final one
        // must also differ from that task's last node; for a stream [X, tunnel, N], X is the node
        // compared.
        FlowNode lastNode = currentTask().getLastNode();
        if (currentTask() instanceof NodeTaskEntry && lastNode != null) {
            List<FlowNode> execStream = FlowUtil.getStream(lastNode, true, false, false);
            if (execStream.size() <= 1) {
                return false;
            }

            if (lastTask == null) {
                return true;
            }

            int i = execStream.size() - 2;
            FlowNode prev = execStream.get(i);
            
            while (prev.getModel() instanceof TunnelNodeModel) {
                i--;
                if (i < 0) {
                    return false;
                }
                prev = execStream.get(i);
            }

            if (prev != lastTask.getLastNode()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Precondition: canStepIn. Without children the current task is cast to NodeTaskEntry, and the
     * group built for its node is linked back through setBaseTaskEntry so step can climb out
     * again.
     */
    public void stepIn() {
        if (hasChildren()) {
            this.currentParent = currentTask();
        } else {
            NodeTaskEntry child = (NodeTaskEntry) currentTask();
            FlowNode parentLeaf = (lastTask == null) ? null : lastTask.getLastNode();

            NodeTaskGroup taskGroup = executor.createAllStepTask(child.getNode(), null, parentLeaf,
                    runOption);
            taskGroup.setBaseTaskEntry(child);
            this.currentParent = taskGroup;
        }
        currentIndex = 0;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
        if (stepCount == 0) {
            this.nextStepTask = null;
        }
    }

    public void addOpenedBox(FlowNode node) {
        openedBoxes.add(node);
    }

    public void removeOpenedBox(FlowNode node) {
        openedBoxes.remove(node);
    }

    /**
     * Read-only view; as a set it collapses duplicate adds.
     */
    public Set<FlowNode> getOpenedBoxes() {
        return Collections.unmodifiableSet(openedBoxes);
    }

    public void setExecuter(Executor exec) {
        this.executor = exec;
    }

    public Executor getExecutor() {
        return executor;
    }

    public FlowModel getFlowModel() {
        return flowModel;
    }

    @Override
    public synchronized void finish() {
        finishedTasks.clear();
        super.finish();
    }
}
