/*
 * Adapts the subflow structure of a flow to Swing's TreeNode so a JTree can show it. Each node
 * collects and sorts the subflow vertices of its layouts once, when built, and keeps only those
 * flow nodes. Child HierarchyNodes are created anew on each getChildAt or children call and hold a
 * link to their parent. Because child objects differ between calls, equality and hashing go by the
 * wrapped flow node, and getPath rebuilds the route from the parent chain.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.node.base.SubflowNodeModel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class HierarchyNode implements TreeNode {
	private FlowNode flowNode;
	/**
	 * Subflow vertices of this node's layouts, sorted by title; fixed after construction, so later
	 * graph changes need a new root.
	 */
	private FlowNode[] children;
	private HierarchyNode parent;

	public HierarchyNode(ViewLayout root) {
		this(null, null, root);
	}

	public HierarchyNode(FlowNode flowNode, HierarchyNode parent) {
		this(flowNode, parent, null);
	}

	private HierarchyNode(FlowNode flowNode, HierarchyNode parent,
			ViewLayout rootLayout) {
		this.flowNode = flowNode;
		this.parent = parent;

		// layouts to scan: the given root layout, or the layouts of the subflow
		ViewLayout[] layouts = rootLayout != null ? new ViewLayout[] { rootLayout }
				: ((SubflowNodeModel) flowNode.getModel()).getLayouts();

		// list nodes 
		List<FlowNode> list = new ArrayList<FlowNode>();
		for (ViewLayout layout : layouts) {
			@SuppressWarnings("unchecked")
			Set<FlowNode> nodes = (Set<FlowNode>) (Set<?>) layout.getGraph().getVertices();
			for (FlowNode node : nodes) {
				if (node.getModel().isSubflow()) {
					list.add(node);
				}
			}
		}

		// save and sort
		this.children = list.toArray(new FlowNode[] {});
		// Titles are compared in lower case: "beta", "Alpha", "gamma" sort as Alpha, beta, gamma;
		// the object sort is stable, so equal titles keep vertex-set order.
		Arrays.sort(children, new TitleCompartor());
	}

	public FlowNode getFlowNode() {
		return flowNode;
	}

	public boolean isRoot() {
		return parent == null;
	}

	public TreePath getPath() {
		Deque<HierarchyNode> deque = new ArrayDeque<HierarchyNode>();
		HierarchyNode node = this;
		while (node != null) {
			// Adding each ancestor at the front puts the root first, as TreePath expects.
			deque.addFirst(node);
			node = (HierarchyNode) node.getParent();
		}
		return new TreePath(deque.toArray(new HierarchyNode[] {}));
	}
	
	
	@Override
	public Enumeration children() {
		Vector<TreeNode> v = new Vector<TreeNode>();
		for (FlowNode child : children) {
			HierarchyNode treeNode = new HierarchyNode(child, this);
			v.add(treeNode);
		}
		return v.elements();
	}

	@Override
	public boolean getAllowsChildren() {
		return true;
	}

	@Override
	public TreeNode getChildAt(int childIndex) {
		// Returns a new object on each call, so callers must compare children with equals, not
		// identity.
		return new HierarchyNode(children[childIndex], this);
	}

	@Override
	public int getChildCount() {
		return children.length;
	}

	@Override
	public int getIndex(TreeNode node) {
		HierarchyNode treeNode = (HierarchyNode) node;
		for (int i = 0; i < children.length; ++i) {
			// Matched by flow node identity; the result is -1 when the node is not a child here.
			if (children[i] == treeNode.getFlowNode()) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public TreeNode getParent() {
		return parent;
	}

	@Override
	public boolean isLeaf() {
		return getChildCount() == 0;
	}
	
	
	
	/* ----------------------------------------------------------------- *
	 * private class
	 * ----------------------------------------------------------------- */

	private final static class TitleCompartor implements Comparator<FlowNode> {
		@Override
		public int compare(FlowNode c1, FlowNode c2) {
			return c1.getTitle().toLowerCase()
					.compareTo(c2.getTitle().toLowerCase());
		}
	}
	
	@Override
	public int hashCode() {
		return flowNode == null ? -1 : flowNode.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		boolean isSame = true;

		if (!(obj instanceof HierarchyNode)) {
			return false;
		}
		HierarchyNode node = (HierarchyNode) obj;
		
		// Only the flow node is compared, so two nodes wrapping the same flow node are equal
		// whatever their parents.
		isSame &= Objects.equals(flowNode, node.flowNode);
		return isSame;
	}

}
