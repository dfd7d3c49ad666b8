package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.console.BusyListener;
import com.cysalix.rflow.core.app.r.console.CommandPlan;
import com.cysalix.rflow.core.base.FileEditEventHandler;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.flow.FlowEdge;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowNodeSelectionEvent;
import com.cysalix.rflow.core.flow.FlowNodeSelectionEventHandler;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.flow.FlowSegment;
import com.cysalix.rflow.core.flow.FlowStateEventHandler;
import com.cysalix.rflow.core.flow.FlowUtil;
import com.cysalix.rflow.core.flow.SubflowState;
import com.cysalix.rflow.node.NodeBreakpointChangeListener;
import com.cysalix.rflow.node.NodeCommentListener;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.node.NodeModelController;
import com.cysalix.rflow.node.NodeModelManager;
import com.cysalix.rflow.node.NodePropertyChangeListener;
import com.cysalix.rflow.node.base.CommentNodeModel;
import com.cysalix.rflow.node.base.ForNodeModel;
import com.cysalix.rflow.node.base.FunctionNodeModel;
import com.cysalix.rflow.node.base.IfNodeModel;
import com.cysalix.rflow.node.base.LoopType;
import com.cysalix.rflow.node.ui.OpPopupMenu;
import com.cysalix.rflow.node.ui.OpTreeNode;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.node.ui.UINodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.base.MenuActionProvider;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.event.SimpleEventHandler;
import com.cysalix.rflow.ui.util.UIUtility;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoManager;

public class FlowViewer extends VisualizationViewer implements NodeModelChangeListener, NodeBreakpointChangeListener,
        NodePropertyChangeListener, NodeCommentListener, MenuActionProvider, UndoableEditListener, FileEditEventHandler, FlowStateEventHandler, SimpleEventHandler {
    private EdgeConnectionHandler edgeConnectionHandler = new EdgeConnectionHandler();

    public static class ViewerActions extends Actions implements FlowNodeSelectionEventHandler, BusyListener,
            NodeBreakpointChangeListener, PopupMenuListener, NodeModelChangeListener {
        private static final String CUT = "CUT";
        private static final String COPY = "COPY";
        private static final String PASTE = "PASTE";
        private static final String ADD_TO_TASK = "ADD_TO_TASK";
        private static final String INSERT_SOURCE = "INSERT_SOURCE";
        private static final String INSERT_CLIPBOARD = "INSERT_CLIPBOARD";
        private static final String CREATE_SCRIPT_NODE = "CREATE_SCRIPT_NODE";
        private static final String CREATE_SUBFLOW_NODE = "CREATE_SUBFLOW_NODE";
        private static final String CREATE_IF_NODE = "CREATE_IF_NODE";
        private static final String CREATE_FOR_NODE = "CREATE_FOR_NODE";
        private static final String CREATE_WHILE_NODE = "CREATE_WHILE_NODE";
        private static final String CREATE_REPEAT_NODE = "CREATE_REPEAT_NODE";
        private static final String CREATE_FUNCTION_NODE = "CREATE_FUNCTION_NODE";
        private static final String CREATE_COMMENT_NODE = "CREATE_COMMENT_NODE";
        private static final String EDIT_NODE = "EDIT_NODE";
        private static final String REMOVE_NODE = "REMOVE_NODE";
        private static final String RUN = "RUN";
        private static final String RUN_SELECTED = "RUN_SELECTED";
        private static final String EXPORT_SCRIPT = "EXPORT_SCRIPT";
        private static final String RUN_CLEAR = "RUN_CLEAR";
        private static final String SELECT_ALL = "SELECT_ALL";
        private static final String PROPERTY = "PROPERTY";
        private static final String REDO = "REDO";
        private static final String UNDO = "UNDO";
        private static final String EDGE_MODE = "EDGE_MODE";
        /**
         * Location of the last popup. New nodes, imports and pastes started from that menu are
         * placed here.
         */
        private Point p;
        private FlowViewer viewer;
        private boolean notBusy = true;

        /**
         * Base for actions that need a viewer. The action does nothing when no viewer is attached.
         */
        private abstract class ViewerAction extends LoggableAction {
            @Override
            public void action(ActionEvent e) {
                FlowViewer viewer = getViewer();
                if (viewer != null)
                    viewerAction(viewer, e);
            }

            abstract void viewerAction(FlowViewer viewer, ActionEvent e);
        }

        private class CreateUINodeAction extends ViewerAction {
            private Operation uiModel;

            public CreateUINodeAction(OpTreeNode node) {
                uiModel = node.getModel();
                putValue(Action.NAME, uiModel.getTitle());
                putValue(Action.SMALL_ICON, node.getSmallIcon());
            }

            @Override
            void viewerAction(FlowViewer viewer, ActionEvent e) {
                // The operation is copied so that each created node gets its own model instead of
                // sharing the menu's template.
                FlowNode uiNode = new FlowNode(new UINodeModel(uiModel.copy()));
                FlowNode node = viewer.addNode(uiNode, p, true);
                viewer.getPickedState().setPicked(node);
            }
        }

        private class CreateIfNodeAction extends ViewerAction {
            CreateIfNodeAction() {
                putValue(Action.NAME, Messages.getString("Action.box_if"));
            }

            @Override
            void viewerAction(FlowViewer viewer, ActionEvent e) {
                viewer.createNode(IfNodeModel.class, p, true);
            }
        }

        private class CreateForNode extends ViewerAction {
            CreateForNode() {
                putValue(Action.NAME, Messages.getString("Action.box_for"));
            }

            @Override
            void viewerAction(FlowViewer viewer, ActionEvent e) {
                viewer.createNode(ForNodeModel.class, p, true);
            }
        }

        private class CreateLoopNodeAction extends ViewerAction {
            private LoopType type;

            CreateLoopNodeAction(LoopType type, String name) {
                this.type = type;
                putValue(Action.NAME, name);
            }

            @Override
            void viewerAction(FlowViewer viewer, ActionEvent e) {
                viewer.createLoopNode(type, p);
            }
        }

        private class CreateFunctionNodeAction extends ViewerAction {
            CreateFunctionNodeAction() {
                putValue(Action.NAME, Messages.getString("Action.box_function"));
            }

            @Override
            void viewerAction(FlowViewer viewer, ActionEvent e) {
                viewer.createNode(FunctionNodeModel.class, p, true);

            }
        }

        private class CreateCommentNodeAction extends ViewerAction {
            CreateCommentNodeAction() {
                putValue(Action.NAME, Messages.getString("Action.create_comment"));
            }

            @Override
            void viewerAction(FlowViewer viewer, ActionEvent e) {
                // Comment nodes are created with false for the flag that all other node kinds pass
                // as true.
                viewer.createNode(CommentNodeModel.class, p, false);
            }
        }

        private class InsertSourceAction extends ViewerAction {
            InsertSourceAction() {
                putValue(Action.NAME, Messages.getString("Action.file") + "...");
            }

            @Override
            void viewerAction(FlowViewer viewer, ActionEvent e) {
                viewer.importScript(p);
            }
        }

        private class InsertClipBoardAction extends ViewerAction {
            InsertClipBoardAction() {
                putValue(Action.NAME, Messages.getString("Action.clipboard"));
            }

            @Override
            void viewerAction(FlowViewer viewer, ActionEvent e) {
                viewer.pasteScript(p);
            }
        }

        private class PasteAction extends ViewerAction {
            PasteAction() {
                putValue(Action.NAME, Messages.getString("Action.paste"));
                putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, UIUtility.MENU_KEY_MASK));
            }

            @Override
            void viewerAction(FlowViewer viewer, ActionEvent e) {
                viewer.paste(p);
            }
        }

        private class PropertyAction extends ViewerAction {
            PropertyAction() {
                putValue(Action.NAME, Messages.getString("Action.property"));
                putValue(Action.SMALL_ICON, Icons.getIcon("16/cog.png"));
            }

            @Override
            void viewerAction(FlowViewer viewer, ActionEvent e) {
                // This targets the subflow node that owns the displayed graph, not the selected
                // node.
                FlowNode node = viewer.getGraph().getParentNode();
                viewer.editProperty(node);
            }
        }

        private class FlowPropertiesAction extends ViewerAction {
            FlowPropertiesAction() {
                putValue(Action.NAME, Messages.getStringWithDots("View.FlowProperties.title"));
            }

            @Override
            void viewerAction(FlowViewer viewer, ActionEvent e) {
                FlowActions.editFlowProperties(viewer.getFlowModel());
            }
        }

        private class EdgeMode extends ViewerAction {

            public EdgeMode() {
                putValue(Action.NAME, Messages.getString("Action.draw_edge"));
                putValue(Action.SMALL_ICON, Icons.getIcon("16/pencil.png"));
            }

            @Override
            void viewerAction(FlowViewer viewer, ActionEvent e) {
                FlowNode node = viewer.getPickedState().getSelectedNode();
                // Edge drawing needs a start node, so with no single selected node the action is
                // ignored.
                if (node == null)
                    return;
                viewer.edgeConnectionHandler.startEdgeConnection(node);
            }

        }

        public void setPoint(Point p) {
            this.p = p;
        }

        /**
         * Show popup menu
         *
         * @param p the point to popup
         */
        public void showOnGroundPopup(Point p) {
            setPoint(p);
            // Undo and redo labels are refreshed every time the popup opens, so they name the
            // current edit.
            updateUndoState();

            get(INSERT_SOURCE).setEnabled(!Rflow.getInstance().isBusy());

            JMenu insertMenu = new JMenu(Messages.getString("Action.import_r_scripts_from"));
            insertMenu.add(get(INSERT_SOURCE));
            insertMenu.add(get(INSERT_CLIPBOARD));

            JPopupMenu menu = new JPopupMenu();
            menu.add(get(CREATE_SCRIPT_NODE));
            // Each operation entry gets its own action, bound to its tree node.
            menu.add(OpPopupMenu.createOnFlowMenu(n -> new CreateUINodeAction(n)));
            menu.addSeparator();
            menu.add(get(CREATE_SUBFLOW_NODE));

            // Special boxes
            JMenu specialBoxMenu = new JMenu(Messages.getString("Menu.create_special_box"));
            specialBoxMenu.add(get(CREATE_FUNCTION_NODE));

            specialBoxMenu.add(get(CREATE_IF_NODE));

            specialBoxMenu.add(get(CREATE_FOR_NODE));

            specialBoxMenu.add(get(CREATE_WHILE_NODE));

            specialBoxMenu.add(get(CREATE_REPEAT_NODE));
            menu.add(specialBoxMenu);

            menu.add(get(CREATE_COMMENT_NODE));
            menu.addSeparator();

            menu.add(get(UNDO));
            menu.add(get(REDO));
            menu.addSeparator();
            menu.add(get(PASTE));
            menu.add(get(SELECT_ALL));
            menu.addSeparator();
            menu.add(insertMenu);
            menu.addSeparator();
            menu.add(get(FlowPropertiesAction.class));
            // The popup is built before the viewer is checked. If no viewer is attached, the menu
            // is dropped without being shown.
            FlowViewer viewer = getViewer();
            if (viewer == null)
                return;
            // PROPERTY edits the subflow node that owns this graph, so it is offered only inside a
            // subflow and never on the root graph.
            if (viewer != null && !viewer.getGraph().isRootGraph()) {
                menu.add(get(PROPERTY));
            }

            menu.addPopupMenuListener(this);
            menu.show(viewer, p.x, p.y);
        }

        private void update() {
            SubflowState state = viewer.getPickedState();
            boolean hasSelection = state.getPickedVertices().size() > 0;
            get(CUT).setEnabled(hasSelection);
            get(COPY).setEnabled(hasSelection);
            get(REMOVE_NODE).setEnabled(hasSelection || state.getPickedEdges().size() > 0);
            boolean hasSingleSelection = hasSelection && state.getPickedVertices().size() == 1;

            // Edit
            NodeModelController controller = null;
            // The controller is looked up only for a single selection. The two uses below stay
            // guarded by hasSingleSelection, so the short-circuit `&&` keeps them from reaching a
            // null controller. Any new use of controller must keep that guard.
            if (hasSingleSelection)
                controller = NodeModelManager.getModelController(
                        state.getSelectedNode().getModel().getClass());
            get(EDIT_NODE).setEnabled(hasSingleSelection && (controller.canOpen() || controller.canEditOnViewer()));

            String actionName = null;
            // The label reads "edit" only when the node cannot be opened but can be edited in
            // place. Every other case, including no selection, shows "open".
            if (hasSingleSelection && (!controller.canOpen() && controller.canEditOnViewer())) {
                actionName = Messages.getString("Action.edit");
            } else {
                actionName = Messages.getString("Action.open");
            }
            get(EDIT_NODE).putValue(Action.NAME, actionName);

            // Execution
            boolean executable = true;
            boolean disabled = true;
            for (FlowNode node : state.getPickedVertices()) {
                if (!node.isExecutable())
                    executable = false;
                if (!node.getModel().isDisabled())
                    disabled = false;
                // The loop stops early once both flags are false, because neither can become true
                // again.
                if (!executable && !disabled)
                    break;
            }
            get(ADD_TO_TASK).setEnabled(hasSelection && executable);

            // Run
            boolean nodeBased = false;
            // A single selection can be run only when the node itself is executable and not
            // disabled. Because disabled covers only the picked nodes, this is the state of that
            // one node.
            if (hasSingleSelection && !disabled)
                nodeBased = state.getSelectedNode().isExecutable();
            get(EDGE_MODE).setEnabled(hasSingleSelection);
            FlowSegment segment = FlowUtil.getFlowSegment(state.getPickedVertices());
            // Runs on the selected segment also require that no picked node is disabled. Export
            // ignores the busy state, but every run action also needs notBusy.
            boolean segmentBased = FlowUtil.isExecutable(segment) && disabled == false;
            get(RUN).setEnabled(nodeBased && notBusy);
            get(RUN_CLEAR).setEnabled(nodeBased && notBusy);
            get(RUN_SELECTED).setEnabled(segmentBased && notBusy);
            get(EXPORT_SCRIPT).setEnabled(segmentBased);
            String clearAndRun = Messages.getString("Action.run_clear");
            String run = Messages.getString("Action.run_flow");
            String runSelection = Messages.getString("Action.run_selection");

            String cacheNotice = Messages.getString("Action.cache_notice");
            String breakpointNotice = Messages.getString("Action.breakpoint_notice");
            // The run labels get a cache or breakpoint notice appended when the planned command
            // would load a cache or stop to browse. The plans are built here so the menu text
            // matches what a run would actually do.
            if (nodeBased) {
                FlowNode node = state.getSelectedNode();

                // Run command plan
                FlowExecutor executor = viewer.getFlowModel().getExecutor();
                CommandPlan planRun = executor.getCommandPlan(node, null, FlowRunOption.createRunNodeOption());
                if (planRun.isLoadCache())
                    run += cacheNotice;
                if (planRun.isBrowse())
                    run += breakpointNotice;

                // Clear and run command plan
                CommandPlan planClearAndRun = executor.getCommandPlan(node, null, FlowRunOption.createClearAndRunNodeOption());
                if (planClearAndRun.isLoadCache())
                    clearAndRun += cacheNotice;
                if (planClearAndRun.isBrowse())
                    clearAndRun += breakpointNotice;
            }
            if (segmentBased) {

                // Run selection command plan
                FlowExecutor executor = viewer.getFlowModel().getExecutor();
                // The segment plan runs from its start node up to its end node. Only the
                // breakpoint notice is appended here; a cache load is not announced for selection
                // runs.
                CommandPlan planRunSelection = executor.getCommandPlan(segment.getEnd(),
                        segment.getStart(), FlowRunOption.createRunSelectedNodeOption(false));
                if (planRunSelection.isBrowse()) {
                    runSelection += breakpointNotice;
                }
            }
            get(RUN).putValue(Action.NAME, run);
            get(RUN_CLEAR).putValue(Action.NAME, clearAndRun);
            get(RUN_SELECTED).putValue(Action.NAME, runSelection);
        }

        private void updateUndoState() {
            // Undo history belongs to the view layout, not to the viewer.
            UndoManager undoManager = viewer.getViewLayout().getUndoManager();
            get(UNDO).setEnabled(undoManager.canUndo());
            get(REDO).setEnabled(undoManager.canRedo());
            get(UNDO).putValue(Action.NAME, undoManager.getUndoPresentationName());
            get(REDO).putValue(Action.NAME, undoManager.getRedoPresentationName());
        }

        @Override
        public void flowSelectionChanged(FlowNodeSelectionEvent e) {
            update();
        }

        @Override
        public void busyStateChanged(int state) {
            // Busy state 0 is the only value treated as idle. Any other value disables the run
            // actions until the next change arrives.
            notBusy = (state == 0);
            update();
        }

        @Override
        public void nodeBreakpointChanged(FlowNode node, int prev, int current) {
            update();
        }

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Clipboard clipboard = toolkit.getSystemClipboard();
            // Starts as true so that PASTE stays enabled when the system clipboard cannot be
            // queried, for example while another application holds it. In that case the paste
            // itself has to cope with content that is not usable.
            boolean enable = true; // stays enabled if the clipboard check throws
            try {
                // Paste is offered for plain text, which is pasted as script, and for copied
                // layout data. A clipboard holding only other flavors, such as images or file
                // lists, leaves PASTE disabled while this popup is visible.
                enable = clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)
                        || clipboard.isDataFlavorAvailable(LayoutDataFlavor.getInstance());
                get(PASTE).setEnabled(enable);
            } catch (Exception ex) {
                get(PASTE).setEnabled(enable);
            }
        }

        /**
         * PASTE is enabled again once the popup closes, so the keyboard accelerator still works
         * outside the menu. The popup only narrows it down for the time it is shown.
         */
        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            get(PASTE).setEnabled(true);
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
            get(PASTE).setEnabled(true);
        }

        @Override
        public void nodeModelChanged(FlowNode source) {
            // Events can arrive after the viewer's graph has been cleared. In that case there is
            // nothing to refresh.
            if (viewer.getGraph() == null)
                return;

            // The actions are refreshed only for nodes in the graph being shown, or for the
            // subflow node that owns that graph, whose properties the PROPERTY action edits.
            if (viewer.getGraph() == source.getGraph() || viewer.getGraph().getParentNode() == source) {
                update();
            }
        }

        @Override
        public void subflowNodeModelChanged(FlowNode node) {
            nodeModelChanged(node);
        }
    }

    /**
     * Provides actions for selected node of viewer
     */
    private static class OnNodeActions extends Actions {
        private static final String CREATE_EDGE = "CREATE_EDGE";
        private static final String MARK_CACHE = "MARK_CACHE";
        private static final String CACHE = "CACHE";
        private static final String CLEAR_CACHE = "CLEAR_CACHE";
        private static final String REMOVE_CACHE = "REMOVE_CACHE";
        private static final String REMOVE_EDGE = "REMOVE_EDGE";
        private static final String OPEN_IN_NEW_TAB = "OPEN_IN_NEW_TAB";
        private static final String MERGE_TO_R_SCRIPT = "MERGE_TO_R_SCRIPT";
        private static final String CREATE_BOX = "CREATE_BOX";
        private static final String UNFOLD_BOX = "UNFOLD_BOX";
        private static final String PROPERTY = "PROPERTY";
        private static final String CREATE_COMMENT = "CREATE_COMMENT";
        private static final String REMOVE_COMMENT = "REMOVE_COMMENT";
        private static final String SET_BREAKPOINT = "SET_BREAKPOINT";
        private static final String UNSET_BREAKPOINT = "UNSET_BREAKPOINT";
        private static final String CREATE_LIST = "CREATE_LIST";
        private static final String EDGE_MODE = "EDGE_MODE";

        private FlowViewer viewer;
        private FlowNode node;

        OnNodeActions() {
            put(CREATE_EDGE, new CreateEdge());
            put(EDGE_MODE, new EdgeMode());
            put(CACHE, new CreateCache());
            put(MARK_CACHE, new MarkCache());
            put(CLEAR_CACHE, new ClearCache());
            put(REMOVE_CACHE, new RemoveCache());
            put(REMOVE_EDGE, new RemoveEdgeAction());
            put(OPEN_IN_NEW_TAB, new OpenInNewTab());
            put(MERGE_TO_R_SCRIPT, new MergeToRScript());
            put(CREATE_BOX, new CreateBox());
            put(UNFOLD_BOX, new UnfoldBox());
            put(PROPERTY, new Property());
            put(CREATE_COMMENT, new CreateComment());
            put(REMOVE_COMMENT, new RemoveComment());
            put(SET_BREAKPOINT, new SetBreakPoint());
            put(UNSET_BREAKPOINT, new UnsetBreakPoint());
            put(CREATE_LIST, new CreateList());
        }

        private class CreateEdge extends LoggableAction {

            public CreateEdge() {
            }

            @Override
            public void action(ActionEvent e) {
                viewer.connectNode(node);
            }
        }

        private class EdgeMode extends LoggableAction {

            public EdgeMode() {
                putValue(Action.NAME, Messages.getString("Action.draw_edge"));
                putValue(Action.SMALL_ICON, Icons.getIcon("16/pencil.png"));
            }

            @Override
            public void action(ActionEvent e) {
                viewer.edgeConnectionHandler.startEdgeConnection(node);
            }

        }

        private class MarkCache extends LoggableAction {
            MarkCache() {
                putValue(Action.NAME, Messages.getString("Action.cache_mark"));
            }

            @Override
            public void action(ActionEvent e) {
                viewer.cache(getSelectedNodes(), false);
            }
        }

        private class CreateCache extends LoggableAction {
            CreateCache() {
                putValue(Action.NAME, Messages.getString("Action.cache_mark_and_run"));
            }

            @Override
            public void action(ActionEvent e) {
                viewer.cache(getSelectedNodes(), true);
            }
        }

        private class ClearCache extends LoggableAction {
            ClearCache() {
                putValue(Action.NAME, Messages.getString("Action.cache_clear"));
            }

            @Override
            public void action(ActionEvent e) {
                // The backup setting is read on every run, so a changed setting takes effect
                // without rebuilding the actions.
                boolean backup = Rflow.settings().getValue(Settings.USE_CACHE_BACKUP).booleanValue();
                viewer.removeCache(getSelectedNodes(), false, backup, (String) getValue(Action.NAME));
            }
        }

        private class RemoveCache extends LoggableAction {
            RemoveCache() {
                putValue(Action.NAME, Messages.getString("Action.cache_unmark"));
            }

            @Override
            public void action(ActionEvent e) {
                boolean backup = Rflow.settings().getValue(Settings.USE_CACHE_BACKUP).booleanValue();
                viewer.removeCache(getSelectedNodes(), true, backup, (String) getValue(Action.NAME));
            }
        }

        private class RemoveEdgeAction extends LoggableAction {
            RemoveEdgeAction() {
                putValue(Action.NAME, Messages.getString("Action.remove_edge"));
            }

            @Override
            public void action(ActionEvent e) {
                // Only the node's incoming edge is removed. When there is none, nothing happens
                // and no undo entry is recorded.
                FlowEdge inEdge = node.getInEdge();
                if (inEdge != null) {
                    viewer.getGraph().removeEdge(inEdge);
                    // The removal is registered as an undoable delete so that undo restores the
                    // edge.
                    viewer.fireUndoableEditUpdate(
                            viewer.undoableEditFactory.createDeleteEdit(null, new FlowEdge[] {inEdge}));
                }
            }
        }

        private class OpenInNewTab extends LoggableAction {
            OpenInNewTab() {
                putValue(Action.NAME, Messages.getString("Action.open_new_tab"));
            }

            @Override
            public void action(ActionEvent e) {
                viewer.openNode(node, false, true);
            }
        }

        private class Property extends LoggableAction {
            Property() {
                putValue(Action.NAME, Messages.getStringWithDots("Action.property"));
                putValue(Action.SMALL_ICON, Icons.getIcon("16/cog.png"));
            }

            @Override
            public void action(ActionEvent e) {
                viewer.editProperty(node);
            }

        }

        private class CreateComment extends LoggableAction {
            CreateComment() {
                putValue(Action.NAME, Messages.getString("Action.create_comment"));
            }

            @Override
            public void action(ActionEvent e) {
                // An existing comment is left alone. This action only starts editing when the node
                // has no comment yet.
                if (!node.getComment().exists())
                    viewer.editComment(node);
            }

        }

    }
}
