/*
 * Transferable drag and clipboard item carrying a fixed list of tasks. It offers two flavors: the
 * Task list as stored, and FlowNodes freshly created from each task. The display name and icon
 * come from the tasks. A preview view is built only when the payload is exactly one NodeModelTask.
 */
package com.cysalix.rflow.ui.task;

import com.cysalix.rflow.core.feature.history.FlowNodeFlavor;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.task.NodeModelTask;
import com.cysalix.rflow.core.task.Task;
import com.cysalix.rflow.node.NodeModelManager;
import com.cysalix.rflow.ui.common.item.AbstractItem;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.flow.FlowNodeView;
import com.google.common.collect.Iterables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class TaskTransferable extends AbstractItem {

	/**
	 * Snapshot taken at construction and wrapped as unmodifiable, so later changes to the caller's
	 * collection are not seen.
	 */
	private final List<Task> tasks;
	/**
	 * Order matters: getTransferData treats index 0 as the Task flavor and index 1 as the FlowNode
	 * flavor.
	 */
	private final DataFlavor[] flavors;

	public TaskTransferable(Collection<Task> tasks) {
		this.tasks = Collections.unmodifiableList(new ArrayList<Task>(tasks));
		this.flavors = new DataFlavor[] { TaskFlavor.getInstance(), FlowNodeFlavor.getInstance() };

		// Titles are joined in order, so tasks titled "A" and "B" give the name "A, B"; an empty
		// collection gives an empty name and no icon.
		setName(tasks.stream().map(task -> task.getTitle()).collect(Collectors.joining(", ")));
		if (tasks.size() > 0) {
			setIcon(Iterables.get(tasks, 0).getIcon());
		}
	}

	public List<Task> getTasks() {
		return tasks;
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (flavors[0].equals(flavor)) {
			return tasks;

		} else if (flavors[1].equals(flavor)) {
			// New FlowNodes are created on every call, so two requests for this flavor return
			// different node objects.
			List<FlowNode> nodes = new ArrayList<FlowNode>();
			for (Task task : tasks) {
				nodes.add(task.createFlowNode());
			}
			return nodes;
		}

		// Unsupported flavors return null rather than throwing UnsupportedFlavorException.
		return null;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (int i = 0; i < flavors.length; ++i) {
			if (flavor.equals(flavors[i])) {
				return true;
			}
		}

		return false;
	}

	@Override
	public View createPreviewView() {
		if (tasks.size() != 1) {
			return null;
		}

		Task task = tasks.get(0);
		if (!(task instanceof NodeModelTask)) {
			return null;
		}

		NodeModelTask nodeModelTask = (NodeModelTask) task;
		// Looks up the controller by the model's runtime class and builds its view on a new
		// FlowNode, passing true for canEditRFlowVersion.
		FlowNodeView view = NodeModelManager.getModelController(nodeModelTask.getModel().getClass())
				.createView(nodeModelTask.createFlowNode(), true);
		return view;
	}

}
