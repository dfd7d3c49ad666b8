package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.console.BusyListener;
import com.cysalix.rflow.core.base.FileEditEventHandler;
import com.cysalix.rflow.core.flow.FlowLayout;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowNodeSelectionEventHandler;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.flow.FlowSegment;
import com.cysalix.rflow.core.flow.FlowStateEventHandler;
import com.cysalix.rflow.core.flow.FlowUtil;
import com.cysalix.rflow.core.flow.SubflowState;
import com.cysalix.rflow.core.flow.task.NodeTaskEntry;
import com.cysalix.rflow.core.util.OperationFailedException;
import com.cysalix.rflow.node.NodeBreakpointChangeListener;
import com.cysalix.rflow.node.NodeCommentListener;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.node.NodePropertyChangeListener;
import com.cysalix.rflow.node.base.LoopType;
import com.cysalix.rflow.node.base.SubflowNodeModel;
import com.cysalix.rflow.node.base.TunnelNodeModel;
import com.cysalix.rflow.node.ui.OpTreeNode;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.node.ui.UINodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.base.MenuActionProvider;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.component.NamedCompoundEdit;
import com.cysalix.rflow.ui.common.event.SimpleEventHandler;
import com.cysalix.rflow.ui.util.PlatformUtility;
import com.cysalix.rflow.ui.util.UIUtility;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.UndoableEditListener;

/**
 * Flow editor view built on the JUNG visualization viewer. It also listens for node, breakpoint,
 * property, comment, file, flow-state and undoable edit events.
 */
@SuppressWarnings("serial")
public class FlowViewer extends VisualizationViewer implements
		NodeModelChangeListener, NodeBreakpointChangeListener,
		NodePropertyChangeListener, NodeCommentListener, MenuActionProvider,
		UndoableEditListener, FileEditEventHandler, FlowStateEventHandler,
		SimpleEventHandler {
	private static final Logger LOGGER = Logger.getLogger(FlowViewer.class
			.getName());

	/**
	 * Builds the undoable edits that the move and enable/disable actions pass to
	 * fireUndoableEditUpdate.
	 */
	UndoableEditFactory undoableEditFactory;

	/**
	 * Actions that can be applied to the {@link FlowViewer} and its objects.
	 */
	public static class ViewerActions extends Actions implements
			FlowNodeSelectionEventHandler, BusyListener,
			NodeBreakpointChangeListener, PopupMenuListener,
			NodeModelChangeListener {
		/** RUN Action command */
		public static final String RUN = "RUN";
		/** RUN CLEAR Action command */
		public static final String RUN_CLEAR = "RUN_CLEAR";
		/** RUN SELECTION Action command */
		public static final String RUN_SELECTED = "RUN_SELECTED";
		/** ADD TO TASK Action command */
		public static final String ADD_TO_TASK = "ADD_TO_TASK";
		/** EXPORT R SCRIPT Action command */
		public static final String EXPORT_SCRIPT = "EXPORT_SCRIPT";
		/** CLEAN CACHE Action command */
		public static final String CLEAN_CACHE = "CLEAN_CACHE";
		/** MOVE UP Action command */
		public static final String MOVE_UP = "MOVE_UP";
		/** MOVE DOWN Action command */
		public static final String MOVE_DOWN = "MOVE_DOWN";
		/** MOVE LEFT Action command */
		public static final String MOVE_LEFT = "MOVE_LEFT";
		/** MOVE RIGHT Action command */
		public static final String MOVE_RIGHT = "MOVE_RIGHT";
		private static final String CREATE_SCRIPT_NODE = "CREATE_SCRIPT_NODE";
		private static final String CREATE_SUBFLOW_NODE = "CREATE_SUBFLOW_NODE";
		private static final String CREATE_IF_NODE = "CREATE_IF_NODE";
		private static final String CREATE_FOR_NODE = "CREATE_FOR_NODE";
		private static final String CREATE_WHILE_NODE = "CREATE_WHILE_NODE";
		private static final String CREATE_REPEAT_NODE = "CREATE_REPEAT_NODE";
		private static final String CREATE_FUNCTION_NODE = "CREATE_FUNCTION_NODE";
		private static final String CREATE_COMMENT_NODE = "CREATE_COMMENT_NODE";
		private static final String INSERT_SOURCE = "INSERT_SOURCE";
		private static final String INSERT_CLIPBOARD = "INSERT_CLIPBOARD";
		private static final String PASTE = "PASTE";
		private static final String SELECT_ALL = "SELECT_ALL";
		private static final String PROPERTY = "PROPERTY";
		private static final String DISABLE = "DISABLE";
		private static final String ENABLE = "ENABLE";
		/** EDGE MODE Action command */
		public static final String EDGE_MODE = "EDGE_MODE";
		private Point p;
		private FlowViewer viewer;
		private boolean notBusy = true;

		/**
		 * Class constructor, initializes actions for the given
		 * {@link FlowViewer}.
		 * 
		 * @param viewer
		 *            the given viewer
		 */
		public ViewerActions(FlowViewer viewer) {
			this.viewer = viewer;
			put("UNDO", new UndoAction());
			put("REDO", new RedoAction());
			put("CUT", new CutAction());
			put("COPY", new CopyAction());
			put("EDIT_NODE", new EditNodeAction());
			put("REMOVE_NODE", new RemoveNodeAction());
			put(SELECT_ALL, new SelectAllAction());
			put(RUN, new RunAction());
			put(RUN_CLEAR, new RunClearAction());
			put(RUN_SELECTED, new RunSelectedAction());
			put(ADD_TO_TASK, new AddToTaskAction());
			put(EXPORT_SCRIPT, new ExportScriptAction());
			put(CLEAN_CACHE, new CleanCacheAction());
			put(MOVE_UP, new MoveNodeAction(MoveNodeAction.UP));
			put(MOVE_DOWN, new MoveNodeAction(MoveNodeAction.DOWN));
			put(MOVE_LEFT, new MoveNodeAction(MoveNodeAction.LEFT));
			put(MOVE_RIGHT, new MoveNodeAction(MoveNodeAction.RIGHT));
			put(CREATE_SCRIPT_NODE, new CreateScriptNodeAction());
			put(CREATE_SUBFLOW_NODE, new CreateSubflowNodeAction());
			put(CREATE_IF_NODE, new CreateIfNodeAction());
			put(CREATE_FOR_NODE, new CreateForNode());
			put(CREATE_WHILE_NODE,
					new CreateLoopNodeAction(LoopType.WHILE, Messages
							.getString("Action.box_while")));
			put(CREATE_REPEAT_NODE,
					new CreateLoopNodeAction(LoopType.REPEAT, Messages
							.getString("Action.box_repeat")));
			put(CREATE_FUNCTION_NODE, new CreateFunctionNodeAction());
			put(INSERT_SOURCE, new InsertSourceAction());
			put(INSERT_CLIPBOARD, new InsertClipBoardAction());
			put(PASTE, new PasteAction());
			put(PROPERTY, new PropertyAction());
			put(CREATE_COMMENT_NODE, new CreateCommentNodeAction());
			put(DISABLE, new Disable());
			put(ENABLE, new Enable());
			put(new FlowPropertiesAction());
			put(EDGE_MODE, new EdgeMode());
			get("UNDO").setEnabled(false);
			get("REDO").setEnabled(false);
			get("CUT").setEnabled(false);
			get("COPY").setEnabled(false);
			get("REMOVE_NODE").setEnabled(false);
			get("EDIT_NODE").setEnabled(false);
			get(RUN).setEnabled(false);
			get(RUN_CLEAR).setEnabled(false);
			get(RUN_SELECTED).setEnabled(false);
			get(EDGE_MODE).setEnabled(false);
		}

		private FlowViewer getViewer() {
			return viewer;
		}

		/**
		 * Base for viewer actions: the subclass hook runs only while a viewer is attached, so a
		 * null viewer makes every action a no-op.
		 */
		abstract private class ViewerAction extends LoggableAction {
			@Override
			public void action(ActionEvent e) {
				FlowViewer viewer = getViewer();
				if (viewer != null)
					viewerAction(viewer, e);
			}

			abstract void viewerAction(FlowViewer viewer, ActionEvent e);
		}

		private class UndoAction extends ViewerAction {

			UndoAction() {
				putValue(NAME, Messages.getString("Action.undo"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z,
						UIUtility.MENU_KEY_MASK));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				viewer.undo();
			}

		}

		private class RedoAction extends ViewerAction {

			RedoAction() {
				putValue(NAME, Messages.getString("Action.redo"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Y,
						UIUtility.MENU_KEY_MASK));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				viewer.redo();
			}

		}

		private class CutAction extends ViewerAction {

			CutAction() {
				putValue(NAME, Messages.getString("Action.cut"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X,
						UIUtility.MENU_KEY_MASK));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				viewer.cut();
			}

		}

		private class CopyAction extends ViewerAction {

			CopyAction() {
				putValue(NAME, Messages.getString("Action.copy"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C,
						UIUtility.MENU_KEY_MASK));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				viewer.copy();
			}

		}

		private class EditNodeAction extends ViewerAction {

			EditNodeAction() {
				putValue(NAME, Messages.getString("Action.open"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				viewer.openNode(viewer.getPickedState().getSelectedNode(),
						false, false);
			}
		}

		private class RemoveNodeAction extends ViewerAction {

			RemoveNodeAction() {
				putValue(NAME, Messages.getString("Action.remove_node"));
				putValue(ACCELERATOR_KEY, PlatformUtility.getDeleteKeyStroke());
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				viewer.delete();
			}
		}

		private class SelectAllAction extends ViewerAction {

			SelectAllAction() {
				putValue(NAME, Messages.getString("Action.select_all"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A,
						UIUtility.MENU_KEY_MASK));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				viewer.selectAll();
			}

		}

		/**
		 * Runs the smallest flow segment that covers the picked nodes, from its start to its end.
		 * When the picked nodes do not form a segment, getFlowSegment returns null and nothing
		 * runs, with no error shown.
		 */
		private void runSelected(boolean clear)
				throws OperationFailedException {
			FlowViewer viewer = getViewer();
			if (viewer != null) {
				FlowSegment flowSegment = FlowUtil.getFlowSegment(viewer
						.getPickedState().getPickedVertices());
				if (flowSegment != null) {
					FlowRunOption option = FlowRunOption
							.createRunSelectedNodeOption(clear);
					viewer.getFlowModel()
							.getExecutor()
							.runNode(flowSegment.getEnd(),
									flowSegment.getStart(), option);
				}
			}
		}

		private class RunAction extends ViewerAction {

			RunAction() {
				putValue(NAME, Messages.getString("Action.run_flow"));
				putValue(SMALL_ICON, Icons.getIcon("16/go.png"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R,
								UIUtility.MENU_AND_SHIFT_KEY_MASK));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				try {
					SubflowState pickedState = viewer.getPickedState();
					// With exactly one picked node, the flow runs up to that node, passing null as
					// the start. With any other count, only the selected segment runs, without
					// clearing.
					if (pickedState.getPickedVertices().size() == 1) {
						FlowRunOption option = FlowRunOption
								.createRunNodeOption();
						viewer.getFlowModel().getExecutor()
								.runNode(pickedState.getSelectedNode(), null, option);
					} else {
						runSelected(false);
					}
				} catch (OperationFailedException ex) {
					LOGGER.log(Level.SEVERE, "Failed to run flow.", ex);
					UIUtility.showErrorDialog(viewer, ex.getMessage());
				}
			}

		}

		private class RunClearAction extends ViewerAction {

			RunClearAction() {
				putValue(NAME, Messages.getString("Action.run_clear"));
				putValue(SMALL_ICON, Icons.getOverlaidIcon(
						Icons.getIcon("16/go.png"),
						"16/asterisk_yellow.png", 8, 0, 0));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_E,
						UIUtility.MENU_KEY_MASK));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				try {
					SubflowState pickedState = viewer.getPickedState();
					// Same split as RunAction, but a single picked node is cleared and re-run, and
					// a multi-node selection runs with clear set to true.
					if (pickedState.getPickedVertices().size() == 1) {
						FlowRunOption option = FlowRunOption
								.createClearAndRunNodeOption();
						viewer.getFlowModel().getExecutor()
								.runNode(pickedState.getSelectedNode(), null, option);
					} else {
						runSelected(true);
					}
				} catch (OperationFailedException ex) {
					LOGGER.log(Level.SEVERE, "Failed to run flow.", ex);
					UIUtility.showErrorDialog(viewer, ex.getMessage());
				}
			}

		}

		private class RunSelectedAction extends ViewerAction {

			RunSelectedAction() {
				putValue(NAME, Messages.getString("Action.run_selection"));
				putValue(SMALL_ICON, Icons.getIcon("16/bullet_arrow_right.png"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R,
						UIUtility.MENU_KEY_MASK));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				try {
					runSelected(false);
				} catch (OperationFailedException ex) {
					LOGGER.log(Level.SEVERE, "Failed to run node.", ex);
					UIUtility.showErrorDialog(viewer, ex.getMessage());
				}
			}

		}

		private class AddToTaskAction extends ViewerAction {

			AddToTaskAction() {
				putValue(NAME, Messages.getString("Action.add_to_task"));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				// An empty selection adds no task.
				if (!viewer.getPickedState().getPickedVertices().isEmpty()) {
					Rflow.mainView().getTaskExplorer()
							.addTask(viewer.getPickedState().getPickedVertices());
				}
			}

		}

		private class ExportScriptAction extends ViewerAction {

			ExportScriptAction() {
				putValue(NAME, Messages.getStringWithDots("Action.copy_export_r_script"));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				FlowSegment flowSegment = FlowUtil.getFlowSegment(viewer
						.getPickedState().getPickedVertices());
				// A non-executable or missing segment silently cancels the export.
				if (!FlowUtil.isExecutable(flowSegment))
					return;
				FlowNode parentNode = flowSegment.getEnd().getParentNode();
				// The single-node entry is offered only for an executable lone node that has a
				// predecessor, or that is the tunnel in-model, and that does not sit inside a
				// subflow that is not open. Otherwise entry is null and only the segment entry
				// taskEntry is shown.
				boolean isInsideProtectedSubflow =
					(parentNode != null && parentNode.getModel().isSubflow() && !parentNode.getModel().isOpenSubflow());
				boolean hasNoPreviousNode =
					(flowSegment.getEnd().getPreviousNode() == null && flowSegment.getEnd().getModel() != TunnelNodeModel.inModel);
				NodeTaskEntry entry = (isInsideProtectedSubflow || !flowSegment.isSingleNode() || !flowSegment.getEnd().isExecutable() || hasNoPreviousNode)
					? null
					: new NodeTaskEntry(flowSegment.getEnd());
				NodeTaskEntry taskEntry = new NodeTaskEntry(
						flowSegment.getEnd(), flowSegment.getStart());
				RScriptExportView.show(Rflow.getInstance().getMainFrame(), viewer.getFlowModel(), entry,
						taskEntry);
			}

		}

		private class CleanCacheAction extends ViewerAction {

			CleanCacheAction() {
				// This action has an empty display name.
				putValue(NAME, "");
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				viewer.getFlowModel().getCacheHandler().cleanCaches();
			}

		}

		private class MoveNodeAction extends ViewerAction {

			private static final int UP = 0;
			private static final int DOWN = 1;
			private static final int LEFT = 2;
			private static final int RIGHT = 3;
			private int type;

			MoveNodeAction(int type) {
				this.type = type;
				int keycode;
				switch (type) {
				case UP:
					keycode = KeyEvent.VK_UP;
					break;
				case DOWN:
					keycode = KeyEvent.VK_DOWN;
					break;
				case LEFT:
					keycode = KeyEvent.VK_LEFT;
					break;
				// Any type other than UP, DOWN or LEFT is treated as RIGHT, both here and in
				// viewerAction.
				default:
					keycode = KeyEvent.VK_RIGHT;
					break;
				}
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(keycode, 0));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				Set<FlowNode> selected = viewer.getPickedState()
						.getPickedVertices();
				if (selected.isEmpty())
					return;
				FlowLayout layout = viewer.getGraphLayout();
				// The step size is one grid distance, whether or not the grid is in use.
				int gd = layout.getGridDistance();
				int dx = 0;
				int dy = 0;
				switch (type) {
				case UP:
					dy = -gd;
					break;
				case DOWN:
					dy = gd;
					break;
				case LEFT:
					dx = -gd;
					break;
				default:
					dx = gd;
					break;
				}

				// beginNodesMove and endNodesMove bracket the moves of the whole selection.
				// endNodesMove is in finally so the layout always leaves move mode, even if a move
				// or the undo recording throws.
				layout.beginNodesMove();
				try {
					Map<FlowNode, Point2D> oldLocations = new HashMap<FlowNode, Point2D>(
							selected.size());
					for (FlowNode n : selected) {
						Point2D loc = layout.getLocation(n);
						// The location is cloned before the move because the layout may mutate the
						// returned point in place. Without the clone, the recorded "old" location
						// could equal the new one and undo would not move the node back.
						oldLocations.put(n, (Point2D) loc.clone());
						if (viewer.isUseGrid()) {
							// On grid, the target is offset by one grid distance and then snapped.
							// For example, with a grid distance of 20, a node at (40, 60) moved
							// RIGHT aims at (60, 60). The move edit is fired once per action,
							// covering every node in the selection.
							layout.forceMoveOnGrid(n, loc.getX() + dx, loc.getY() + dy);
						} else {
							layout.forceMove(n, loc.getX() + dx, loc.getY() + dy);
						}
					}
					viewer.fireUndoableEditUpdate(viewer.undoableEditFactory
							.createMoveNodeEdit(oldLocations));
				} finally {
					layout.endNodesMove();
				}

			}

		}

		/**
		 * Returns an empty set when no viewer is attached, so callers can iterate without a null
		 * check.
		 */
		private Set<FlowNode> getSelectedNodes() {
			FlowViewer viewer = getViewer();
			if (viewer == null)
				return Collections.<FlowNode> emptySet();
			return viewer.getPickedState().getPickedVertices();
		}

		private class Disable extends ViewerAction {
			Disable() {
				putValue(NAME, Messages.getString("Action.disable"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C,
						UIUtility.MENU_AND_SHIFT_KEY_MASK));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				// Disable acts as a toggle: modify stays true only when every selected node that
				// can be disabled is already disabled, and in that case the selection is
				// re-enabled. If any such node is still enabled, all of them are disabled. Nodes
				// whose model cannot be disabled take no part in the decision.
				boolean modify = true;
				for (FlowNode n : getSelectedNodes()) {
					if (n.getModel().canBeDisabled()) {
						if (!n.getModel().isDisabled()) {
							modify = false;
						}
					}
				}
				// All per-node edits are grouped into one compound edit named after this action,
				// so a single undo reverts the whole selection. endUpdate in finally keeps the
				// begin/end pair balanced even if a node update throws.
				viewer.undoableEditSupport.beginUpdate(new NamedCompoundEdit(
						(String) getValue(NAME)));
				try {
					for (FlowNode n : getSelectedNodes()) {
						if (!n.getModel().canBeDisabled()) {
							continue;
						}
						// Only nodes whose state actually changes get an edit. Undoing the
						// compound edit therefore touches only those nodes, and nodes already in
						// the target state are skipped.
						if (n.getModel().isDisabled() != !modify) {
							n.getModel().setDisabled(!modify);
							n.fireNodeModelChanged(n);
							viewer.fireUndoableEditUpdate(viewer.undoableEditFactory
									.createNodeModelEnabledEdit(n, modify));
						}
					}
					viewer.repaint();
				} finally {
					viewer.undoableEditSupport.endUpdate();
				}
			}
		}

		private class Enable extends ViewerAction {
			Enable() {
				putValue(NAME, Messages.getString("Action.enable"));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				// Same grouping as Disable: one undo step for the whole selection. The begin/end
				// pair is balanced by the finally block.
				viewer.undoableEditSupport.beginUpdate(new NamedCompoundEdit(
						(String) getValue(NAME)));
				try {
					// Only nodes that are currently disabled are touched. An empty selection still
					// produces an empty compound edit.
					for (FlowNode n : getSelectedNodes()) {
						if (!n.getModel().isDisabled()) {
							continue;
						}
						n.getModel().setDisabled(false);
						n.fireNodeModelChanged(n);
						viewer.fireUndoableEditUpdate(viewer.undoableEditFactory
								.createNodeModelEnabledEdit(n, true));
					}
					viewer.repaint();
				} finally {
					viewer.undoableEditSupport.endUpdate();
				}
			}
		}

		private class CreateUINodeAction extends ViewerAction {
			private Operation uiModel;

			public CreateUINodeAction(OpTreeNode node) {
				uiModel = node.getModel();
				putValue(NAME, uiModel.getTitle());
				putValue(SMALL_ICON, node.getSmallIcon());
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				// The operation is copied so each created node owns its own model rather than
				// sharing the template held by this action.
				UINodeModel model = new UINodeModel(uiModel.copy());
				// p is the point held by this action set, where new nodes are placed. addNode
				// returns the node that was actually added, and that node becomes the sole
				// selection.
				FlowNode node = viewer.addNode(new FlowNode(model), p, true);
				viewer.getPickedState().setPicked(node);
			}

		}

		private class CreateScriptNodeAction extends ViewerAction {

			CreateScriptNodeAction() {
				putValue(NAME, Messages.getString("Action.new_sentence_node"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, UIUtility.MENU_KEY_MASK));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				// With exactly one picked node, the position is passed as null. In every other
				// case the node goes at p, the point stored in this object.
				viewer.createOneLinerNode((viewer.getPickedState().getPickedVertices().size() == 1) ? null : p, true);
			}

		}

		private class CreateSubflowNodeAction extends ViewerAction {

			CreateSubflowNodeAction() {
				putValue(NAME, Messages.getString("Action.create_box"));
			}

			@Override
			void viewerAction(FlowViewer viewer, ActionEvent e) {
				viewer.createNode(SubflowNodeModel.class, p, true);
			}
		}

	}

}
