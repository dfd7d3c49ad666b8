/*
 * Static graph helpers for the flow editor. They read a node's upstream chain and join its
 * commands, test whether an edge keeps each node to one input without closing a loop, split a
 * selection into connected clusters, and splice selected runs out of their paths. Every graph
 * change is also recorded as an undoable edit in the caller's CompoundEdit, built by
 * UndoableEditFactory. NodeSelectionInfo carries the entry node, exit node and cluster head
 * between the cluster analysis and the splicing step.
 */
package com.cysalix.rflow.flow;

import com.cysalix.rflow.flow.model.FlowEdge;
import com.cysalix.rflow.flow.model.FlowGraph;
import com.cysalix.rflow.flow.model.FlowNode;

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

	/**
	 * Returns the chain ending at the given node, ordered from its most upstream node down to it;
	 * for A->B->C, getStream(C) gives [A, B, C].
	 */
	public static List<FlowNode> getStream(FlowNode node) {
		List<FlowNode> stream = new ArrayList<FlowNode>();
		getStream(node, stream);
		return stream;
	}

	private static void getStream(FlowNode node, List<FlowNode> stream) {
		// Prepending as recursion climbs keeps upstream nodes first; the climb stops at a node
		// with zero or several in-edges.
		stream.add(0, node);
		Set<Edge> inEdge = node.getInEdges();
		if (inEdge.size() == 1) {
			Edge e = inEdge.iterator().next();
			getStream((FlowNode) e.getOpposite(node), stream);
		}
		return;
	}

	public static String getCommandFromStream(List<FlowNode> stream) {
		StringBuffer sb = new StringBuffer();
		for (FlowNode node : stream) {
			sb.append(node.getModel().getCommand());
			// Adds a newline only when the text does not already end with one, so "ls" then "wc\n"
			// gives "ls\nwc\n"; an empty first command adds nothing.
			if (sb.length() > 0 && !sb.substring(sb.length() - 1).equals("\n")) {
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * An edge is allowed only if its destination has no input yet and the source's upstream chain
	 * never reaches the destination.
	 */
	public static boolean isEdgeAddable(FlowEdge edge) {
		Vertex dest = edge.getDest();
		if (dest.getPredecessors().size() > 0)
			return false;

		return checkLoop(edge.getSource(), dest);
	}

	/**
	 * Unlike isEdgeAddable, this clears every existing in-edge of the destination first and
	 * records them as one delete edit. The edges stay removed even when the loop check then
	 * returns false.
	 */
	public static boolean makeEdgeAddable(FlowEdge edge, FlowViewer viewer,
			CompoundEdit edit) {
		Vertex dest = edge.getDest();
		if (dest.getPredecessors().size() > 0) {
			FlowGraph graph = (FlowGraph) dest.getGraph();
			Set<FlowEdge> edges = new HashSet<FlowEdge>();
			for (Object inEdge : dest.getInEdges()) {
				FlowEdge e = (FlowEdge) inEdge;
				graph.removeEdge(e);
				edges.add(e);
			}
			edit.addEdit(viewer.undoableEditFactory.createDeleteEdit(null,
					edges.toArray(new FlowEdge[0])));
		}
		return checkLoop(edge.getSource(), dest);
	}

	/**
	 * Follows only the first predecessor at each step, which is enough when every node has at most
	 * one input.
	 */
	private static boolean checkLoop(Vertex src, Vertex dest) {

		if (src.equals(dest))
			return false;
		while (src.getPredecessors().size() > 0) {
			src = (Vertex) src.getPredecessors().iterator().next();
			if (src.equals(dest))
				return false;
		}
		return true;
	}

	/**
	 * For each cluster whose head has a predecessor outside the selection, emits one info per exit
	 * node, pairing that predecessor, the exit and the head. The set collapses duplicate triples.
	 */
	public static NodeSelectionInfo[] getNodeSelectionInfos(FlowNode[] nodes) {
		Set<FlowNode> nodeSet = new HashSet<FlowNode>(Arrays.asList(nodes));
		List<Set<FlowNode>> clusters = FlowUtil.extractCluster(nodeSet);
		List<FlowNode> sources = new ArrayList<FlowNode>();
		for (Set<FlowNode> cluster : clusters) {
			// Any member works as a start, because getSource walks upward until it leaves the
			// cluster.
			FlowNode aNode = cluster.iterator().next();
			sources.add(getSource(aNode, cluster));
		}
		Set<NodeSelectionInfo> infoSet = new HashSet<NodeSelectionInfo>();
		for (int i = 0; i < clusters.size(); i++) {
			FlowNode src = sources.get(i);
			if (src.getPredecessors().isEmpty())
				continue;
			FlowNode in = (FlowNode) src.getPredecessors().iterator().next();
			if (in == null)
				continue;
			Set<FlowNode> outs = new HashSet<FlowNode>();
			getOutOfNodes(src, outs, clusters.get(i));
			if (outs.isEmpty())
				continue;
			for (FlowNode out : outs) {
				infoSet.add(new NodeSelectionInfo(in, out, src));
			}
		}

		return infoSet.toArray(new NodeSelectionInfo[0]);
	}

	/**
	 * Climbs through first predecessors while they stay inside the set; returns the last node
	 * still inside, or a node with no predecessor.
	 */
	private static FlowNode getSource(FlowNode target, Set<FlowNode> nodes) {
		if (target.getPredecessors().isEmpty())
			return target;
		FlowNode source = (FlowNode) target.getPredecessors().iterator().next();
		if (nodes.contains(source)) {
			return getSource(source, nodes);
		} else {
			return target;
		}
	}

	/**
	 * Collects successors outside the set that are reached by descending through set members;
	 * nodes inside the set are walked, never added.
	 */
	private static void getOutOfNodes(FlowNode target, Set<FlowNode> out,
			Set<FlowNode> nodes) {

		if (target.getSuccessors().isEmpty())
			return;
		for (Object successor : target.getSuccessors()) {
			FlowNode dest = (FlowNode) successor;
			if (nodes.contains(dest)) {
				getOutOfNodes(dest, out, nodes);
			} else {
				out.add(dest);
			}
		}

	}

	/**
	 * 指定したノードを、隣接するノード同士でつながったクラスターに分ける。
	 */
	public static List<Set<FlowNode>> extractCluster(Set<FlowNode> nodes) {
		// Breadth-first search over neighbours in both directions, limited to the given nodes;
		// nodes outside the set never join or bridge a cluster.
		List<Set<FlowNode>> clusters = new ArrayList<Set<FlowNode>>();
		// make private copy
		HashSet<FlowNode> unvisitedVertices = new HashSet<FlowNode>(nodes);
		// while there are vertices not in a weak component
		// pick an unvisited vertex v as root
		while (!unvisitedVertices.isEmpty()) {
			Set<FlowNode> weakComponentSet = new HashSet<FlowNode>();
			ArchetypeVertex currentVertex;
			FlowNode root = (FlowNode) unvisitedVertices.iterator().next();
			unvisitedVertices.remove(root);
			weakComponentSet.add(root);

			// construct a weak component containing v
			Buffer queue = new UnboundedFifoBuffer();
			queue.add(root);

			while (!queue.isEmpty()) {
				currentVertex = (ArchetypeVertex) queue.remove();
				Set neighbors = currentVertex.getNeighbors();

				for (Iterator nIt = neighbors.iterator(); nIt.hasNext();) {
					FlowNode neighbor = (FlowNode) nIt.next();
					// Removing a node from the unvisited set as it is queued keeps it out of the
					// queue a second time.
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

	/**
	 * 指定したノードを個別のパスから外す。
	 * 
	 * @param nodes
	 *            パスから外されるノード
	 * @param brunch
	 *            外されるノードに繋がれた分岐を、外されるノードの両隣に含めるかどうか。 true…含める false…含めない
	 * @param factory
	 *            UndoableEdit生成用ファクトリー。
	 * @param edit
	 *            ここにUndoableEditを追加していく
	 */
	public static void takeOut(FlowNode[] nodes, boolean brunch,
			UndoableEditFactory factory, CompoundEdit edit) {
		NodeSelectionInfo[] infos = getNodeSelectionInfos(nodes);
		for (NodeSelectionInfo info : infos) {
			takeOut(info, brunch, factory, edit);
		}
	}

	public static void takeOut(NodeSelectionInfo info, boolean brunch,
			UndoableEditFactory factory, CompoundEdit edit) {
		// When brunch is false, the edge from the entry node into the head is cut. The first
		// in-edge of the exit node is cut in either case, and entry is then joined straight to
		// exit if isEdgeAddable allows it.
		FlowGraph graph = (FlowGraph) info.getSource().getGraph();
		if (!brunch) {
			Edge e1 = info.getIn().findEdge(info.getSource());
			// Checking graph membership skips edges already removed by an earlier info in the same
			// takeOut loop.
			if (e1 != null && graph.getEdges().contains(e1)) {
				graph.removeEdge(e1);
				edit.addEdit(factory.createDeleteEdit(null,
						new FlowEdge[] { (FlowEdge) e1 }));
			}
		}
		Set inSet = info.getOut().getInEdges();
		if (!inSet.isEmpty()) {
			Edge e2 = (Edge) inSet.iterator().next();
			if (graph.getEdges().contains(e2)) {
				graph.removeEdge(e2);
				edit.addEdit(factory.createDeleteEdit(null,
						new FlowEdge[] { (FlowEdge) e2 }));
			}
		}
		FlowEdge newEdge1 = new FlowEdge(info.getIn(), info.getOut());
		if (isEdgeAddable(newEdge1)) {
			graph.addEdge(newEdge1);
			edit.addEdit(factory.createAddEdgeEdit(new FlowEdge[] { newEdge1 }));
		}
	}

	/**
	 * Returns the given nodes plus all of their descendants. The result set also marks visited
	 * nodes, so shared descendants and cycles are expanded only once.
	 */
	public static Set<FlowNode> getChildren(FlowNode[] parents) {
		Set<FlowNode> children = new HashSet<FlowNode>();
		HashSet<FlowNode> currentNodes = new HashSet<FlowNode>(Arrays.asList(parents));

		while (!currentNodes.isEmpty()) {
			FlowNode node = currentNodes.iterator().next();
			currentNodes.remove(node);
			if (!children.contains(node)) {
				children.add(node);
				for (Object successor : node.getSuccessors()) {
					FlowNode child = (FlowNode) successor;
					currentNodes.add(child);
				}
			}
		}
		return children;
	}
}
