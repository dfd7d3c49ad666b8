package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.FileEditEventHandler;
import com.cysalix.rflow.core.flow.FlowEdge;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowSegment;
import com.cysalix.rflow.core.flow.FlowStateEventHandler;
import com.cysalix.rflow.core.flow.FlowUtil;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.node.NodeBreakpointChangeListener;
import com.cysalix.rflow.node.NodeComment;
import com.cysalix.rflow.node.NodeCommentListener;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.node.NodePropertyChangeListener;
import com.cysalix.rflow.node.base.ListNodeModel;
import com.cysalix.rflow.node.base.SubflowNodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.base.MenuActionProvider;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.component.NamedCompoundEdit;
import com.cysalix.rflow.ui.common.event.SimpleEventHandler;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JPopupMenu;
import javax.swing.event.UndoableEditListener;

public class FlowViewer extends VisualizationViewer implements NodeModelChangeListener, NodeBreakpointChangeListener, NodePropertyChangeListener, NodeCommentListener, MenuActionProvider, UndoableEditListener, FileEditEventHandler, FlowStateEventHandler, SimpleEventHandler {

    UndoableEditFactory undoableEditFactory;

    private FlowUndoableEditSupport undoableEditSupport =
        new FlowUndoableEditSupport(this);

    private FlowModel flowModel;
    private ViewLayout model;

    private static class OnNodeActions extends Actions {
        private FlowViewer viewer;
        private FlowNode node;

        private class UnfoldBox extends LoggableAction {
            UnfoldBox() {
                putValue(Action.NAME, Messages.getString("Action.unfold_box"));
            }

            public void action(ActionEvent event) {
                // Only an open subflow can be unfolded; any other node leaves the graph and the
                // undo history untouched.
                if(!node.getModel().isOpenSubflow()) return;

                SubflowNodeModel model = (SubflowNodeModel)node.getModel();
                // The entry's successors, minus the exit, are the first inner nodes. The outer
                // predecessor is later linked to each of them.
                Set<FlowNode> nexts = model.getIn().getNexts();
                nexts.remove(model.getOut());
                FlowNode innerLast = null;
                if(model.getOut().inDegree() > 0) {
                    innerLast = model.getOut().getPreviousNode();
                }
                boolean inFlag = false;
                // When the exit's only predecessor is the entry itself, the box holds nothing
                // between them. innerLast is cleared and inFlag makes the outer predecessor link
                // straight to the outer successors instead.
                if(innerLast == model.getIn()) {
                    inFlag = true;
                    innerLast = null;
                }
                FlowNode outerPrev = null;
                if(node.inDegree() > 0) {
                    outerPrev = node.getPreviousNode();
                }
                Set<FlowNode> outerNexts = node.getNexts();
                Set<FlowNode> innerNodes = new HashSet<FlowNode>(
                        model.getLayouts()[0].getGraph().getVertices());
                innerNodes.remove(model.getIn());
                innerNodes.remove(model.getOut());
                ViewLayout layout = model.getLayouts()[0];

                viewer.undoableEditSupport.beginUpdate(new NamedCompoundEdit(
                            Messages.getString("Action.unfold_box")));
                // Adjusting is switched on before the first structural change and recorded as an
                // edit, so that undo and redo replay the on and off markers around the same
                // changes. The finally block always records the closing marker and ends the
                // compound edit, even if a step in between throws.
                viewer.getGraph().setAdjusting(true);
                viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createGraphAdjustingEdit(
                            true, viewer.getGraph()));
                try {
                    // The incident edges are copied before the vertex is removed, because removal
                    // changes what getIncidentEdges returns. The delete edit needs the edges as
                    // they were.
                    Set<FlowEdge> incidentEdges = new HashSet<FlowEdge>(node.getIncidentEdges());
                    viewer.getGraph().removeVertex(node);
                    viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createDeleteEdit(
                                new FlowNode[] {node},
                                incidentEdges.toArray(new FlowEdge[0])));
                    // Vertices and edges are copied before removeAllVertices empties the inner
                    // graph, so the unfold edit can hold what the box contained.
                    HashSet<FlowNode> layoutNodes = new HashSet<FlowNode>(layout.getGraph().getVertices());
                    HashSet<FlowEdge> layoutEdges = new HashSet<FlowEdge>(layout.getGraph().getEdges());
                    layout.getGraph().removeAllVertices();
                    viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createBoxUnfoldEdit(
                            layout.getGraph(),
                            layoutNodes, layoutEdges));

                    /* 組み込む */
                    if(layout != null) {
                        // The anchor is the first location found, replaced only by a location that
                        // is no greater on both X and Y. A point that is smaller on just one axis
                        // does not replace it.
                        Point2D minPoint = null;
                        for(FlowNode member : innerNodes) {
                            Point2D location = layout.getLocation(member);
                            if(minPoint == null) {
                                minPoint = location;
                            } else {
                                if(minPoint.getX() >= location.getX() &&
                                    minPoint.getY() >= location.getY()) {
                                    minPoint = location ;
                                }
                            }
                        }
                        // Each inner node is shifted so the anchor lands on the box's old
                        // position. For example, with the box at (100, 50) and the anchor at (20,
                        // 10), a member at (40, 30) moves to (120, 70).
                        Point2D location = viewer.getGraphLayout().getLocation(node);
                        for(FlowNode member : innerNodes) {
                            // The location is initialised before the vertex is added, and the
                            // vertex is added before forceMove moves it.
                            viewer.getGraphLayout().initLocation(member);
                            viewer.getGraph().addVertex(member);
                            Point2D newLocation = layout.getLocation(member);
                            viewer.getGraphLayout().forceMove(member, location.getX() - minPoint.getX()
                                    + newLocation.getX(), location.getY() - minPoint.getY()
                                    + newLocation.getY());
                        }
                        // Only edges whose two ends are both inner nodes are copied out. Edges
                        // touching the entry or the exit are dropped, and the new edges below
                        // replace them.
                        HashSet<FlowEdge> layoutEdgeSet = new HashSet<FlowEdge>();
                        for(FlowEdge edge : layoutEdges) {
                            if(innerNodes.contains(edge.getSource()) && innerNodes.contains(edge.getDest())) {
                                 viewer.getGraph().addEdge(edge);
                                 layoutEdgeSet.add(edge);
                            }
                        }
                        viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createAddSublayoutEdit(
                                innerNodes.toArray(new FlowNode[0]),
                                layoutEdgeSet.toArray(new FlowEdge[0])));
                    }

                    Set<FlowEdge> newEdges = new HashSet<FlowEdge>();
                    /* prevからinに */
                    if(outerPrev != null) {
                        for(FlowNode member : nexts) {
                            newEdges.add((FlowEdge)viewer.getGraph().addEdge(new FlowEdge(outerPrev, member)));
                        }
                    }
                    /* 中身の最後からnextsへ */
                    if(innerLast != null) {
                        for(FlowNode member : outerNexts) {
                            newEdges.add((FlowEdge)viewer.getGraph().addEdge(new FlowEdge(innerLast, member)));
                        }
                    }
                    if(inFlag && outerPrev != null) {
                        for(FlowNode member : outerNexts) {
                            newEdges.add((FlowEdge)viewer.getGraph().addEdge(new FlowEdge(outerPrev, member)));
                        }
                    }
                    // An add-edge edit is recorded only when at least one edge was created.
                    if(!newEdges.isEmpty()) {
                        viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createAddEdgeEdit(
                                    newEdges.toArray(new FlowEdge[0])));
                    }
                } finally {
                    viewer.getGraph().setAdjusting(false);
                    viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createGraphAdjustingEdit(
                                false, viewer.getGraph()));
                    viewer.undoableEditSupport.endUpdate();
                }

                // The unfolded nodes are selected only after the compound edit has closed.
                viewer.getPickedState().pick(innerNodes, true);
            }
        }

        private class Property extends LoggableAction {
            Property() {
                putValue(Action.NAME, Messages.getStringWithDots("Action.property"));
                putValue(Action.SMALL_ICON, Icons.getIcon("16/cog.png"));
            }
            public void action(ActionEvent event) {
                viewer.editProperty(node);
            }
        }

        private class CreateComment extends LoggableAction {
            CreateComment() {
                putValue(Action.NAME, Messages.getString("Action.create_comment"));
            }
            public void action(ActionEvent event) {
                if(!node.getComment().exists()) {
                    viewer.editComment(node);
                }
            }
        }

        private class RemoveComment extends LoggableAction {
            RemoveComment() {
                putValue(Action.NAME, Messages.getString("Action.remove_comment"));
            }
            public void action(ActionEvent event) {
                if(node.getComment().exists()) {
                    // Any popped-up comment is cleared first, so nothing is left showing the
                    // comment being removed.
                    viewer.flowModel.getState().setPoppedComment(null);
                    // A copy is taken before removal, so the undo edit and the change event both
                    // carry the previous comment.
                    NodeComment comment = node.getComment().copy();
                    node.getComment().removeComment();
                    viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createNodeCommentChangeEdit(node, comment));
                    FlowNode.fireNodeCommentChanged(node, comment, node.getComment());
                    viewer.revalidate();
                    viewer.repaint();
                }
            }
        }

        private class SetBreakPoint extends LoggableAction {
            SetBreakPoint() {
                putValue(Action.NAME, Messages.getString("Action.set_breakpoint"));
            }

            public void action(ActionEvent event) {
                viewer.undoableEditSupport.beginUpdate(new NamedCompoundEdit(
                            Messages.getString("Action.set_breakpoint")));
                try {
                    // Only selected nodes whose model allows a breakpoint are changed. All of
                    // their state changes fall into one named compound edit, so a single undo
                    // reverts them together.
                    for(FlowNode node : OnNodeActions.this.getSelectedNodes()) {
                        if(node.getModel().canSetBreakpoint())
                            node.setBreakpointState(2);
                    }
                } finally {
                    viewer.undoableEditSupport.endUpdate();
                }
                // The breakpoint explorer is refreshed after the edit closes, so it reflects every
                // changed node.
                Rflow.mainView().getBreakpointExplorer().update();
                viewer.repaint();
            }
        }

        private class UnsetBreakPoint extends LoggableAction {
            UnsetBreakPoint() {
                putValue(Action.NAME, Messages.getString("Action.unset_breakpoint"));
            }

            public void action(ActionEvent event) {
                viewer.undoableEditSupport.beginUpdate(new NamedCompoundEdit(
                            Messages.getString("Action.unset_breakpoint")));
                // Every selected node is set to state 0 inside one compound edit, without checking
                // canSetBreakpoint.
                for(FlowNode node : OnNodeActions.this.getSelectedNodes()) {
                    node.setBreakpointState(0);
                }
                viewer.undoableEditSupport.endUpdate();
                Rflow.mainView().getBreakpointExplorer().update();
                viewer.repaint();
            }
        }

        private class CreateList extends LoggableAction {
            CreateList() {
                putValue(Action.NAME, Messages.getString(
                            "Action.create_list_node"));
            }

            public void action(ActionEvent event) {
                // A null segment means the picked vertices do not form a usable segment, and the
                // action then does nothing.
                FlowSegment flowSegment = FlowUtil.getFlowSegment(
                        viewer.getPickedState().getPickedVertices());
                if(flowSegment == null) return;

                Deque<FlowNode> nodes = new ArrayDeque<FlowNode>();
                // The segment is rebuilt by walking backwards from its end to its start through
                // previous nodes. addFirst keeps the deque in flow order, from start to end.
                FlowNode current = flowSegment.getEnd();
                nodes.add(current);
                while(current != null && current != flowSegment.getStart()) {
                    current = current.getPreviousNode();
                    nodes.addFirst(current);
                }
                // The outer predecessor and successors are read before the nodes are removed,
                // while their edges still exist.
                FlowNode first = nodes.getFirst().getPreviousNode();
                Set<FlowNode> last = nodes.getLast().getNexts();

                viewer.undoableEditSupport.beginUpdate(new NamedCompoundEdit(
                            (String)getValue(NAME)));
                viewer.getGraph().setAdjusting(true);
                viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createGraphAdjustingEdit(
                            true, viewer.getGraph()));
                try {
                    Set<FlowEdge> edges = new HashSet<FlowEdge>();
                    // Incident edges are gathered before each vertex is removed, so the delete
                    // edit holds every edge that was cut.
                    for(FlowNode node : nodes) {
                        edges.addAll(node.getIncidentEdges());
                        viewer.getGraph().removeVertex(node);
                    }

                    // The removed nodes are unpicked so the selection does not keep vertices that
                    // are no longer in the graph.
                    viewer.getPickedState().pick(nodes, false);

                    viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createDeleteEdit(
                                nodes.toArray(new FlowNode[0]),
                                edges.toArray(new FlowEdge[0])));

                    ListNodeModel listModel = new ListNodeModel();
                    for(FlowNode node : nodes) {
                        // Nodes are added to the list model in flow order.
                        listModel.addNode(node, null);
                    }

                    viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createBoxCreationEdit(
                                listModel.getViewLayout().getGraph()));

                    FlowNode listNode = new FlowNode(listModel);
                    viewer.getGraphLayout().initLocation(listNode);
                    viewer.getGraph().addVertex(listNode);

                    Set<FlowEdge> newEdges = new HashSet<FlowEdge>();
                    // The list node is linked from the old predecessor only when one exists. It is
                    // always linked to every old successor.
                    if(first != null) {
                        newEdges.add((FlowEdge)viewer.getGraph().addEdge(new FlowEdge(first, listNode)));
                    }
                    for(FlowNode node : last) {
                        newEdges.add((FlowEdge)viewer.getGraph().addEdge(new FlowEdge(listNode, node)));
                    }

                    viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createAddSublayoutEdit(
                            new FlowNode[] {listNode}, newEdges.toArray(new FlowEdge[0])));

                    // The list node is placed at the centroid of the replaced nodes, moved onto
                    // the grid.
                    Point2D centroid = viewer.getGraphLayout().getCentroid(nodes);
                    viewer.getGraphLayout().forceMoveOnGrid(listNode, centroid.getX(),
                            centroid.getY());
                } finally {
                    viewer.getGraph().setAdjusting(false);
                    viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createGraphAdjustingEdit(
                                false, viewer.getGraph()));
                    viewer.undoableEditSupport.endUpdate();
                }
            }
        }
    }

    private static class OnCommentActions extends ActionMap {
        private FlowViewer viewer;
        private FlowNode node;
        private NodeComment comment;

        private static final String EDIT = "EDIT";
        private static final String REMOVE = "REMOVE";

        /**
         * A single instance serves every comment popup. showPopup stores the target, and the
         * actions read it when they fire.
         */
        public OnCommentActions() {
            put(EDIT, new Edit());
            put(REMOVE, new Remove());
        }

        public void showPopup(FlowViewer viewer, FlowNode node, NodeComment comment, int x, int y) {
            this.viewer = viewer;
            this.node = node;
            this.comment = comment;
            JPopupMenu menu = new JPopupMenu();
            menu.add(get(EDIT));
            menu.add(get(REMOVE));
            menu.show(viewer, x, y);
        }

        private class Edit extends LoggableAction {
            public Edit() {
                putValue(NAME, Messages.getString("Action.edit"));
            }
            public void action(ActionEvent event) {
                // The popped comment is cleared and the view repainted before the editor opens, so
                // the popup does not stay drawn underneath it.
                viewer.flowModel.getState().setPoppedComment(null);
                viewer.repaint();
                viewer.editComment(node);
            }
        }

        private class Remove extends LoggableAction {
            public Remove() {
                putValue(NAME, Messages.getString("Action.remove"));
            }
            public void action(ActionEvent event) {
                viewer.flowModel.getState().setPoppedComment(null);
                viewer.repaint();
                // The node's comment is copied before removal, so the undo edit and the change
                // event get the previous value.
                NodeComment comment = node.getComment().copy();
                OnCommentActions.this.comment.removeComment();
                viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createNodeCommentChangeEdit(node, comment));
                FlowNode.fireNodeCommentChanged(node, comment, node.getComment());
                viewer.revalidate();
                viewer.repaint();
            }
        }
    }

    private static class OnBreakpointActions extends Actions {

        private FlowViewer viewer;
        private FlowNode node;

        public OnBreakpointActions() {
            put(new Remove());
        }

        /**
         * The target node is stored on the shared instance for Remove to use when it fires.
         */
        public void showPopup(FlowViewer viewer, FlowNode node, int x, int y) {
            this.viewer = viewer;
            this.node = node;
            JPopupMenu menu = new JPopupMenu();
            menu.add(get(Remove.class));
            menu.show(viewer, x, y);
        }

        private class Remove extends LoggableAction {
            public Remove() {
                putValue(NAME, Messages.getString("Action.unset_breakpoint"));
            }
            public void action(ActionEvent event) {
                // This single-node removal is not wrapped in a compound edit. The breakpoint
                // explorer is refreshed right after it.
                node.setBreakpointState(0);
                Rflow.mainView().getBreakpointExplorer().update();
                viewer.repaint();
            }
        }
    }
}
