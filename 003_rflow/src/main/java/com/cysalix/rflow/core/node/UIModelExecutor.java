/*
 * Runs a UI model as a queued task. Each run wraps model.copy() in a UINodeModel inside a
 * NodeModelTask, attaches this executor and every registered handler, and hands the task to the
 * shared TaskQueue. When a task reports that it is done, it is kept as the value returned by
 * getLastTask.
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
import com.cysalix.rflow.node.ui.UIModel;
import com.cysalix.rflow.node.ui.UINodeModel;

import java.util.ArrayList;
import java.util.List;

public class UIModelExecutor implements TaskEventHandler {
	
	public static final ObjectKey PROPERTY_EXECUTOR = new ObjectKey("property.executor", null);

	private UIModel model;
	private List<TaskEventHandler> taskEventHandlers = new ArrayList<TaskEventHandler>();
	
	private Task lastTask;
	
	public UIModelExecutor(UIModel model) {
		this.model = model;
	}
	
	public void run() {
		
		FlowRunOption option = new FlowRunOption()
						.setCheckError(true)
						.setNoRecover(true)
						.setFocusResult(true)
						.setInteractive(true);
		
		Task task = new NodeModelTask(option, new UINodeModel(model.copy()));
		run(task);
	}
	
	public void run(Task task) {
		// Error logging is turned off for every task sent through here, including the failure
		// tasks built by error().
		task.setLogError(false);
		// This executor is attached first so lastTask is tracked; handlers registered after a task
		// is queued are not attached to it.
		task.addTaskEventHandler(this);
		for (TaskEventHandler next : taskEventHandlers) {
			task.addTaskEventHandler(next);
		}
		TaskQueue.getInstance().addTask(task);
	}
	
	/**
	 * Reports an exception through the normal task path. The task's runImpl just rethrows e, so
	 * handlers see a failing task that carries the preview option, and it uses run-immediately
	 * instead of the options from run().
	 */
	public void error(PreviewOption previewOption, final Exception e) {
		FlowRunOption runOption = new FlowRunOption().setRunImmediately(true);
		NodeModelTask task = new NodeModelTask(runOption, new UINodeModel(model.copy())) {
			@Override
			protected void runImpl() throws Exception {
				throw e;
			}
		};
		task.setPreviewOption(previewOption);
		run(task);
	}
	
	public Task getLastTask() {
		return lastTask;
	}
	
	public void addTaskEventHandler(TaskEventHandler taskEventHandler) {
		taskEventHandlers.add(taskEventHandler);
	}
	
	public void removeTaskEventHandler(TaskEventHandler taskEventHandler) {
		taskEventHandlers.remove(taskEventHandler);
	}

	@Override
	public void taskStateChanged(TaskEvent taskEvent) {
		// Only finished tasks are recorded; other state changes leave lastTask at the previous
		// finished task.
		if (taskEvent.isDone()) {
			lastTask = taskEvent.getTask();
		}
	}
}
