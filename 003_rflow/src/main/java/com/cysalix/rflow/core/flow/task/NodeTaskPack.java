/*
 * Turns a task tree into a stream of executable Tasks, one leaf at a time. next asks the Executor
 * to build Tasks for the current leaf, buffers them in taskQueue, hands them out one per call, and
 * then moves the cursor (currentParent, currentIndex) forward with step. A root with no children,
 * either an entry or an empty group, is built whole exactly once. Stepping into a childless entry
 * swaps in a group generated by the Executor, whose base entry lets step climb back out. The
 * clear-objects and exec-rest options apply only to the first build.
 */
package com.cysalix.rflow.core.flow.task;

import com.cysalix.rflow.core.app.r.console.CommandBuildFailedException;
import com.cysalix.rflow.core.app.r.console.Executor;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.flow.FlowUtil;
import com.cysalix.rflow.core.task.Task;
import com.cysalix.rflow.core.task.TaskPack;
import com.cysalix.rflow.node.base.TunnelNodeModel;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NodeTaskPack extends TaskPack {
	private static final Logger LOGGER = Logger.getLogger(NodeTaskPack.class
			.getName());

	private NodeTask task;
	private FlowRunOption originalRunOption;
	/**
	 * Working copy whose flags are narrowed after the first build; originalRunOption is left as
	 * given and is what getRunOption returns.
	 */
	private FlowRunOption runOption;
	private Executor executer;

	/**
	 * Cursor: the current task is child currentIndex of currentParent. Traversal is done when
	 * currentParent is the root and the index has reached its child count.
	 */
	private NodeTask currentParent;
	private int currentIndex = 0;
	/**
	 * While above zero, next hands out only the queued Tasks and then returns null instead of
	 * building the next leaf.
	 */
	private int stepCount = 0;
	/**
	 * Holds the parent where an automatic descent started, and is cleared by setStepCount(0).
	 */
	private NodeTask nextStepTask;

	private NodeTask lastTask;
	private Deque<NodeTask> finishedTasks = new ArrayDeque<NodeTask>();

	private HashSet<FlowNode> openedBoxes = new HashSet<FlowNode>();

	private Deque<Task> taskQueue = new ArrayDeque<Task>();

	public NodeTaskPack(NodeTask task, FlowRunOption option, Executor executer) {
		super();
		this.task = task;
		this.originalRunOption = option;
		this.runOption = option.copy();
		this.executer = executer;
		currentParent = this.task;
	}

	private boolean isSingleEntry() {
		return task.getChildCount() == 0;
	}

	@Override
	public boolean hasNext() {
		// For a single entry, currentIndex serves as a built-once flag (0 means not built yet).
		if (isSingleEntry())
			return currentIndex == 0 || !taskQueue.isEmpty();

		return !isDone();
	}

	@Override
	public Task next() throws CommandBuildFailedException {

		// Drains the queue first, so all of one leaf's Tasks come out before the cursor moves.
		if (!taskQueue.isEmpty())
			return taskQueue.poll();

		try {
			if (isSingleEntry()) {
				if (currentIndex < 1) {
					currentIndex++;
					taskQueue.addAll(executer.buildTasks(task, null, runOption));
					return taskQueue.poll();
				}
				return null;
			}

			// finishedTasks lists only what completed during this call.
			finishedTasks.clear();

			if (isDone())
				return null;

			if (stepCount > 0)
				return null;

			// Descends through nested groups until the cursor rests on a leaf.
			while (currentTask().getAllowsChildren() && hasChildren()) {
				if (nextStepTask == null)
					nextStepTask = currentParent;

				stepIn();
			}

			if (nextStepTask != null && nextStepTask == currentParent)
				nextStepTask = null;

			NodeTask previousTask = this.lastTask;
			taskQueue.addAll(executer.buildTasks(currentTask(), previousTask, runOption));

			// Each option change goes on a fresh copy, so the clear happens only on the first
			// build and an earlier copy is never changed.
			if (runOption.isClearOnce()) {
				runOption = runOption.copy().setClearObjects(false);
			}

			runOption = runOption.copy().setExecRest(false);

			step();

			return taskQueue.poll();
		} catch (CommandBuildFailedException e) {
			// Moves the cursor to the end (currentIndex 1 for a single entry, or past the root's
			// last child), so hasNext returns false after a failed build.
			LOGGER.log(Level.SEVERE, "Failed to build command.", e);
			if (task.getChildCount() == 0) {
				currentIndex = 1;
			} else {
				currentParent = task;
				currentIndex = currentParent.getChildCount();
			}
			throw e;
		}
	}

	/**
	 * Records the current task, advances, and climbs out of each exhausted group. For root
	 * [G[A,B],C] at B: the index becomes 2, G is exhausted, the cursor climbs to the root at index
	 * 1 (C), and finishedTasks is B then G.
	 */
	private void step() {
		this.lastTask = currentTask();
		finishedTasks.add(lastTask);
		currentIndex++;

		while (currentParent != task
				&& currentParent.getChildCount() <= currentIndex) {
			// A generated group is first replaced by its base entry, so the climb continues from
			// the entry's real parent.
			if (currentParent instanceof NodeTaskGroup
					&& ((NodeTaskGroup) currentParent).getBaseTaskEntry() != null)
				currentParent = ((NodeTaskGroup) currentParent)
						.getBaseTaskEntry();

			NodeTask child = currentParent;
			currentParent = (NodeTask) currentParent.getParent();
			// Resumes just after the child that was finished.
			currentIndex = currentParent.getIndex(child) + 1;
			finishedTasks.add(child);
		}
	}

	public NodeTask getRootTask() {
		return task;
	}

	public FlowRunOption getRunOption() {
		return originalRunOption;
	}

	/**
	 * For a group parent, calling this after the end throws from ArrayList.get.
	 */
	public NodeTask currentTask() {
		return (NodeTask) currentParent.getChildAt(currentIndex);
	}

	public int currentIndex() {
		return currentIndex;
	}

	/**
	 * Builds a 1-based path label. With the cursor at index 1 inside a group that is child 0 of
	 * the root, the label is "1-2".
	 */
	public String getCurrentIndexLabel() {
		String label = "" + (currentIndex + 1);
		NodeTask parent = currentParent;
		while (parent.getParent() != null) {
			// The integer sum is evaluated before concatenation, so this yields the index plus one
			// followed by "-".
			label = parent.getParent().getIndex(parent) + 1 + "-" + label;
			parent = ((NodeTask) parent.getParent());
		}
		return label;
	}

	public boolean isDone() {
		return taskQueue.isEmpty() && currentParent == task
				&& currentParent.getChildCount() <= currentIndex;
	}

	/**
	 * Advances the cursor without building Tasks for the current task.
	 */
	public void skip() {
		step();
	}

	public boolean hasChildren() {
		return currentTask().getChildCount() > 0;
	}

	/**
	 * A task with children can always be entered. An entry can be entered only if it has a last
	 * node (that is, no start node) and the stream from that node holds more than one node.
	 */
	public boolean canStepIn() {
		if (hasChildren())
			return true;

		FlowNode box = currentTask().getLastNode();
		if (currentTask() instanceof NodeTaskEntry && box != null) {
			List<FlowNode> children = FlowUtil.getStream(box, true, false, false);
			if (children.size() <= 1)
				return false;
			if (lastTask == null)
				return true;
			// Starts at the second-to-last stream node, skips tunnel nodes backwards, and gives
			// false if every node is a tunnel.
			int i = children.size() - 2;
			FlowNode pipeNode;
			for (pipeNode = children.get(i); pipeNode.getModel() instanceof TunnelNodeModel; pipeNode = children
					.get(i)) {
				i--;
				if (i < 0)
					return false;
			}
			// Refuses to step in when that node is where the previous task ended.
			return pipeNode != lastTask.getLastNode();
		}
		return false;
	}

	/**
	 * When a group has children, it becomes the parent. For a leaf, the Executor generates a group
	 * continuing from the previous task's last node, and the entry is recorded as that group's
	 * base for step.
	 */
	public void stepIn() {
		if (hasChildren()) {
			currentParent = currentTask();
		} else {
			NodeTaskEntry entry = (NodeTaskEntry) currentTask();
			FlowNode lastNode = lastTask == null ? null : lastTask.getLastNode();
			NodeTaskGroup group = executer.createAllStepTask(entry.getNode(),
					null, lastNode, runOption);
			group.setBaseTaskEntry(entry);

			currentParent = group;
		}

		currentIndex = 0;
	}

	/**
	 * A count of 0 also clears the recorded descent start.
	 */
	public void setStepCount(int count) {
		this.stepCount = count;
		if (count == 0)
			nextStepTask = null;
	}

	public void addOpenedBox(FlowNode box) {
		openedBoxes.add(box);
	}

	public void removeOpenedBox(FlowNode box) {
		openedBoxes.remove(box);
	}

	/**
	 * Read-only view; changes go through addOpenedBox and removeOpenedBox.
	 */
	public Set<FlowNode> getOpenedBoxes() {
		return Collections.unmodifiableSet(openedBoxes);
	}

	public void setExecuter(Executor executer) {
		this.executer = executer;
	}

	public Executor getExecuter() {
		return executer;
	}
}
