package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.node.base.SubflowNodeModel;
import com.cysalix.rflow.node.base.TunnelNodeModel;
import com.cysalix.rflow.ui.flow.UndoableEditFactory;

import edu.uci.ics.jung.graph.ArchetypeVertex;
import edu.uci.ics.jung.graph.Edge;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.undo.CompoundEdit;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.buffer.UnboundedFifoBuffer;

/**
 * This class provides some useful method.
 * 
 */
public class FlowUtil {

    /**
     * Returns a stream of the given node.
     * 
     * @param node the FlowNode
     * @param keepSubflowNode whether keep subflow node or not
     * @param addParents whether add the parent node or not
     * @param skipDisabled whether skip disabled nodes or not
     * @return a stream
     */
    public static List<FlowNode> getStream(FlowNode node, boolean keepSubflowNode,
            boolean addParents, boolean skipDisabled) {
        List<FlowNode> list = new ArrayList<>();
        getStream(node, list, keepSubflowNode, skipDisabled);
        // Only a stream that starts inside a nested graph can continue outward; a stream in the
        // root graph is complete after the first walk.
        if (!list.isEmpty() && node.getGraph() != null && !node.getGraph().isRootGraph()) {
            FlowGraph g = node.getGraph();
            FlowNode last = list.get(list.size() - 1);
            // Climbs one graph level per pass while the earliest collected node is an in-tunnel of
            // the current graph, continuing upstream from that graph's parent node.
            while (g != null && !g.isRootGraph() && last.getModel() == TunnelNodeModel.inModel
                    && g.contains(last)) {
                FlowNode parent = g.getParentNode();
                // The parent node is added before its own predecessors so that, after the final
                // reverse, it comes after them and just before the inner nodes.
                if (addParents && (!skipDisabled || !parent.getModel().isDisabled())) {
                    list.add(parent);
                }
                FlowNode preParent = parent.getPreviousNode();
                if (preParent != null) {
                    getStream(preParent, list, keepSubflowNode, skipDisabled);
                }
                g = parent.getGraph();
                // Re-read after the outer walk, so the loop goes on only if the outer stream also
                // ends at an in-tunnel of the next graph up.
                last = list.get(list.size() - 1);
            }
        }
        // Nodes are collected from the given node backwards, so reversing puts the stream in
        // upstream-to-downstream order.
        Collections.reverse(list);
        return list;
    }

    /**
     * Adds nodes in a stream to the list.
     * 
     * @param node the FlowNode
     * @param list the List
     */
    private static void getStream(FlowNode node, List<FlowNode> list, boolean keepSubflowNode,
            boolean skipDisabled) {
        // A disabled node is skipped when skipDisabled is set, but its predecessors are still
        // walked.
        if (!skipDisabled || !node.getModel().isDisabled()) {
            list.add(node);
            // An open subflow's inner nodes come from its out node, which keeps the inner path in
            // the stream.
            if (node.getModel().isOpenSubflow()) {
                SubflowNodeModel sm = (SubflowNodeModel) node.getModel();
                if (!keepSubflowNode) {
                    // The subflow node is dropped again just after being added, so only its inner
                    // nodes stand for it.
                    list.remove(list.size() - 1);
                }
                getStream(sm.getOut(), list, keepSubflowNode, skipDisabled);
            }
        }
        // A subflow whose in and out are not connected starts a stream of its own, so nothing
        // upstream of it is collected.
        if (node.getModel().isSubflow()
                && !((SubflowNodeModel) node.getModel()).isInOutConnected()) {
            return;
        }
        FlowNode pre = node.getPreviousNode();
        if (pre != null) {
            getStream(pre, list, keepSubflowNode, skipDisabled);
        }
    }

    /**
     * Returns a stream (not include inner elements). This is faster than {@link
     * #getStream(FlowNode node, boolean, boolean, boolean)}.
     * 
     * @param node the FlowNode
     * @return a List of FlowNode (include node).
     */
    public static List<FlowNode> getStreamSimple(FlowNode node) {
        List<FlowNode> list = new ArrayList<>();
        getStreamSimple(node, list);
        Collections.reverse(list);
        return list;
    }

    /**
     * Adds nodes in a stream to the list. If multiple inputs exist, it obtains probably incorrect
     * result because it ignores failed inputs.
     * 
     * @param node the node
     * @param list a list
     */
    private static void getStreamSimple(FlowNode node, List<FlowNode> list) {
        list.add(node);
        // Same stop rule as the full walk: an unconnected subflow ends the stream.
        if (node.getModel().isSubflow()
                && !((SubflowNodeModel) node.getModel()).isInOutConnected()) {
            return;
        }
        FlowNode pre = node.getPreviousNode();
        if (pre != null) {
            getStreamSimple(pre, list);
        }
    }

    /**
     * Checks whether the edge is addable. The searching of cycle is performed only if the dest
     * has no input.
     * 
     * @return whether addable or not
     */
    public static boolean isEdgeAddable(FlowEdge edge) {
        FlowNode dest = edge.getDest();
        // A node accepts only one input, so a destination that already has an edge is refused
        // before any cycle search.
        if (dest.inDegree() > 0) {
            return false;
        }
        return checkLoop(edge.getSource(), dest);
    }

    /**
     * Checks loop in a subgraph of FlowNode.
     * 
     * @param source edge's source
     * @param dest edge's dest
     * @return whether no loop
     */
    public static boolean checkLoop(FlowNode source, FlowNode dest) {
        // An edge from a node to itself is a loop.
        if (source.equals(dest)) {
            return false;
        }
        // Refuses an edge that would duplicate an existing link from source to dest.
        if (dest.getPredecessors().contains(source)) {
            return false;
        }
        FlowNode now = source;
        // Walks up the single-input chain from source; reaching dest means the new edge would
        // close a loop.
        while (now.inDegree() > 0) {
            now = now.getPreviousNode();
            if (now.equals(dest)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a NodeSelectionInfo array of given array of FlowNode.
     * 
     * @param selection selected nodes
     * @param connectedOnly whether cluster should be connected with at least out or in
     * @return array of NodeSelectionInfo
     */
    public static NodeSelectionInfo[] getNodeSelectionInfos(FlowNode[] selection,
            boolean connectedOnly) {
        /* cluster */
        List<Set<FlowNode>> clusters = extractCluster(new HashSet<>(Arrays.asList(selection)));

        /* root */
        List<FlowNode> roots = new ArrayList<>();
        for (Set<FlowNode> cluster : clusters) {
            // Any member works as the start, since getSource walks back to the first node whose
            // predecessor lies outside the cluster.
            FlowNode root = getSource(cluster.iterator().next(), cluster);
            roots.add(root);
        }

        Set<NodeSelectionInfo> infos = new HashSet<>();

        for (int i = 0; i < clusters.size(); i++) {
            FlowNode root = roots.get(i);
            // With connectedOnly, a cluster with no input is skipped, as is a cluster with no
            // outside successor.
            if (connectedOnly && root.inDegree() == 0) {
                continue;
            }
            /* roots' preNode */
            FlowNode pre = null;
            // The condition reduces to root.inDegree() != 0 in the non-connected case; in the
            // connected case inDegree is already known to be nonzero.
            if (connectedOnly || (!connectedOnly && root.inDegree() != 0)) {
                pre = root.getPreviousNode();
            }
            /* ends */
            Set<FlowNode> posts = new HashSet<>();
            getOutOfNodes(root, posts, clusters.get(i));
            if (connectedOnly && posts.isEmpty()) {
                continue;
            }
            // A cluster without outside successors still gets one entry with a null out node, only
            // when connectedOnly is false.
            if (!connectedOnly && posts.isEmpty()) {
                NodeSelectionInfo info = new NodeSelectionInfo(pre, null, root);
                infos.add(info);
            } else {
                /* posts */
                for (FlowNode post : posts) {
                    NodeSelectionInfo info = new NodeSelectionInfo(pre, post, root);
                    infos.add(info);
                }
            }
        }
        return infos.toArray(new NodeSelectionInfo[0]);
    }

    /**
     * Returns the root node in the cluster.
     * 
     * @param node a node for starting searching
     * @param cluster the cluster (set of nodes)
     * @return the root node
     */
    public static FlowNode getSource(FlowNode node, Set<FlowNode> cluster) {
        if (node.inDegree() == 0) {
            return node;
        }
        FlowNode p = node.getPreviousNode();
        // Stops at the cluster boundary: the root is the first node whose predecessor is not
        // selected.
        if (cluster.contains(p)) {
            return getSource(p, cluster);
        }
        return node;
    }

    /**
     * Returns the end nodes that are out of the given cluster.
     * 
     * @param node a node which belongs to the cluster
     * @param ends the output set of endNodes
     * @param cluster the cluster
     */
    private static void getOutOfNodes(FlowNode node, Set<FlowNode> ends, Set<FlowNode> cluster) {
        if (node.outDegree() == 0) {
            return;
        }
        // Successors inside the cluster are followed; those outside are the out nodes.
        for (FlowNode n : (Set<FlowNode>) node.getSuccessors()) {
            if (cluster.contains(n)) {
                getOutOfNodes(n, ends, cluster);
            } else {
                ends.add(n);
            }

        }
    }

    /**
     * Returns a set of FlowNodes in a cluster that have no children, using in this cluster.
     * 
     * @param node the root node in the cluster
     * @param cluster the FlowNodes in the cluster
     * @return the set of the nodes that have no children
     */
    public static Set<FlowNode> getEndOfNodes(FlowNode node, Set<FlowNode> cluster) {
        Set<FlowNode> ends = new HashSet<>();
        getEndOfNodes(node, ends, cluster);
        return ends;
    }

    /**
     * Adds endNodes (nodes that have no children) to the Set.
     * 
     * @param node a node which belongs to the cluster
     * @param ends the output set of endNodes
     * @param cluster the cluster
     */
    private static void getEndOfNodes(FlowNode node, Set<FlowNode> ends, Set<FlowNode> cluster) {
        if (node.outDegree() == 0) {
            ends.add(node);
        } else {
            boolean traversed = false;
            for (FlowNode n : (Set<FlowNode>) node.getSuccessors()) {
                if (cluster.contains(n)) {
                    getEndOfNodes(n, ends, cluster);
                    traversed = true;
                }
            }
            // A node whose successors all lie outside the cluster counts as an end of the cluster.
            if (!traversed) {
                ends.add(node);
            }
        }
    }

    /**
     * Extracts clusters from the nodes and returns them.
     * 
     * @param nodes the nodes that will be extracted
     * @return list of clusters. cluster = a set of connected FlowNodes. cluster contains FlowNode
     *         and the nodes that have edges with the FlowNode.
     */
    public static List<Set<FlowNode>> extractCluster(Set<FlowNode> nodes) {
        List<Set<FlowNode>> clusters = new ArrayList<>();
        Set<FlowNode> copy = new HashSet<>(nodes);
        while (!copy.isEmpty()) {
            Set<FlowNode> cluster = new HashSet<>();
            // Breadth-first flood from an arbitrary remaining node over neighbours in both
            // directions; removing from copy on discovery keeps each node in exactly one cluster.
            FlowNode initNode = copy.iterator().next();
            copy.remove(initNode);
            cluster.add(initNode);
            Buffer buffer = new UnboundedFifoBuffer();
            buffer.add(initNode);
            while (!buffer.isEmpty()) {
                ArchetypeVertex n = (ArchetypeVertex) buffer.remove();
                for (FlowNode neighbor : (Set<FlowNode>) n.getNeighbors()) {
                    if (copy.contains(neighbor)) {
                        buffer.add(neighbor);
                        copy.remove(neighbor);
                        cluster.add(neighbor);
                    }
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    /**
     * Takes selected nodes from the graph and connects its nodes that were connected to the
     * selected nodes.
     * 
     * @param nodes selected nodes
     * @param keepEdge whether keep the edge which is between the nodes and its parent or not?
     *        (doesn't remain outer)
     * @param factory the factory instance
     * @param edit the edit that will be edit (inner operation)
     */
    public static void takeOut(FlowNode[] nodes, boolean keepEdge, UndoableEditFactory factory,
            CompoundEdit edit) {
        NodeSelectionInfo[] infos = getNodeSelectionInfos(nodes, false);
        for (NodeSelectionInfo info : infos) {
            takeOut(info, keepEdge, factory, edit);
        }
    }

    /**
     * Takes selected nodes from the graph and connects its nodes that were connected to the
     * selected nodes.
     * 
     * @param info NodeSelectionInfo
     * @param keepEdge whether keep the edge which is between the nodes and its parent or not?
     *        (doesn't remain outer)
     * @param factory the factory instance
     * @param edit the edit that will be edit (inner operation)
     */
    public static void takeOut(NodeSelectionInfo info, boolean keepEdge, UndoableEditFactory factory,
            CompoundEdit edit) {
        FlowGraph graph = info.getSource().getGraph();
        if (graph == null) {
            return;
        }
        // The incoming edge is removed only when keepEdge is false; each graph change is recorded
        // in the compound edit for undo.
        if (!keepEdge && info.getIn() != null) {
            Edge be = info.getIn().findEdge(info.getSource());
            // The edge may already be gone when several selection infos share it, so membership is
            // checked before removing.
            if (be != null && graph.getEdges().contains(be)) {
                graph.removeEdge(be);
                edit.addEdit(factory.createDeleteEdit(null, new FlowEdge[] {(FlowEdge) be}));
            }
        }
        if (info.getOut() != null) {
            FlowEdge outEdge = info.getOut().getInEdge();
            if (outEdge != null && graph.getEdges().contains(outEdge)) {
                graph.removeEdge(outEdge);
                edit.addEdit(factory.createDeleteEdit(null, new FlowEdge[] {outEdge}));
            }
            // Reconnects the in node directly to the out node to bridge the gap, only if that
            // keeps one input per node and no loop.
            if (info.getIn() != null) {
                FlowEdge e = new FlowEdge(info.getIn(), info.getOut());
                if (isEdgeAddable(e)) {
                    graph.addEdge(e);
                    edit.addEdit(factory.createAddEdgeEdit(new FlowEdge[] {e}));
                }
            }
        }
    }

    /**
     * @param cluster cluster
     * @return previous node of root in the cluster (can be null)
     */
    public static FlowNode getInOfCluster(Set<FlowNode> cluster) {
        return getRootOfCluster(cluster).getPreviousNode();
    }

    /**
     * @param cluster cluster
     * @return root node of the cluster
     */
    public static FlowNode getRootOfCluster(Set<FlowNode> cluster) {
        return getSource(cluster.iterator().next(), cluster);
    }

    /**
     * @param cluster cluster
     * @return end nodes of the cluster
     */
    public static Set<FlowNode> getEndsOfCluster(Set<FlowNode> cluster) {
        FlowNode root = getRootOfCluster(cluster);
        return getLastChildren(root, cluster);
    }

    /**
     * @param cluster cluster
     * @return out nodes of cluster
     */
    public static Set<FlowNode> getOutsOfCluster(Set<FlowNode> cluster) {
        Set<FlowNode> outs = new HashSet<>();
        Set<FlowNode> ends = getEndsOfCluster(cluster);
        for (FlowNode n : ends) {
            outs.addAll(n.getSuccessors());
        }
        return outs;
    }

    /**
     * Returns the set of last chidlren in the given node and cluster.
     * 
     * @param node the node
     * @param cluster the set of nodes
     * @return the set of last chidlren in the given node and cluster
     */
    public static Set<FlowNode> getLastChildren(FlowNode node, Set<FlowNode> cluster) {
        Set<FlowNode> nodes = new HashSet<>();
        getLastChildren(node, cluster, nodes);
        return nodes;
    }

    /**
     * Adds the last children in the cluster to the set.
     * 
     * @param node the node
     * @param cluster the cluster
     * @param set the dest set
     */
    private static void getLastChildren(FlowNode node, Set<FlowNode> cluster, Set<FlowNode> set) {
        if (node.outDegree() == 0) {
            set.add(node);
        } else {
            for (FlowNode n : (Set<FlowNode>) node.getSuccessors()) {
                if (cluster.contains(n)) {
                    getLastChildren(n, cluster, set);
                } else {
                    // A node with any successor outside the cluster is a last child, even if it
                    // has others inside.
                    set.add(node);
                }
            }
        }
    }

    /**
     * Future scope: The name of the method is not suitable.
     * 
     * @param node FlowNode
     * @return isHeadInNode
     */
    public static boolean isHeadInNode(FlowNode node) {
        FlowNode pre = node.getPreviousNode();
        // Follows predecessors to the head of the stream.
        while (pre != null) {
            node = pre;
            pre = node.getPreviousNode();
        }
        return node.getModel() == TunnelNodeModel.inModel;
    }

    /**
     * Checks familyship.
     * 
     * @param target node that can be descendant
     * @param ancestor the node
     * @return whether target is descendant of the ancestor
     */
    public static boolean isFamilyMember(FlowNode target, FlowNode ancestor) {
        FlowNode node = target;
        // Checks whether ancestor is target itself or one of target's parent nodes.
        while (node != null) {
            if (node.equals(ancestor)) {
                return true;
            }
            node = node.getParentNode();
        }
        if (target.equals(ancestor)) {
            return true;
        }
        // Also true when ancestor lies inside target's subflow, so the check works in both
        // directions.
        Set<FlowNode> all = getAllDescendants(target);
        if (all.contains(ancestor)) {
            return true;
        }
        return false;
    }

    /**
     * Returns all nodes that includes direct/indirect children.
     * 
     * @param graph FlowGraph
     * @return set of nodes
     */
    public static Set<FlowNode> getAllNodes(FlowGraph graph) {
        Set<FlowNode> all = new HashSet<>();
        Set<FlowNode> child = graph.getVertices();
        for (FlowNode c : child) {
            all.add(c);
            Set<FlowNode> grandChild = getAllDescendants(c);
            all.addAll(grandChild);
        }
        return all;
    }

    /**
     * Returns all nodes that includes direct/indirect children.
     * 
     * @param node the node
     * @return set of nodes (empty if the param node is not subflow node)
     */
    public static Set<FlowNode> getAllDescendants(FlowNode node) {
        if (node.getModel().isSubflow()) {
            return getAllDescendants((SubflowNodeModel) node.getModel());
        }
        return new HashSet<>();
    }

    /**
     * Returns all nodes that includes direct/indirect children.
     * 
     * @param model SubflowNodeModel
     * @return set of nodes
     */
    public static Set<FlowNode> getAllDescendants(SubflowNodeModel model) {
        Set<FlowNode> all = new HashSet<>();
        getAllDescendants(model, all);
        return all;

    }

    /**
     * Adds all nodes that includes direct/indirect children.
     * 
     * @param model SubflowNodeModel
     * @param set set of nodes
     */
    private static void getAllDescendants(SubflowNodeModel model, Set<FlowNode> set) {
        FlowGraph[] graphs = model.getGraphs();
        for (FlowGraph g : graphs) {
            Set<FlowNode> child = g.getVertices();
            for (FlowNode c : child) {
                set.add(c);
                if (c.getModel().isSubflow()) {
                    getAllDescendants((SubflowNodeModel) c.getModel(), set);
                }
            }
        }
    }

    /**
     * Searches FlowSegment of the sel.
     * 
     * @param sel the selection
     * @return the FlowSegment if the selection can be regarded as a FlowSegment
     */
    public static FlowSegment getFlowSegment(Set<FlowNode> sel) {
        if (sel.isEmpty()) {
            return null;
        }
        // A segment must be a single connected cluster with exactly one end.
        if (extractCluster(sel).size() > 1) {
            return null;
        }
        FlowNode root = getSource(sel.iterator().next(), sel);
        Set<FlowNode> ends = getEndOfNodes(root, sel);
        if (ends.size() > 1) {
            return null;
        }

        FlowNode end = ends.iterator().next();
        // A lone node forms a segment only if its model is executable.
        if (root == end && !root.getModel().isExecutable()) {
            return null;
        }
        return new FlowSegment(root, end);
    }

    /**
     * Returns the FlowSegment is executable or not.
     * 
     * @param part a segment of flow
     * @return whether the part is executable
     */
    public static boolean isExecutable(FlowSegment part) {
        if (part == null) {
            return false;
        }
        FlowNode end = part.getEnd();
        Optional<FlowModel> fm = end.getFlowModel();
        // Without a flow model there is no recorded state, so the segment counts as executable.
        if (!fm.isPresent()) {
            return true;
        }
        FlowState cr = fm.get().getState();
        FlowNode n = end;
        // Checks errors on every node from end back to start; any non-executable error blocks the
        // segment.
        while (n != null) {
            List<FlowError> errors = cr.getError(n);
            if (errors != null) {
                for (FlowError e : errors) {
                    if (!e.isExecutable()) {
                        return false;
                    }
                }
            }
            if (part.getStart().equals(n)) {
                break;
            }
            n = n.getPreviousNode();
        }
        return true;
    }

    /**
     * Sorts Flow in a smarter way and returns a map of node. The map contains how to sort the
     * flow.
     * 
     * @param nodes the nodes
     * @param layout the layout
     * 
     * @return map the sort order
     */
    public static Map<FlowNode, Integer> smartSortMap(Collection<FlowNode> nodes,
            FlowLayout layout) {
        List<FlowNode> nodeList = smartSort(nodes, layout);
        Map<FlowNode, Integer> result = new HashMap<>(nodeList.size());
        for (int i = 0; i < nodeList.size(); i++) {
            result.put(nodeList.get(i), i);
        }
        return result;
    }

    /**
     * Sorts Flow in a smarter way and returns a list of node order.
     * 
     * @param nodes the nodes
     * @param layout the layout
     * 
     * @return list the sort order
     */
    public static List<FlowNode> smartSort(Collection<FlowNode> nodes, FlowLayout layout) {
        List<FlowNode> sorted = new ArrayList<>(nodes.size());
        // Each node with no input starts a cluster; clusters are emitted in location order of
        // their roots.
        Set<FlowNode> roots = getRootNodes(nodes);
        List<FlowNode> sortedRootNodes = sortByLocation(roots, layout);
        for (FlowNode root : sortedRootNodes) {
            sorted.addAll(sortCluster(root, layout));
        }
        return sorted;
    }

    /**
     * Returns root nodes of given nodes.
     * 
     * @param nodes the nodes
     * @return root nodes
     */
    public static Set<FlowNode> getRootNodes(Collection<FlowNode> nodes) {
        Set<FlowNode> roots = new HashSet<>();
        for (FlowNode node : nodes) {
            if (node.inDegree() == 0) {
                roots.add(node);
            }
        }
        return roots;
    }

    /**
     * Sorts the nodes by the location.
     * 
     * @param nodes the nodes
     * @param layout the layout
     * @return sorted list
     */
    public static List<FlowNode> sortByLocation(Collection<FlowNode> nodes, FlowLayout layout) {
        List<FlowNode> nodeList = new ArrayList<>(nodes);
        Collections.sort(nodeList, layout.getLayoutNodeComparator());
        return nodeList;
    }

    /**
     * Sorts nodes in a cluster. The sort algorithm is like this.<br>
     * 1. Push the root to [stack].<br>
     * 2. Pop a node from [stack], then remember it. (if stack is empty, return the result.)<br>
     * 3. Find all next nodes of the popped node. These nodes are child.<br>
     * 4. Sort all child nodes by location then push them to stack in reverse order.<br>
     * 5. Go to 2.
     * 
     * @param root the root node. It is first node in the return list.
     * @param layout the layout
     * @return the nodes in a cluster is sorted like a flow.
     */
    public static List<FlowNode> sortCluster(FlowNode root, FlowLayout layout) {
        List<FlowNode> result = new ArrayList<>();
        Deque<FlowNode> stack = new ArrayDeque<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            FlowNode current = stack.pop();
            result.add(current);
            Set<FlowNode> children = current.getNexts();
            if (!children.isEmpty()) {
                List<FlowNode> sortedChildren = sortByLocation(children, layout);
                // Pushing children in reverse makes the first by location pop next, giving a
                // depth-first order.
                for (int i = sortedChildren.size() - 1; i >= 0; i--) {
                    stack.push(sortedChildren.get(i));
                }
            }
        }
        return result;
    }

}
