/*
 * Runs one flow node through the owning FlowExecutor rather than as a lone operation. `run()` asks
 * the flow executor to build the tasks for an entry that starts and ends at this node, then queues
 * each one through the inherited `run(Task)`. That way the extra handlers and last-task tracking
 * still apply.
 */
package com.cysalix.rflow.core.node;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.flow.task.NodeTaskEntry;
import com.cysalix.rflow.core.task.Task;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.ui.flow.FlowExecutor;

import java.util.List;

public class UINodeExecutor extends OpExecutor
{
	private FlowNode node;
	private FlowExecutor flowExecutor;
	
	public UINodeExecutor(FlowNode node, Operation model, FlowExecutor flowExecutor)
	{
		super(model);
		this.node = node;
		this.flowExecutor = flowExecutor;
	}
	
	@Override
	public void run()
	{
		// Existing objects are kept (clearObjects false), debug is on, and the focus flags are
		// passed on. Every task that is returned gets queued, in the order given.
		List<Task> tasks = flowExecutor.prepareTasks(
			new NodeTaskEntry(node, node),
			new FlowRunOption()
				.setClearObjects(false)
				.setDebug(true)
				.setFocusResult(isFocusResult())
				.setWeakFocusResult(isWeakFocusResult()));
		
		for (Task task : tasks)
			run(task);
	}
}
