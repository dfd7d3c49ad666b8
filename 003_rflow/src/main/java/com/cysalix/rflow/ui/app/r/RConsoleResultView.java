/*
 * Shows, read-only, the console output of the task behind a node: either the R command's entries
 * or those stored on the node's ROperation, followed by the elapsed time. It listens for task
 * events from a task passed to setTask and from the executor found on the root node. It takes
 * whichever task last changed state and refreshes once that task is done. While no ancestor is a
 * Window, it also publishes itself as a client property on its topmost container.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.core.app.r.ROperation;
import com.cysalix.rflow.core.app.r.console.ConsoleEntry;
import com.cysalix.rflow.core.app.r.console.ElementType;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.node.OpExecutor;
import com.cysalix.rflow.core.task.NodeModelTask;
import com.cysalix.rflow.core.task.RCommandTask;
import com.cysalix.rflow.core.task.Task;
import com.cysalix.rflow.core.task.TaskEvent;
import com.cysalix.rflow.core.task.TaskEventHandler;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.ui.UINodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.console.RConsoleInput;
import com.cysalix.rflow.ui.app.r.console.RConsoleOutput;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.view.View;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class RConsoleResultView extends View implements TaskEventHandler, HierarchyListener {
	
	public static final String PROPERTY_CONSOLE_RESULT = "PROPERTY_CONSOLE_RESULT";

	private RConsoleOutput output;
	private Task task;
	private OpExecutor executor;
	
	public RConsoleResultView(ValueMap producer, WidgetNode node) {
		setIconOnly(true);
		setIcon(Icons.getIcon("16/application_xp_terminal.png"));
		setTitle(Messages.getString("View.console"));

		// Submissions are ignored and there is no input, so the output only displays text.
		output = new RConsoleOutput() {
			
			@Override
			protected void submitCommand(String command) {
			}
			
			@Override
			protected RConsoleInput getInput() {
				return null;
			}
		};
		JScrollPane scrollPane = new JScrollPane(output, 
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setBorder(null);
		scrollPane.getViewport().setBackground(Color.WHITE);

		add(scrollPane);
		addHierarchyListener(this);
		// The executor comes from the root node's properties; without one, only a task given
		// through setTask is followed.
		executor = (OpExecutor) node.getRoot().getProperty(
				OpExecutor.PROPERTY_EXECUTOR);
		if (executor != null) 
			executor.addTaskEventHandler(this);
	}
	
	public void setTask(Task task) {
		this.task = task;
		task.addTaskEventHandler(this);
	}
	
	@Override
	protected void refreshWorkDone(Object result) {
		// Only node-model tasks are shown; others leave the output as it was. For non-command
		// tasks the entries come from the ROperation wrapped in a UINodeModel, and any other model
		// returns early.
		if (!(task instanceof NodeModelTask)) return;
		
		List<ConsoleEntry> entries;
		if (task instanceof RCommandTask) {
			entries = ((RCommandTask) task).getConsoleEntries();
		} else {			
			NodeModel model = ((NodeModelTask) task).getModel();
			ROperation op;
			if (!(model instanceof UINodeModel))
				return;
			UINodeModel uiModel = (UINodeModel) model;
			if (!(uiModel.getModel() instanceof ROperation))
				return;
			op = (ROperation) uiModel.getModel();
			
			entries = op.getConsoleEntries();
		}
		
		// Cleared before appending so each refresh shows a single run; a null entry list still
		// gets the elapsed-time line.
		output.clear();
		if (entries != null) {
			for (ConsoleEntry entry : entries) {
				output.append(entry.getText(), entry.getType());
			}
		}
		output.append("(Elapsed time: " + task.getElapsedTimeString() + ")", 
				ElementType.COMMENT_EOL);
	}
	
	@Override
	public void taskStateChanged(TaskEvent event) {
		// The task that sent the event becomes the current one, so executor events switch the view
		// to the latest task. Once that task is done, the view stops listening to it and
		// refreshes.
		this.task = event.getTask();
		if (event.isDone()) {
			task.removeTaskEventHandler(this);
			refresh();
		}
	}

	@Override
	public void hierarchyChanged(HierarchyEvent e) {
		Container container = this;
		// Climbs to the top ancestor. As soon as the view is found inside a Window the listener
		// removes itself, so the property is set only while the view is hosted outside one.
		while (container.getParent() != null) {
			container = container.getParent();
			if (container instanceof Window) {
				this.removeHierarchyListener(this);
				return;
			}
		}
		if (container instanceof JComponent) {
			((JComponent) container).putClientProperty(PROPERTY_CONSOLE_RESULT, this);
		}
	}
	
}
