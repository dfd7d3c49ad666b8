/*
 * Static helpers for flow graphs in which a node takes only one input edge. One group walks a
 * node's upstream chain, across open subflows and from tunnel in-nodes up into parent graphs, and
 * turns that chain into command text with optional '#' comment lines. Another group checks or
 * prepares a new edge so that no cycle forms and the single input holds, and records each removal
 * in a CompoundEdit. A third splits a node selection into connected clusters with their entry and
 * exit nodes, so the selection can be taken out and its neighbours joined again.
 */
package com.cysalix.rflow.flow;

import com.cysalix.rflow.flow.model.FlowEdge;
import com.cysalix.rflow.flow.model.FlowGraph;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.node.base.SubflowNodeModel;
import com.cysalix.rflow.node.base.TunnelNodeModel;

import edu.uci.ics.jung.graph.ArchetypeVertex;
import edu.uci.ics.jung.graph.Edge;
import edu.uci.ics.jung.graph.Vertex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.undo.CompoundEdit;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.buffer.UnboundedFifoBuffer;

public class FlowUtil {
	public static List<FlowNode> getStream(FlowNode node) {
		return getStream(node, false, false);
	}

	/**
	 * Returns the chain from its head down to node, in run order, because getStream2 prepends each
	 * node. If the chain starts at a tunnel in-node inside a subflow, the walk climbs to the
	 * parent graph and goes on from the subflow node's single predecessor. withHalfwayParent also
	 * prepends each subflow node it crosses.
	 */
	public static List<FlowNode> getStream(FlowNode node, boolean withParent,
			boolean withHalfwayParent) {
		List<FlowNode> stream = new ArrayList<FlowNode>();
		getStream2(node, stream, withParent);
		if ( !node.getGraph().isRootGraph()) {
			FlowGraph g = node.getGraph();
			while ( !g.isRootGraph()) {
				if (stream.get(0).getModel() != TunnelNodeModel.inModel)
					break;
				FlowNode next = g.getParentNode();
				if (withHalfwayParent)
					stream.add(0, next);
				// With no predecessor or several, the chain upstream is ambiguous, so nothing
				// outside is added.
				if (next.getPredecessors().size() == 1) {
					next = (FlowNode) next.getPredecessors().iterator().next();
					getStream2(next, stream, withParent);
				}
				g = g.getParentNode().getGraph();
			}
		}
		return stream;
	}

	public static List<FlowNode> getStreamSimple(FlowNode node) {
		List<FlowNode> stream = new ArrayList<FlowNode>();
		getStream(node, stream);
		return stream;
	}

	/**
	 * This is the same backward walk as getStream2, but it never enters open subflows.
	 */
	private static void getStream(FlowNode node, List<FlowNode> stream) {
		stream.add(0, node);
		if (node.getModel().isSubflow()
				&& !((SubflowNodeModel) node.getModel()).isInOutConnected())
			return;
		Set<Edge> inEdge = node.getInEdges();
		if (inEdge.size() == 1) {
			Edge e = (Edge) inEdge.iterator().next();
			getStream((FlowNode) e.getOpposite(node), stream);
		}
	}

	/**
	 * The walk stops at a node with zero or several in-edges. For example, A -> S, where S is open
	 * with in -> x -> out inside, gives [A, in, x, out]. With withParent set it gives [A, in, x,
	 * out, S], because S is prepended before the inner chain. Both results assume that S is in-out
	 * connected.
	 */
	private static void getStream2(FlowNode node, List<FlowNode> stream,
			boolean withParent) {
		stream.add(0, node);
		if (node.getModel().isOpenSubflow()) {
			SubflowNodeModel model = (SubflowNodeModel) node.getModel();
			if ( !withParent)
				stream.remove(0);
			getStream2(model.getOut(), stream, withParent);
		}
		// A subflow whose input does not reach its output ends the chain here.
		if (node.getModel().isSubflow()
				&& !((SubflowNodeModel) node.getModel()).isInOutConnected())
			return;
		Set<Edge> inEdge = node.getInEdges();
		if (inEdge.size() == 1) {
			Edge e = (Edge) inEdge.iterator().next();
			getStream2((FlowNode) e.getOpposite(node), stream, withParent);
		}
	}

	public static String getFlowCommand(FlowNode node) {
		return getFlowCommand(node, false, false, false);
	}

	public static String getFlowCommand(FlowNode node, boolean withParent,
			boolean withHalfwayParent, boolean comment) {
		return getCommandFromStream(getStream(node, withParent,
				withHalfwayParent), comment);
	}

	public static String getCommandFromStream(List<FlowNode> stream,
			boolean comment) {
		StringBuffer sb = new StringBuffer();
		for (FlowNode node : stream) {
			if (comment) {
				String commentStr = node.getProperty().getComment();
				if (commentStr != null && commentStr.length() > 0) {
					// The limit of -1 keeps trailing empty parts, so the loop can drop only the
					// last one. A comment of "a", newline, "b", newline gives "#a" and "#b" lines,
					// while a blank line in the middle still becomes "#".
					String[] lines = commentStr.split("\n", -1);
					for (int i = 0; i < lines.length; i++) {
						if (i == lines.length - 1 && lines[i].equals("")) break;
						sb.append('#' + lines[i] + '\n');
					}
				}
			}
			if (node.getModel().hasCommand())
				sb.append(node.getModel().getCommandNewline());
		}
		return sb.toString();
	}

	/**
	 * The destination must have no input yet, and checkLoop must find no cycle.
	 */
	public static boolean isEdgeAddable(FlowEdge edge) {
		Vertex dest = edge.getDest();
		if (dest.getPredecessors().size() > 0)
			return false;
		else
			return checkLoop(edge.getSource(), dest);
	}

	/**
	 * Edges out of a tunnel out-node or into a tunnel in-node are refused. If checkLoop refuses
	 * but an edge dest -> src exists, that edge is removed and the method goes on. All other
	 * inputs of dest are then removed. Each removal is recorded in edit so it can be undone. The
	 * caller still has to add the edge itself.
	 */
	public static boolean makeEdgeAddable(FlowEdge edge, FlowViewer viewer,
			CompoundEdit edit) {
		FlowNode src = (FlowNode) edge.getSource();
		if (src.getModel() == TunnelNodeModel.outModel) return false;
		FlowNode dest = (FlowNode) edge.getDest();
		if (dest.getModel() == TunnelNodeModel.inModel) return false;
		boolean isAddable = checkLoop(src, dest);
		if ( !isAddable && dest.getSuccessors().contains(src)) {
			FlowEdge revEdge = (FlowEdge) dest.findEdge(src);
			if (revEdge == null) return false;
			dest.getGraph().removeEdge(revEdge);
			edit.addEdit(viewer.undoableEditFactory.createDeleteEdit(null,
					new FlowEdge[] {revEdge}));
		} else if ( !isAddable) {
			return false;
		}
		// remove edge which will be deleted by inserting the new one.
		if (dest.getPredecessors().size() > 0) {
			FlowGraph graph = dest.getGraph();
			Set<FlowEdge> edges = new HashSet<FlowEdge>();
			for (Object o : dest.getInEdges()) {
				FlowEdge e = (FlowEdge) o;
				graph.removeEdge(e);
				edges.add(e);
			}
			edit.addEdit(viewer.undoableEditFactory.createDeleteEdit(null,
					edges.toArray(new FlowEdge[0])));
			return true;
		}
		return true;
	}

	/**
	 * Returns false for a self-edge, for a duplicate edge, or when dest is found by following
	 * src's first predecessor upward. It returns true when that path ends. Following only one
	 * predecessor is enough because each node keeps one input.
	 */
	private static boolean checkLoop(Vertex src, Vertex dest) {
		if (src.equals(dest)) return false;
		if (dest.getPredecessors().contains(src)) return false;
		for (;;) {
			if (src.getPredecessors().size() > 0) {
				src = (Vertex) src.getPredecessors().iterator().next();
				if (src.equals(dest)) return false;
			} else
				return true;
		}
	}

	/**
	 * Each cluster is described by its source, its outside predecessor `in` (or null), and each
	 * outside node reached from it, giving one info per out. With connected set, clusters that
	 * lack an in or any out are skipped.
	 */
	public static NodeSelectionInfo[] getNodeSelectionInfos(FlowNode[] nodes,
			boolean connected) {
		Set<FlowNode> nodeSet = new HashSet<FlowNode>(Arrays.asList(nodes));
		List<Set<FlowNode>> clusters = extractCluster(nodeSet);
		List<FlowNode> sources = new ArrayList<FlowNode>();
		for (Set<FlowNode> cluster : clusters) {
			FlowNode aNode = cluster.iterator().next();
			sources.add(getSource(aNode, cluster));
		}
		Set<NodeSelectionInfo> infoSet = new HashSet<NodeSelectionInfo>();
		for (int i = 0; i < clusters.size(); i++) {
			FlowNode src = sources.get(i);
			if (connected && src.getPredecessors().isEmpty()) continue;
			FlowNode in;
			if ( !connected && src.getPredecessors().isEmpty())
				in = null;
			else
				in = (FlowNode) src.getPredecessors().iterator().next();
			Set<FlowNode> outs = new HashSet<FlowNode>();
			getOutOfNodes(src, outs, clusters.get(i));
			if (connected && outs.isEmpty()) continue;
			if ( !connected && outs.isEmpty()) {
				infoSet.add(new NodeSelectionInfo(in, null, src));
			} else {
				for (FlowNode out : outs) {
					infoSet.add(new NodeSelectionInfo(in, out, src));
				}
			}
		}
		return infoSet.toArray(new NodeSelectionInfo[0]);
	}

	/**
	 * For the chain a -> b -> c with nodes {b, c}, getSource(c) climbs to b and returns b.
	 */
	public static FlowNode getSource(FlowNode target, Set<FlowNode> nodes) {
		if (target.getPredecessors().isEmpty()) return target;
		FlowNode source = (FlowNode) target.getPredecessors().iterator()
				.next();
		if (nodes.contains(source))
			return getSource(source, nodes);
		else
			return target;
	}

	/**
	 * Collects each successor outside nodes, reached through members depth-first.
	 */
	private static void getOutOfNodes(FlowNode target, Set<FlowNode> out,
			Set<FlowNode> nodes) {
		if (target.getSuccessors().isEmpty()) return;
		for (Object o : target.getSuccessors()) {
			FlowNode dest = (FlowNode) o;
			if (nodes.contains(dest)) {
				getOutOfNodes(dest, out, nodes);
			} else
				out.add(dest);
		}
	}

	public static Set<FlowNode> getEndOfNodes(FlowNode sourceOfNodes,
			Set<FlowNode> nodes) {
		Set<FlowNode> end = new HashSet<FlowNode>();
		getEndOfNodes(sourceOfNodes, end, nodes);
		return end;
	}

	/**
	 * A member counts as an end when it has no successor inside nodes.
	 */
	private static void getEndOfNodes(FlowNode target, Set<FlowNode> end,
			Set<FlowNode> nodes) {
		if (target.getSuccessors().isEmpty()) {
			end.add(target);
			return;
		}
		boolean hit = false;
		for (Object o : target.getSuccessors()) {
			FlowNode dest = (FlowNode) o;
			if (nodes.contains(dest)) {
				getEndOfNodes(dest, end, nodes);
				hit = true;
			}
		}
		if ( !hit) {
			end.add(target);
		}
	}

	/**
	 * Runs a breadth-first search over neighbours in both directions, limited to nodes, so each
	 * set is one weakly connected part. Empty input gives an empty list.
	 */
	public static List<Set<FlowNode>> extractCluster(Set<FlowNode> nodes) {
		List<Set<FlowNode>> clusters = new ArrayList<Set<FlowNode>>();
		HashSet<FlowNode> unvisitedVertices = new HashSet<FlowNode>(nodes);
		while ( !unvisitedVertices.isEmpty()) {
			Set<FlowNode> weakComponentSet = new HashSet<FlowNode>();
			FlowNode root = unvisitedVertices.iterator().next();
			unvisitedVertices.remove(root);
			weakComponentSet.add(root);

			// setup queue
			Buffer queue = new UnboundedFifoBuffer(); // holds vertices to
			// traverse
			queue.add(root);
			while ( !queue.isEmpty()) {
				ArchetypeVertex currentVertex = (ArchetypeVertex) queue
						.remove();
				Set neighbors = currentVertex.getNeighbors();
				for (Iterator nIt = neighbors.iterator(); nIt.hasNext();) {
					FlowNode neighbor = (FlowNode) nIt.next();
					if (unvisitedVertices.contains(neighbor)) {
						queue.add(neighbor);
						unvisitedVertices.remove(neighbor);
						weakComponentSet.add(neighbor);
					}
				}
			}
			clusters.add(weakComponentSet);
		}
		return clusters;
	}

	public static void takeOut(FlowNode[] nodes, boolean branch,
			UndoableEditFactory factory, CompoundEdit edit) {
		NodeSelectionInfo[] infos = FlowUtil.getNodeSelectionInfos(nodes, false);
		for (NodeSelectionInfo info : infos)
			takeOut(info, branch, factory, edit);
	}

	/**
	 * Removes the edge in -> source unless branch is set, removes out's input edge, and then adds
	 * in -> out if isEdgeAddable allows. With branch set, the cluster stays attached to in as a
	 * side branch.
	 */
	public static void takeOut(NodeSelectionInfo info, boolean branch,
			UndoableEditFactory factory, CompoundEdit edit) {
		FlowGraph graph = info.getSource().getGraph();
		if ( !branch && info.getIn() != null) {
			Edge e1 = info.getIn().findEdge(info.getSource());
			// Infos from one cluster share this edge, and the contains check stops it from being
			// removed twice.
			if (e1 != null && graph.getEdges().contains(e1)) {
				graph.removeEdge(e1);
				edit.addEdit(factory.createDeleteEdit(null,
						new FlowEdge[] {(FlowEdge) e1}));
			}
		}
		if (info.getOut() != null) {
			Set inSet = info.getOut().getInEdges();
			if ( !inSet.isEmpty()) {
				Edge e2 = (Edge) inSet.iterator().next();
				if (graph.getEdges().contains(e2)) {
					graph.removeEdge(e2);
					edit.addEdit(factory.createDeleteEdit(null,
							new FlowEdge[] {(FlowEdge) e2}));
				}
			}
			if (info.getIn() != null) {
				FlowEdge newEdge1 = new FlowEdge(info.getIn(), info.getOut());
				if (isEdgeAddable(newEdge1)) {
					graph.addEdge(newEdge1);
					edit.addEdit(factory
							.createAddEdgeEdit(new FlowEdge[] {newEdge1}));
				}
			}
		}
	}

	/**
	 * Returns the parents plus every node reachable downstream. The children set also serves as
	 * the visited set, so shared nodes and cycles are handled only once.
	 */
	public static Set<FlowNode> getChildren(FlowNode[] parents) {
		Set<FlowNode> children = new HashSet<FlowNode>();
		HashSet<FlowNode> currentNodes = new HashSet<FlowNode>(Arrays
				.asList(parents));
		while ( !currentNodes.isEmpty()) {
			FlowNode node = currentNodes.iterator().next();
			currentNodes.remove(node);
			if ( !children.contains(node)) {
				children.add(node);
				for (Object o : node.getSuccessors()) {
					FlowNode child = (FlowNode) o;
					currentNodes.add(child);
				}
			}
		}
		return children;
	}

	public static Set<FlowNode> getLastChildren(FlowNode target,
			Set<FlowNode> nodes) {
		Set<FlowNode> set = new HashSet<FlowNode>();
		getLastChildren(target, nodes, set);
		return set;
	}

	/**
	 * Unlike getEndOfNodes, this collects target as soon as any one successor lies outside nodes.
	 */
	private static void getLastChildren(FlowNode target, Set<FlowNode> nodes,
			Set<FlowNode> last) {
		if (target.getSuccessors().isEmpty()) {
			last.add(target);
			return;
		}
		for (Object o : target.getSuccessors()) {
			FlowNode dest = (FlowNode) o;
			if (nodes.contains(dest)) {
				getLastChildren(dest, nodes, last);
			} else
				last.add(target);
		}
	}

	/**
	 * Climbs single-predecessor links and reports whether the head of the chain is a tunnel
	 * in-node.
	 */
	public static boolean isHeadInNode(FlowNode node) {
		Set<FlowNode> pre = node.getPredecessors();
		while (pre.size() == 1) {
			node = (FlowNode) pre.iterator().next();
			pre = node.getPredecessors();
		}
		if (node.getModel() == TunnelNodeModel.inModel)
			return true;
		else
			return false;
	}
	
	public static Set<FlowNode> getAllDescendants(SubflowNodeModel model) {
		Set<FlowNode> set = new HashSet<FlowNode>();
		getAllDescendants(model, set);
		return set;
	}

	/**
	 * Descends into nested subflows at every depth.
	 */
	private static void getAllDescendants(SubflowNodeModel model, Set<FlowNode> set) {
		for (FlowGraph g : model.getGraphs()){
			for (Object o : g.getVertices()) {
				FlowNode fn = (FlowNode) o;
				set.add(fn);
				if (fn.getModel().isSubflow())
					getAllDescendants((SubflowNodeModel) fn.getModel(),set);
			}
		}
	}
}
