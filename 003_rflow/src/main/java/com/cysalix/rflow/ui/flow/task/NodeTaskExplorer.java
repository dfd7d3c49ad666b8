package com.cysalix.rflow.ui.flow.task;

import com.cysalix.rflow.core.flow.FlowGraph;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowSegment;
import com.cysalix.rflow.core.flow.FlowUtil;
import com.cysalix.rflow.core.flow.task.NodeTask;
import com.cysalix.rflow.core.flow.task.NodeTaskEntry;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.component.RflowScrollPane;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.flow.FlowViewer;
import com.cysalix.rflow.ui.view.ActiveViewEvent;
import com.cysalix.rflow.ui.view.ActiveViewEventHandler;

import edu.uci.ics.jung.graph.event.GraphEvent;
import edu.uci.ics.jung.graph.event.GraphEventListener;

import java.awt.BorderLayout;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

/**
 * Shows the task tree of the active flow (the flow segments saved to run together) and keeps it
 * in step with the flow: a task goes when one of its nodes is deleted.
 */
public class NodeTaskExplorer extends View implements ActiveViewEventHandler, GraphEventListener {

	/**
	 * Starts with no root, so the tree stays empty until a flow view is active.
	 */
	private final JTree tree = new JTree(new DefaultTreeModel(null));

	private FlowModel model;

	private boolean lockTaskState;

	public NodeTaskExplorer() {
		setTitle(Messages.getString("Explorer.task"));
		setLayout(new BorderLayout());
		add(new RflowScrollPane(tree));
		EventManager.getInstance().registerEventHandler(ActiveViewEvent.class, this);
		FlowViewer.addGraphEventListener(this);
	}

	/**
	 * Adds a task running the flow segment of the nodes to the end of the active flow's tasks.
	 */
	public void addTask(Set<FlowNode> nodes) {
		// When the nodes give no segment, or no flow is active, nothing is added.
		FlowSegment segment = FlowUtil.getFlowSegment(nodes);
		if (model == null || segment == null) {
			return;
		}
		NodeTask root = model.getRootTask();
		// The entry takes the end node first and the start node second. Inserting at childCount
		// appends it after the existing tasks.
		root.insert(new NodeTaskEntry(segment.getEnd(), segment.getStart()), root.getChildCount());
		// The tasks belong to the flow model, so adding one marks the model dirty.
		model.setDirty(true);
		// Setting the root again rebuilds the whole tree view.
		update();
	}

	/**
	 * Whether a task of the active flow starts or ends at one of the nodes.
	 */
	public boolean isNode(Set<FlowNode> nodes) {
		if (model == null) {
			return false;
		}
		// Only the direct children of the root are checked here. removeTasks goes down the whole
		// tree.
		for (NodeTaskEntry entry : model.getRootTask().getChildEntrys()) {
			if (nodes.contains(entry.getNode()) || nodes.contains(entry.getStartNode())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * While locked, deleted nodes leave the tasks as they are.
	 */
	public void setLockTaskState(boolean lock) {
		// Only vertexRemoved reads this flag. Adding tasks works the same while locked.
		this.lockTaskState = lock;
	}

	private void update() {
		((DefaultTreeModel) tree.getModel()).setRoot(model == null ? null : model.getRootTask());
	}

	@Override
	public void activeViewChanged(ActiveViewEvent e) {
		FlowModel activeModel = e.getActiveFileEdit(FlowModel.class);
		// A null active model empties the tree. The same model again changes nothing.
		if (model != activeModel) {
			model = activeModel;
			update();
		}
	}

	@Override
	public void vertexRemoved(GraphEvent event) {
		// Removals are skipped while the graph is adjusting, while locked, or when no flow is
		// active.
		if (lockTaskState || model == null || ((FlowGraph) event.getGraph()).isAdjusting()) {
			return;
		}
		FlowNode node = (FlowNode) event.getGraphElement();
		// Descendants of the deleted node count as removed too, so a task that starts or ends
		// below it goes as well.
		Set<FlowNode> removed = FlowUtil.getAllDescendants(node);
		removed.add(node);
		// The tree is refreshed only when a task was actually removed.
		if (removeTasks(model.getRootTask(), removed)) {
			update();
		}
	}

	private boolean removeTasks(NodeTask task, Set<FlowNode> removed) {
		boolean changed = false;
		// Walking backward keeps the indexes still to be visited valid while children are removed.
		for (int i = task.getChildCount() - 1; i >= 0; i--) {
			NodeTask child = (NodeTask) task.getChildAt(i);
			// Entries are checked against the removed nodes. Any other task is a group that is
			// searched recursively, and the group stays even when it ends up empty.
			if (child instanceof NodeTaskEntry) {
				NodeTaskEntry entry = (NodeTaskEntry) child;
				if (removed.contains(entry.getNode()) || removed.contains(entry.getStartNode())) {
					((MutableTreeNode) task).remove(i);
					changed = true;
				}
			} else {
				changed |= removeTasks(child, removed);
			}
		}
		return changed;
	}

	@Override
	public void vertexAdded(GraphEvent event) {
	}

	@Override
	public void edgeAdded(GraphEvent event) {
	}

	@Override
	public void edgeRemoved(GraphEvent event) {
	}
}
