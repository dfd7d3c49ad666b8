/*
 * Runs an Operation as a task on the shared TaskQueue, either for real or as a stand-alone task
 * that fails with a given exception. Both entry points wrap `model.copy()` in a UINodeModel inside
 * a NodeModelTask and then go through `run(Task)`. That method registers this executor and any
 * extra handlers on the task before queueing it. Because this executor listens to its own tasks,
 * it remembers the last one that reached DONE. Extra handlers only attach to tasks queued after
 * they are added.
 */
package com.cysalix.rflow.core.node;

import com.cysalix.rflow.core.common.keyvalue.ObjectKey;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.task.NodeModelTask;
import com.cysalix.rflow.core.task.Task;
import com.cysalix.rflow.core.task.TaskEvent;
import com.cysalix.rflow.core.task.TaskEventHandler;
import com.cysalix.rflow.core.task.TaskQueue;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.node.ui.UINodeModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the execution of {@link Operation} object.
 * <p>Provides facility (1) when executing {@link Operation} object and (2) when we don't have enough history data
 * e.g. there's no result data but the viewer wants to show the possible error at run time.
 *
 */
public class OpExecutor implements TaskEventHandler
{
	public static final ObjectKey PROPERTY_EXECUTOR = new ObjectKey("property.executor", null);
	
	private Operation model;
	private List<TaskEventHandler> taskEventHandlers = new ArrayList<TaskEventHandler>();
	/**
	 * Set only by taskStateChanged when a task reports DONE. It stays null until the first task
	 * finishes.
	 */
	private Task lastTask;
	/**
	 * Both focus flags are read when a run starts and copied into that run's FlowRunOption, so
	 * changing them later does not affect tasks already queued.
	 */
	private boolean focusResult;
	private boolean weakFocusResult;
	
	public OpExecutor(Operation model)
	{
		this.model = model;
	}
	
	public boolean isFocusResult()
	{
		return focusResult;
	}
	
	public void setFocusResult(boolean focusResult)
	{
		this.focusResult = focusResult;
	}
	
	public boolean isWeakFocusResult()
	{
		return weakFocusResult;
	}
	
	public void setWeakFocusResult(boolean value)
	{
		this.weakFocusResult = value;
	}
	
	public void run()
	{
		// Turns on error checking, turns off recovery, marks the run as interactive, and passes
		// along the current focus flags.
		FlowRunOption option = new FlowRunOption()
			.setCheckError(true)
			.setNoRecover(true)
			.setFocusResult(focusResult)
			.setWeakFocusResult(weakFocusResult)
			.setInteractive(true);
		
		Task task = new NodeModelTask(option, new UINodeModel(model.copy()));
		run(task);
	}
	
	public void run(Task task)
	{
		// With logging off, a throwable from the task is only stored as its TaskError (see
		// Task.RunnableImpl) and is not written to the log.
		task.setLogError(false);
		task.addTaskEventHandler(this);
		
		// Handlers are attached from a snapshot of the list taken at this point; removing a
		// handler later does not detach it from tasks already queued.
		for (TaskEventHandler handler : taskEventHandlers)
			task.addTaskEventHandler(handler);
		
		TaskQueue.getInstance().addTask(task);
	}
	
	public void error(PreviewOption previewOption, final Exception e)
	{
		// The task always fails: runImpl just rethrows `e`, so the task ends in DONE with a
		// TaskError built from `e`. This lets a viewer show the error even though no real run took
		// place.
		FlowRunOption option = new FlowRunOption().setRunImmediately(true);
		
		NodeModelTask task = new NodeModelTask(option, new UINodeModel(model.copy()))
		{
			@Override
			protected void runImpl() throws Exception
			{
				throw e;
			}
		};
		
		task.setPreviewOption(previewOption);
		run(task);
	}
	
	public Task getLastTask()
	{
		return lastTask;
	}
	
	public void addTaskEventHandler(TaskEventHandler handler)
	{
		taskEventHandlers.add(handler);
	}
	
	public void removeTaskEventHandler(TaskEventHandler handler)
	{
		taskEventHandlers.remove(handler);
	}
	
	@Override
	public void taskStateChanged(TaskEvent event)
	{
		// QUEUED and RUNNING events are ignored. A RUNNING task that is cancelled is also moved to
		// DONE by Task.cancel, so it gets recorded here too.
		if (event.isDone())
			lastTask = event.getTask();
	}
}
