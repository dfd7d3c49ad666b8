package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.console.BusyListener;
import com.cysalix.rflow.core.base.FileEditEventHandler;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.flow.FlowGraph;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowNodeSelectionEventHandler;
import com.cysalix.rflow.core.flow.FlowState;
import com.cysalix.rflow.core.flow.FlowStateEventHandler;
import com.cysalix.rflow.core.flow.SubflowState;
import com.cysalix.rflow.node.NodeBreakpointChangeListener;
import com.cysalix.rflow.node.NodeComment;
import com.cysalix.rflow.node.NodeCommentListener;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.node.NodePropertyChangeListener;
import com.cysalix.rflow.node.base.FreeNodeModel;
import com.cysalix.rflow.node.base.SubflowNodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.MenuActionProvider;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.FileFilterFactory;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.component.NamedCompoundEdit;
import com.cysalix.rflow.ui.common.event.SimpleEventHandler;
import com.cysalix.rflow.ui.util.UIUtility;
import edu.uci.ics.jung.graph.Edge;
import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.swing.CellRendererPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;

/**
 * Graph viewer for one flow. It turns mouse input into node, edge, comment and breakpoint edits,
 * and reports each change as an undoable edit.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class FlowViewer extends VisualizationViewer
        implements NodeModelChangeListener, NodeBreakpointChangeListener, NodePropertyChangeListener,
        NodeCommentListener, MenuActionProvider, UndoableEditListener, FileEditEventHandler, FlowStateEventHandler,
        SimpleEventHandler {

    private Point lastClickedPoint = null;

    private FlowModel flowModel;

    private ViewerActions viewerActions;

    private TransparentGraph transparentGraph = new TransparentGraph();

    // Tells whether v's on-screen bounding box overlaps that of any other vertex. It compares
    // rectangles, not exact shapes, so nodes that are close but not touching can still count as
    // overlapping.
    private boolean intersects(Vertex v) {
        Point2D p = layoutTransform(getGraphLayout().getLocation(v));
        // A vertex with no layout location cannot be placed, so it never counts as overlapping.
        if (p == null) {
            return false;
        }
        Shape shape = getRenderer().getVertexShapeFunction().getShape(v);
        Rectangle boundRect = AffineTransform.getTranslateInstance(p.getX(), p.getY()).createTransformedShape(shape)
                .getBounds();
        // Every other vertex is moved to its own transformed location before comparing, so both
        // rectangles are in the same coordinate space.
        for (Iterator i = getGraph().getVertices().iterator(); i.hasNext();) {
            Vertex v1 = (Vertex) i.next();
            // Skips v itself; otherwise it would always overlap its own box.
            if (v.equals(v1)) {
                continue;
            }
            shape = getRenderer().getVertexShapeFunction().getShape(v1);
            p = layoutTransform(getGraphLayout().getLocation(v1));
            // Vertices that are not laid out yet are ignored.
            if (p == null) {
                continue;
            }
            AffineTransform at = AffineTransform.getTranslateInstance(p.getX(), p.getY());
            shape = at.createTransformedShape(shape);
            Rectangle rect = shape.getBounds();
            if (boundRect.intersects(rect)) {
                return true;
            }
        }
        return false;
    }

    UndoableEditFactory undoableEditFactory;

    // Reads an R script chosen by the user and drops it as a new free node at p. If the user
    // cancels, reading fails, or the file is empty, no node is created.
    private void importScript(final Point p) {
        String script = null;
        FileFilter[] filters = { FileFilterFactory.createRFileFilter() };
        File file = UIUtility.chooseOpenFile(Messages.getString("Message.open"),
                WorkingDirectory.getWorkingDirectory(), filters, this);
        if (file != null) {
            try {
                @SuppressWarnings("deprecation")
                LineIterator iter = FileUtils.lineIterator(file, Charset.defaultCharset().name());
                try {
                    StringBuilder sb = new StringBuilder();
                    while (iter.hasNext()) {
                        // Each line gets a '\n' terminator, so a file without a final newline
                        // still ends with one. For example, "a" followed by "b" gives "a\nb\n".
                        sb.append(iter.nextLine());
                        sb.append('\n');
                    }
                    script = sb.toString();
                } finally {
                    // The iterator is closed even if reading fails partway.
                    iter.close();
                }
            } catch (IOException e) {
                // Do nothing
            }
        }
        if (script == null || script.isEmpty()) {
            return;
        }

        addNode(new FlowNode(new FreeNodeModel(script)), p, false);
    }

    /**
     * R構文エラー判定を行う。
     * 
     */
    private void checkSyntaxError() {
        // Walks every node breadth-first, including nodes inside nested subflows. Each subflow's
        // graphs are added to the back of the same deque, so nesting of any depth is covered
        // without recursion.
        Deque<FlowNode> vertexList = getGraph().getVertexList();
        while (!vertexList.isEmpty()) {
            FlowNode node = vertexList.poll();
            // Both the syntax check and the value check run on every node, subflow nodes included,
            // before their children are added.
            flowModel.getState().checkRSyntax(node);
            flowModel.getState().checkValueError(node);
            if (node.getModel().isSubflow()) {
                SubflowNodeModel model = (SubflowNodeModel) node.getModel();
                for (FlowGraph g : model.getGraphs()) {
                    vertexList.addAll(g.getVertexList());
                }
            }
        }
        // A single repaint at the end shows all updated error marks at once.
        repaint();
    }

    // Opens the inline comment editor over node. The snapshot taken when the editor opens is the
    // undo point; the edit is committed when the editor loses focus.
    public void editComment(final FlowNode node) {
        NodeComment comment = node.getComment();
        Point2D loc = getGraphLayout().getLocation(node);
        // A node without a layout location has nowhere to show an editor, so nothing happens.
        if (loc == null) {
            return;
        }

        final Point2D point = layoutTransform(loc);

        final FocusListener focusListener = new FocusAdapter() {
            // The copy is taken before createComment and edit change the comment, so it holds the
            // state before editing.
            private NodeComment oldComment = node.getComment().copy();

            @Override
            public void focusLost(FocusEvent e) {
                comment.setEditing(false);
                NodeComment newComment = node.getComment();
                // An undo entry and a change event are produced only if the comment actually
                // changed. Focusing and leaving without typing records nothing.
                if (!oldComment.equals(newComment)) {
                    fireUndoableEditUpdate(undoableEditFactory.createNodeCommentChangeEdit(node, oldComment));
                    FlowNode.fireNodeCommentChanged(node, oldComment, node.getComment());
                }
                // A comment left blank is removed after the change is recorded, so undo can still
                // bring back the earlier text.
                if (StringUtils.isBlank(newComment.getText())) {
                    newComment.removeComment();
                }
                // The listener removes itself, so each edit session commits exactly once. Opening
                // the editor again adds a fresh listener.
                e.getComponent().removeFocusListener(this);
            }
        };
        comment.createComment();
        comment.edit(this, point);
        comment.setEditing(true);
        comment.getCommentComponent().addFocusListener(focusListener);
    }

    // Changes the display state of a comment, as with "opened" and "closed". Setting the current
    // state again does nothing and records no undo entry.
    public void setCommentState(FlowNode node, String state) {
        NodeComment comment = node.getComment();
        if (!comment.getState().equals(state)) {
            // The snapshot must be taken before setState; otherwise the undo entry would hold the
            // new state.
            NodeComment oldComment = node.getComment().copy();
            comment.setState(state);
            fireUndoableEditUpdate(undoableEditFactory.createNodeCommentChangeEdit(node, oldComment));
            FlowNode.fireNodeCommentChanged(node, oldComment, node.getComment());
        }
    }

    // Shows a transparent preview of srcNodes chained after target. A null for either argument
    // clears the preview and the connect target.
    public void setTransparentConnection(FlowNode target, List<FlowNode> srcNodes) {
        transparentGraph.clear();
        if (target == null || srcNodes == null) {
            getPickedState().clearConnectTargetNode();
        } else {
            getPickedState().setConnectTargetNode(target);
            transparentGraph.addNodes(srcNodes);
            // Nodes are laid out in a row. The first goes 80 px to the right of target, and each
            // next one 80 px to the right of the previous node's location in the main layout.
            for (int i = 0; i < srcNodes.size(); i++) {
                FlowNode srcNode = srcNodes.get(i);
                if (i == 0) {
                    // The first preview edge links from target; later edges link each node to the
                    // one before it.
                    transparentGraph.addEdge(new DummyEdge(target, srcNode));
                    Point2D p = getGraphLayout().getLocation(target);
                    transparentGraph.setLocation(srcNode, new Point((int) p.getX() + 80, (int) p.getY()));
                } else {
                    FlowNode prev = srcNodes.get(i - 1);
                    transparentGraph.addEdge(new DummyEdge(prev, srcNode));
                    Point2D p = getGraphLayout().getLocation(prev);
                    transparentGraph.setLocation(srcNode, new Point((int) p.getX() + 80, (int) p.getY()));
                }
            }
        }
    }

    // Moves node next to the pending connect target and connects it. Without a connect target it
    // does nothing.
    public void dropOnConnection(FlowNode node, Point2D location) {
        SubflowState ps = getPickedState();
        if (ps.getConnectTargetNode() == null) {
            return;
        }

        // The target is picked first so connectNode links node to it.
        ps.setPicked(ps.getConnectTargetNode());
        Point2D targetLoc = getGraphLayout().getLocation(ps.getConnectTargetNode());

        // The move and the connection are grouped into one compound edit, so a single undo reverts
        // both.
        getUndoableEditSupport().beginUpdate(new NamedCompoundEdit(Messages.getString("Action.move_node")));
        try {
            getGraphLayout().forceMove(node, targetLoc.getX() + 80, targetLoc.getY());
            Map locations = new HashMap(1);
            // The location passed in by the caller is what gets recorded in the move edit for
            // node.
            locations.put(node, location);
            fireUndoableEditUpdate(undoableEditFactory.createMoveNodeEdit(locations));

            // connect to target node
            connectNode(node);
            ps.setPicked(node);
        } finally {
            getUndoableEditSupport().endUpdate();
        }
        // The connect target and the preview are cleared only after the edit is closed.
        getPickedState().clearConnectTargetNode();
        transparentGraph.clear();
        repaint();
    }

    // Handles edge creation, both by right-dragging from a node and by "edge mode" started from a
    // menu action. srcNode non-null means a connection is in progress.
    private class EdgeConnectionHandler extends MouseAdapter {
        private FlowNode srcNode;
        private FlowNode destNode;
        private boolean edgeMode;

        public FlowNode getSrcNode() {
            return srcNode;
        }

        public FlowNode getDestNode() {
            return destNode;
        }

        /**
         * A loop means the source is also the current destination. This is true right after a
         * right press, before the pointer leaves the node.
         */
        public boolean isLoop() {
            return srcNode != null && srcNode == destNode;
        }

        public void startEdgeConnection(FlowNode srcNode) {
            // Non-connectable nodes never start edge mode.
            if (srcNode != null && srcNode.getModel().isConnectable()) {
                this.srcNode = srcNode;
                destNode = null;
                edgeMode = true;
            }
        }

        /**
         * The destination is only a connectable vertex under the pointer; anything else clears it.
         */
        private void updateDest(MouseEvent e) {
            FlowViewer vv = (FlowViewer) e.getSource();

            Point2D ivt_p = vv.inverseViewTransform(e.getPoint());
            FlowNode v = (FlowNode) vv.getPickSupport().getVertex(ivt_p.getX(), ivt_p.getY());
            if (v != null && v.getModel().isConnectable()) {
                destNode = v;
            } else {
                destNode = null;
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            FlowNode v = null;
            if (UIUtility.isRightMouseButton(e)) {
                FlowViewer vv = (FlowViewer) e.getSource();

                Point2D ivt_p = vv.inverseViewTransform(e.getPoint());
                v = (FlowNode) vv.getPickSupport().getVertex(ivt_p.getX(), ivt_p.getY());
                if (v != null && v.getModel().isConnectable()) {
                    // Setting both ends to the same node marks a loop until a drag moves the
                    // destination.
                    srcNode = destNode = v;
                    e.consume();
                }
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (srcNode != null) {
                updateDest(e);
                e.consume();
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (srcNode != null) {
                // An edge is made only between two different nodes that both still belong to a
                // graph.
                if (destNode != null && !isLoop() && srcNode.getGraph() != null && destNode.getGraph() != null) {
                    // Logs which gesture created the edge before connecting.
                    new CreateEdge().doAction(edgeMode ? "EdgeMode" : "RightDrag");
                    connectNode(srcNode, destNode);
                    getPickedState().setPicked(destNode);
                }
                if (!isLoop()) {
                    // EdgeModeでの Loopの場合イベントがバブリングしてしまうことへの対処
                    e.consume();
                }
            }
            // State is reset on every release, so a half-made connection never carries over to the
            // next gesture.
            srcNode = null;
            destNode = null;
            edgeMode = false;
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // While in edge mode the destination follows the pointer without any button held.
            if (edgeMode) {
                updateDest(e);
                FlowViewer.this.repaint();
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            if (edgeMode) {
                FlowViewer.this.repaint();
            }
        }

        private class CreateEdge extends LoggableAction {
            /*
             * (non-Javadoc)
             * 
             * @see com.cysalix.rflow.ui.common.component.LoggableAction#action(java.awt.event.ActionEvent)
             */
            @Override
            public void action(ActionEvent e) {
            }
        }
    }

    private class MouseHandler extends MouseAdapter {
        private final OnNodeActions onNodeActionManager = new OnNodeActions();
        private final OnCommentActions onCommentActions = new OnCommentActions();
        private final OnBreakpointActions onBreakpointActions = new OnBreakpointActions();

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
         */
        @Override
        public void mouseClicked(MouseEvent e) {
            // Passes a click on a node to the node's model, with the point given relative to the
            // node's layout origin.
            FlowViewer vv = (FlowViewer) e.getSource();
            Point2D ivt_p = vv.inverseViewTransform(e.getPoint());
            FlowNode v = (FlowNode) vv.getPickSupport().getVertex(ivt_p.getX(), ivt_p.getY());
            if (v == null) {
                return;
            }

            Point2D location = vv.layoutTransform(vv.getGraphLayout().getLocation(v));
            // Offset of the click from the node origin. For example, a click at (130, 75) on a
            // node at (100, 50) gives (30, 25).
            Point p = new Point((int) (ivt_p.getX() - location.getX()), (int) (ivt_p.getY() - location.getY()));
            v.getModel().mouseClicked(vv, v, p);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (UIUtility.isLeftMouseButton(e)) {
                // The last press is saved so later actions, such as creating a node, can use it as
                // a position.
                lastClickedPoint = e.getPoint();
                viewerActions.setPoint(e.getPoint());

                FlowViewer vv = (FlowViewer) e.getSource();
                Point2D ivt_p = vv.inverseViewTransform(e.getPoint());
                FlowNode commentNode = vv.getPickSupport().getComment(ivt_p.getX(), ivt_p.getY());
                if (commentNode != null) {
                    vv.getPickedState().setPicked(commentNode);
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Release handling checks hit targets in a fixed order: breakpoint icon, comment icon,
            // comment body, node or edge, then empty ground. The first hit wins and returns.
            FlowViewer vv = (FlowViewer) e.getSource();
            Point2D ivt_p = vv.inverseViewTransform(e.getPoint());

            FlowNode breakpointNode = vv.getPickSupport().getBreakpointIcon(ivt_p.getX(), ivt_p.getY());
            if (breakpointNode != null) {
                if (UIUtility.isRightMouseButton(e)) {
                    onBreakpointActions.showPopup(vv, breakpointNode, (int) ivt_p.getX(), (int) ivt_p.getY());
                    return;
                } else if (UIUtility.isLeftMouseButton(e)) {
                    // A left click on the breakpoint icon sets state 1 if the first breakpoint is
                    // enabled and 2 otherwise.
                    breakpointNode.setBreakpointState(breakpointNode.isFirstBreakpointEnabled() ? 1 : 2);
                    return;
                }
            }

            FlowNode commentIconNode = vv.getPickSupport().getCommentIcon(ivt_p.getX(), ivt_p.getY());
            if (commentIconNode != null) {
                if (UIUtility.isRightMouseButton(e)) {
                    NodeComment comment;
                    comment = commentIconNode.getComment();
                    onCommentActions.showPopup(vv, commentIconNode, comment, (int) ivt_p.getX(), (int) ivt_p.getY());
                    return;
                }
            }

            FlowNode commentNode = vv.getPickSupport().getComment(ivt_p.getX(), ivt_p.getY());
            if (commentNode != null) {
                NodeComment comment;
                comment = commentNode.getComment();

                // A comment whose node has no location is ignored.
                Point2D loc = getGraphLayout().getLocation(commentNode);
                if (loc == null) {
                    return;
                }
                Point2D point = vv.layoutTransform(loc);
                if (UIUtility.isMiddleMouseButton(e)) {
                    vv.setCommentState(commentNode, "closed");
                } else if (UIUtility.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    editComment(commentNode);
                } else if (UIUtility.isLeftMouseButton(e) && e.getClickCount() == 1) {
                    // A single left click closes the comment only when it lands inside the close
                    // button.
                    if (comment.getCloseButtonRect((int) point.getX(), (int) point.getY()).contains(ivt_p)) {
                        vv.setCommentState(commentNode, "closed");
                    }
                } else if (UIUtility.isRightMouseButton(e)) {
                    onCommentActions.showPopup(vv, commentNode, comment, (int) ivt_p.getX(), (int) ivt_p.getY());
                }
                return;
            }

            FlowNode v = (FlowNode) vv.getPickSupport().getVertex(ivt_p.getX(), ivt_p.getY());
            Edge edge = vv.getPickSupport().getEdge(ivt_p.getX(), ivt_p.getY());
            if (v != null) {
                onNodeActionManager.setState(vv, v);
                if (UIUtility.isLeftMouseButton(e)) {
                    // Modifiers must match exactly, so Shift+click combined with any other
                    // modifier does not select an interval.
                    if (e.getModifiers() == (InputEvent.BUTTON1_MASK | InputEvent.SHIFT_MASK)) {
                        SubflowState state = vv.getPickedState();
                        state.selectInterval(v);
                    } else if (e.getClickCount() == 2) {
                        boolean isSameDirectory = (e.getModifiers() & UIUtility.MENU_KEY_MASK) == UIUtility.MENU_KEY_MASK;
                        openNode(v, false, isSameDirectory);
                    } else if (e.getModifiers() == (InputEvent.BUTTON1_MASK | InputEvent.ALT_MASK)) {
                        ((LoggableAction) onNodeActionManager.get("CREATE_EDGE")).doAction("Alt+LeftClick");
                    }
                } else if (UIUtility.isMiddleMouseButton(e)) {
                    ((LoggableAction) onNodeActionManager.get("CREATE_EDGE")).doAction("MiddleClick");
                } else if (UIUtility.isRightMouseButton(e)) {
                    // A right release already consumed by edge connection shows no popup.
                    if (e.isConsumed()) {
                        // DO NOTHING
                    } else {
                        // The node is picked before the popup so actions in the popup apply to it.
                        if (!getPickedState().isPicked(v)) {
                            getPickedState().setPicked(v);
                        }
                        onNodeActionManager.showPopup(vv, vv, v, (int) ivt_p.getX(), (int) ivt_p.getY());
                    }
                }
            } else if (edge != null) {
                if (UIUtility.isRightMouseButton(e)) {
                    getPickedState().setPicked(edge);
                    JMenuItem removeEdge = new JMenuItem(new RemoveEdge(vv));
                    JPopupMenu popup = new JPopupMenu();
                    popup.add(removeEdge);
                    popup.show(vv, (int) ivt_p.getX(), (int) ivt_p.getY());
                }
            } else {
                if (UIUtility.isLeftMouseButton(e)) {
                    if (e.getClickCount() == 2) {
                        viewerActions.setPoint(e.getPoint());
                        ((LoggableAction) viewerActions.get("CREATE_SCRIPT_NODE")).doAction("DoubleClick");
                    }
                } else if (UIUtility.isRightMouseButton(e) && !e.isConsumed()) {
                    ((LoggableAction) viewerActions.get("CREATE_SCRIPT_NODE")).putValue("logparameter", "ContextMenu");
                    viewerActions.showOnGroundPopup(e.getPoint());
                }
            }
        }

        /**
         * Keeps hover state up to date: the comment preview popup, the rolled-over comment and the
         * rolled-over node.
         */
        @Override
        public void mouseMoved(MouseEvent e) {
            FlowViewer vv = (FlowViewer) e.getSource();
            Point2D ivt_p = vv.inverseViewTransform(e.getPoint());
            FlowPickSupport pickSupport = vv.getPickSupport();
            FlowState state = flowModel.getState();

            FlowNode commentIconNode = pickSupport.getCommentIcon(ivt_p.getX(), ivt_p.getY());
            state.setPoppedComment(commentIconNode);
            if (commentIconNode != null) {
                // show the comment popup only once while hovering over the icon
                if (state.getPopup() == null) {
                    Point2D loc = getLocation(commentIconNode);
                    int x = (int) loc.getX();
                    int y = (int) loc.getY();
                    NodeComment comment = commentIconNode.getComment();
                    CommentPopup popup = new CommentPopup(commentIconNode, comment);
                    Rectangle commentRect = comment.getCommentRect(x, y);
                    Point screenOrigin = new Point();
                    // The popup needs screen coordinates, so the viewer's screen origin is added
                    // to the comment rectangle.
                    SwingUtilities.convertPointToScreen(screenOrigin, vv);
                    state.setPopup(PopupFactory.getSharedInstance().getPopup(vv, popup,
                            commentRect.x + screenOrigin.x, commentRect.y + screenOrigin.y));
                }
            } else {
                // Leaving the icon clears the popup.
                state.setPopup(null);
            }
            state.setRollOverCommentNode(pickSupport.getComment(ivt_p.getX(), ivt_p.getY()));
            state.setRollOverNode((FlowNode) pickSupport.getVertex(ivt_p.getX(), ivt_p.getY()));
        }

        private class RemoveEdge extends LoggableAction {
            private FlowViewer vv;

            public RemoveEdge(FlowViewer vv) {
                super(Messages.getString("Action.remove_edge"));
                this.vv = vv;
            }

            /*
             * (non-Javadoc)
             * 
             * @see com.cysalix.rflow.ui.common.component.LoggableAction#action(java.awt.event.ActionEvent)
             */
            @Override
            public void action(ActionEvent e) {
                // Vertices are unpicked first so delete removes only the picked edge.
                vv.getPickedState().clearPickedVertices();
                vv.delete();
            }
        }

        /**
         * Preview of a comment in a popup. It paints the comment's text component through a
         * CellRendererPane, so that component is not reparented.
         */
        private class CommentPopup extends JPanel implements MouseListener {
            private CellRendererPane cellRendererPane;
            private FlowNode node;
            private NodeComment comment;

            public CommentPopup(FlowNode node, NodeComment comment) {
                cellRendererPane = new CellRendererPane();
                this.node = node;
                this.comment = comment;
                setPreferredSize(comment.getCommentComponent().getPreferredSize());
                addMouseListener(this);
            }

            /*
             * (non-Javadoc)
             * 
             * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
             */
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                JTextComponent textComponent = comment.getCommentComponent();
                Dimension size = textComponent.getPreferredSize();
                cellRendererPane.paintComponent(g, textComponent, this, 0, 0, size.width, size.height, true);
            }

            /*
             * (non-Javadoc)
             * 
             * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
             */
            @Override
            public void mouseClicked(MouseEvent ev) {
            }

            /*
             * (non-Javadoc)
             * 
             * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
             */
            @Override
            public void mousePressed(MouseEvent ev) {
                // Pressing the preview dismisses it and opens the comment in place.
                flowModel.getState().setPopup(null);
                flowModel.getState().setPoppedComment(null);
                flowModel.getState().setRollOverCommentNode(node);
                setCommentState(node, "opened");
            }

            /*
             * (non-Javadoc)
             * 
             * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
             */
            @Override
            public void mouseReleased(MouseEvent ev) {
            }

            /*
             * (non-Javadoc)
             * 
             * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
             */
            @Override
            public void mouseEntered(MouseEvent ev) {
            }

            /*
             * (non-Javadoc)
             * 
             * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
             */
            @Override
            public void mouseExited(MouseEvent ev) {
            }
        }

    }

    // The single "unset breakpoint" popup action. viewer and node are kept from the latest
    // showPopup call for Remove to use.
    private static class OnBreakpointActions extends Actions {
        private FlowViewer viewer;
        private FlowNode node;

        public OnBreakpointActions() {
            put(new Remove());
        }

        public void showPopup(FlowViewer viewer, FlowNode node, int x, int y) {
            this.viewer = viewer;
            this.node = node;
            JPopupMenu breakpointPopup = new JPopupMenu();
            breakpointPopup.add(get(Remove.class));
            breakpointPopup.show(viewer, x, y);
        }

        private class Remove extends LoggableAction {
            public Remove() {
                putValue(NAME, Messages.getString("Action.unset_breakpoint"));
            }

            @Override
            public void action(ActionEvent e) {
                // State 0 clears the breakpoint; the breakpoint explorer is refreshed to match.
                node.setBreakpointState(0);
                Rflow.mainView().getBreakpointExplorer().update();
                viewer.repaint();
            }
        }
    }

    public static class ViewerActions extends Actions implements FlowNodeSelectionEventHandler, BusyListener,
            NodeBreakpointChangeListener, PopupMenuListener, NodeModelChangeListener {
        public static final String UNDO = "UNDO";
        public static final String REDO = "REDO";
        public static final String CUT = "CUT";
        public static final String COPY = "COPY";
        public static final String EDIT_NODE = "EDIT_NODE";
        public static final String REMOVE_NODE = "REMOVE_NODE";

    }
}
