/*
 * Shows finished and queued tasks as a tree built on a supplied DefaultTreeModel, next to a
 * preview pane that follows the selection. Each selection change wraps the selected tasks in a
 * TaskTransferable and sends it both to handlers registered on this view and to the global
 * EventManager. The nested HistoryActions also listens to selection, to enable Edit as New Job.
 * Its actions are reached through a right-click popup, key bindings or a double click. Dragging
 * rows copies the same selection out. Nodes that load lazily fetch their children on a background
 * worker the first time they expand.
 */
package com.cysalix.rflow.ui.feature.history;

import com.cysalix.rflow.core.feature.history.HistoryManager;
import com.cysalix.rflow.core.task.NodeModelTask;
import com.cysalix.rflow.core.task.Task;
import com.cysalix.rflow.core.task.TaskError;
import com.cysalix.rflow.core.task.TaskQueue;
import com.cysalix.rflow.node.ui.OpWizardAction;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.node.ui.UINodeModel;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.LazyLoadingTreeNode;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.event.EventSupport;
import com.cysalix.rflow.ui.common.item.Item;
import com.cysalix.rflow.ui.common.item.ItemSelectable;
import com.cysalix.rflow.ui.common.item.ItemSelectionEvent;
import com.cysalix.rflow.ui.common.item.ItemSelectionEventHandler;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.task.TaskTransferable;
import com.cysalix.rflow.ui.util.PlatformUtility;
import com.cysalix.rflow.ui.util.UIUtility;
import com.cysalix.rflow.ui.view.ItemPreviewView;
import com.google.common.base.Joiner;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

public class HistoryView extends View implements TreeSelectionListener, TreeModelListener, ItemSelectable {

	private JTree tree;
	private HistoryActions actions;
	/**
	 * Holds only the handlers added through addItemEventHandler; global listeners are reached
	 * separately through EventManager in valueChanged.
	 */
	private EventSupport<ItemSelectionEvent, ItemSelectionEventHandler> eventSupport = new EventSupport<ItemSelectionEvent, ItemSelectionEventHandler>();

	public HistoryView(DefaultTreeModel model) {
		setTitle("History");
		setIcon(Icons.getIcon("16/clock_history_frame.png"));
		setIconOnly(true);

		tree = new HistoryTree(model);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setCellRenderer(new HistoryRenderer());
		tree.addMouseListener(new MouseHandler());
		tree.addTreeSelectionListener(this);
		// Listens on the model, not the tree, so rows appended by other code scroll into view
		// through treeNodesInserted.
		tree.getModel().addTreeModelListener(this);

		tree.setDragEnabled(true);
		tree.setTransferHandler(new HistoryTransferHandler());

		// JTree consults the overridden getToolTipText only after it is registered here; without
		// this, hovering shows no error or warning text.
		ToolTipManager.sharedInstance().registerComponent(tree);

		JScrollPane treeScroll = new JScrollPane(tree);
		treeScroll.setBorder(null);

		add(ItemPreviewView.createHorizontalSplitPane(treeScroll, this));

		// The actions are created after the tree is built because installActions binds them to it,
		// and the second selection listener is what keeps EDIT_AS_NEW_JOB enabled or disabled.
		actions = new HistoryActions();
		actions.installActions(tree, false, 1);
		tree.addTreeSelectionListener(actions);
	}

	@Override
	public void valueChanged(TreeSelectionEvent event) {
		// getSelectedItem yields null when nothing is selected, so clearing the selection is also
		// broadcast, as an event with no item.
		ItemSelectionEvent e = new ItemSelectionEvent(getSelectedItem(), false, false);
		eventSupport.dispatchEvent(e);
		EventManager.getInstance().dispatchEvent(e);
	}

	@Override
	public void treeNodesChanged(TreeModelEvent event) {
		tree.repaint();
	}

	@Override
	public void treeNodesInserted(TreeModelEvent event) {
		// A path count of 1 means the parent is the hidden root, so only top-level insertions
		// scroll. For example, if children holds tasks A and B, the view scrolls to B, the last
		// one.
		if (event.getTreePath().getPathCount() == 1) {
			Object[] children = event.getChildren();
			if (children == null) {
				return;
			}
			Task task = (Task) children[children.length - 1];
			tree.scrollPathToVisible(event.getTreePath().pathByAddingChild(task));
		}
	}

	@Override
	public void treeNodesRemoved(TreeModelEvent event) {
	}

	@Override
	public void treeStructureChanged(TreeModelEvent event) {
	}

	/**
	 * Every selected row is cast to Task, so the model must contain only Task nodes. The list
	 * follows the order of getSelectionPaths and is empty, never null, when nothing is selected.
	 */
	private List<Task> getSelectedHistories() {
		List<Task> list = new ArrayList<Task>();
		TreePath[] paths = tree.getSelectionPaths();
		if (paths != null) {
			for (int i = 0; i < paths.length; i++) {
				list.add((Task) paths[i].getLastPathComponent());
			}
		}
		return list;
	}

	/**
	 * A new menu is built on each right click, so it always reflects the actions' current enabled
	 * state.
	 */
	private JPopupMenu createPopup() {
		JPopupMenu popup = new JPopupMenu();

		popup.add(actions.get(HistoryActions.RUN));
		popup.addSeparator();
		popup.add(actions.get(HistoryActions.CANCEL));
		popup.addSeparator();
		popup.add(actions.get(HistoryActions.REMOVE));
		popup.addSeparator();
		popup.add(actions.get(HistoryActions.EDIT_AS_NEW_JOB));

		UIUtility.cleanUpPopupMenu(popup);
		return popup;
	}

	@Override
	public Item getSelectedItem() {
		List<Task> tasks = getSelectedHistories();
		// A fresh TaskTransferable is built on each call, with the same contents that a drag
		// produces in HistoryTransferHandler.
		return tasks.isEmpty() ? null : new TaskTransferable(tasks);
	}

	@Override
	public void addItemEventHandler(ItemSelectionEventHandler handler) {
		eventSupport.addEventHandler(handler);
	}

	@Override
	public void removeItemEventHandler(ItemSelectionEventHandler handler) {
		eventSupport.removeEventHandler(handler);
	}

	private static class HistoryTree extends JTree implements TreeWillExpandListener {

		public HistoryTree(DefaultTreeModel model) {
			super(model);
			addTreeWillExpandListener(this);
		}

		@Override
		public DefaultTreeModel getModel() {
			return (DefaultTreeModel) super.getModel();
		}

		@Override
		public String getToolTipText(MouseEvent event) {
			// Hovering over empty space has no path and shows no tooltip.
			TreePath path = getPathForLocation(event.getX(), event.getY());
			if (path == null) {
				return null;
			}
			Task task = (Task) path.getLastPathComponent();
			// Error text takes precedence over warnings. If a task is flagged as an error but has
			// no TaskError, the code goes on to the warning check. Warnings ["a","b"] give
			// "Warning : a\nb".
			if (task.isError()) {
				TaskError e = task.getError();
				if (e != null) {
					return e.getTitle() + " : " + e.getDescription();
				}
			}
			if (task.isWarning()) {
				return "Warning : " + Joiner.on('\n').join(task.getWarnings());
			}
			return null;
		}

		@Override
		public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
			JTree tree = (JTree) event.getSource();
			// Children load only on the first expansion of a path; collapsing and expanding again
			// reuses the nodes already loaded.
			if (tree.hasBeenExpanded(event.getPath())) {
				return;
			}
			MutableTreeNode node = (MutableTreeNode) event.getPath().getLastPathComponent();
			if (!(node instanceof LazyLoadingTreeNode)) {
				return;
			}
			// Load the children in the background, then replace the node's current children
			SwingWorker<List<? extends MutableTreeNode>, Void> worker = new SwingWorker<List<? extends MutableTreeNode>, Void>() {
				@Override
				protected List<? extends MutableTreeNode> doInBackground() throws Exception {
					return ((LazyLoadingTreeNode) node).getNewChildren();
				}

				@Override
				protected void done() {
					List<? extends MutableTreeNode> children;
					try {
						children = get();
					} catch (InterruptedException e) {
						return;
					} catch (ExecutionException e) {
						return;
					}

					// Removing from the highest index down keeps the remaining indices valid. With
					// three children, the loop removes index 2, then 1, then 0.
					for (int i = node.getChildCount() - 1; i >= 0; --i) {
						node.remove(i);
					}
					for (MutableTreeNode child : children) {
						node.insert(child, node.getChildCount());
					}

					// The tree model does not observe direct node edits, so this call is what
					// makes the tree redraw the new children.
					getModel().nodeStructureChanged(node);
					setCursor(Cursor.getDefaultCursor());
				}
			};
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			worker.execute();
		}

		@Override
		public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
		}
	}

	private static class HistoryRenderer extends DefaultTreeCellRenderer {
		private static final ImageIcon RUNNING = Icons.getIcon("16/update.png");

		public HistoryRenderer() {
			setFont(new Font("Monospaced", Font.PLAIN, 12));
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			// The superclass call sets the selection colours and focus state; text and icon are
			// then replaced with the task's own.
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			Task task = (Task) value;
			setText(task.getTitle());
			ImageIcon icon = (ImageIcon) task.getIcon();
			// State value 2 replaces the task's own icon with the RUNNING icon; any status overlay
			// is still drawn on top of it.
			if (task.getState() == 2) {
				icon = RUNNING;
			}
			// The first status that matches wins, in the order error, cancelled, warning, done. A
			// task with no matching status keeps a plain icon.
			String overlay = null;
			if (task.isError()) {
				overlay = "16/cancel.png";
			} else if (task.isCancelled()) {
				overlay = "16/control_pause.png";
			} else if (task.isWarning()) {
				overlay = "16/error.png";
			} else if (task.isDone() && !task.isCancelled()) {
				overlay = "16/accept.png";
			}
			if (overlay == null) {
				setIcon(icon);
			} else {
				setIcon(Icons.getOverlaidIcon(icon, overlay));
			}
			return this;
		}
	}

	private class MouseHandler extends MouseAdapter {
		@Override
		public void mouseReleased(MouseEvent event) {
			if (UIUtility.isRightMouseButton(event)) {
				Point p = event.getPoint();
				TreePath path = tree.getPathForLocation((int) p.getX(), (int) p.getY());
				if (path != null) {
					// Right-clicking an unselected row selects just that row, while right-clicking
					// inside an existing multi-selection keeps it, so the popup acts on what the
					// user sees. A click on empty space still opens the popup for the current
					// selection.
					if (!tree.getSelectionModel().isPathSelected(path)) {
						tree.setSelectionPath(path);
					}
				}
				JPopupMenu popup = createPopup();
				popup.show((Component) event.getSource(), event.getPoint().x, event.getPoint().y);
			} else if (UIUtility.isLeftMouseButton(event) && event.getClickCount() == 2) {
				// A double left click runs the action only while it is enabled. That state is set in
				// valueChanged for exactly one UI node-model task being selected.
				if (actions.get(HistoryActions.EDIT_AS_NEW_JOB).isEnabled()) {
					actions.doAction(HistoryActions.EDIT_AS_NEW_JOB);
				}
			}
		}
	}

	/**
	 * The string constants are the keys the actions are stored under, and the popup and double
	 * click look them up by these keys.
	 */
	private class HistoryActions extends Actions implements TreeSelectionListener {
		private static final String RUN = "RUN";
		private static final String REMOVE = "REMOVE";
		private static final String CANCEL = "CANCEL";
		private static final String EDIT_AS_NEW_JOB = "EDIT_AS_NEW_JOB";

		public HistoryActions() {
			put(RUN, new Run());
			put(REMOVE, new Remove());
			put(CANCEL, new Cancel());
			put(EDIT_AS_NEW_JOB, new EditAsNewJob());
		}

		private class Run extends LoggableAction {
			public Run() {
				putValue(NAME, "Run");
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, UIUtility.MENU_KEY_MASK));
			}

			@Override
			public void action(ActionEvent event) {
				for (Task task : getSelectedHistories()) {
					// Each selected entry is copied and reset before queuing, so the history row
					// itself is left as it was and the copy runs as a new task.
					Task newTask = task.copy();
					newTask.reset();
					TaskQueue.getInstance().addTask(newTask);
				}
			}
		}

		private class Remove extends LoggableAction {
			public Remove() {
				putValue(NAME, "Remove");
				putValue(ACCELERATOR_KEY, PlatformUtility.getDeleteKeyStroke());
			}

			@Override
			public void action(ActionEvent event) {
				List<Task> histories = getSelectedHistories();
				// Tasks are handed to HistoryManager from the last selected to the first; the view
				// removes nothing itself and relies on the model reporting the change.
				for (int i = histories.size() - 1; i >= 0; --i) {
					Task task = histories.get(i);
					HistoryManager.getInstance().remove(task);
				}
			}
		}

		private class Cancel extends LoggableAction {
			public Cancel() {
				putValue(NAME, "Cancel");
			}

			@Override
			public void action(ActionEvent event) {
				List<Task> histories = getSelectedHistories();
				for (Task task : histories) {
					TaskQueue tq = TaskQueue.getInstance();
					// The history task itself is passed to the queue, unlike Run, which queues a
					// copy.
					tq.cancel(task);
				}
			}
		}

		private class EditAsNewJob extends LoggableAction {
			public EditAsNewJob() {
				putValue(NAME, "Edit as New Job");
				setEnabled(false);
			}

			@Override
			public void action(ActionEvent event) {
				// Relies on being invoked only while enabled, when getSelectedNodeModelTask
				// returns a task whose model is a UINodeModel; it opens the wizard on that model's
				// Operation.
				UINodeModel uiModel = (UINodeModel) getSelectedNodeModelTask().getModel();
				Operation model = uiModel.getModel();
				new OpWizardAction(model, null).actionPerformed(new ActionEvent(this, 0, ""));
			}
		}

		private NodeModelTask getSelectedNodeModelTask() {
			List<Task> selectedList = getSelectedHistories();
			// Null is returned when zero or several rows are selected, when the row is not a
			// NodeModelTask, or when its model is not a UINodeModel.
			if (selectedList.size() != 1) {
				return null;
			}
			Task selectedTask = selectedList.get(0);
			if (!(selectedTask instanceof NodeModelTask)) {
				return null;
			}
			NodeModelTask task = (NodeModelTask) selectedTask;
			if (!(task.getModel() instanceof UINodeModel)) {
				return null;
			}
			return task;
		}

		@Override
		public void valueChanged(TreeSelectionEvent event) {
			NodeModelTask task = getSelectedNodeModelTask();
			get(EDIT_AS_NEW_JOB).setEnabled(task != null);
		}
	}

	private class HistoryTransferHandler extends TransferHandler {

		@Override
		public int getSourceActions(JComponent comp) {
			// Only copying is offered, so a drag never removes entries from the history.
			return TransferHandler.COPY;
		}

		@Override
		protected Transferable createTransferable(JComponent c) {
			List<Task> tasks = getSelectedHistories();
			// Returning null when nothing is selected stops the drag from starting.
			if (tasks.isEmpty()) {
				return null;
			}
			return new TaskTransferable(tasks);
		}
	}
}
