/*
 * Swing MutableTreeNode wrapper around a GeneralTreeNode element, used as the node type of both
 * tree models. Mutating methods change the element first and then the wrapper's own child list.
 * update rebuilds the wrapper subtree from the element hierarchy and skips children that a filter
 * rejects. refresh reloads a lazy element's children before updating, and build creates a root
 * wrapper and fills it with update. Equality and hash code come from the element alone, which lets
 * a fresh wrapper stand in for a shown one in lookups.
 */
package com.cysalix.rflow.ui.common.tree;

import com.cysalix.rflow.core.common.tree.GeneralTreeNode;
import com.cysalix.rflow.core.common.tree.LazyGeneralTreeNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.apache.commons.lang3.ObjectUtils;

public class UIGeneralTreeNode implements MutableTreeNode {
	private GeneralTreeNode element;
	private UIGeneralTreeNode parent;
	/**
	 * Holds only the children that passed the filter, so positions here can differ from the
	 * element's when a filter is active.
	 */
	private List<MutableTreeNode> children = new ArrayList<>();

	public UIGeneralTreeNode(GeneralTreeNode element) {
		this.element = element;
	}

	public GeneralTreeNode getElement() {
		return element;
	}

	@Override
	public void insert(MutableTreeNode newChild, int childIndex) {
		GeneralTreeNode child = ((UIGeneralTreeNode) newChild).getElement();
		element.insertChild(childIndex, child);
		children.add(childIndex, newChild);
		((UIGeneralTreeNode) newChild).parent = this;
	}

	@Override
	public void remove(int index) {
		element.removeChild(index);
		children.remove(index);
	}

	@Override
	public void remove(MutableTreeNode node) {
		GeneralTreeNode child = ((UIGeneralTreeNode) node).getElement();
		element.removeChild(child);
		children.remove(node);
	}

	@Override
	public void removeFromParent() {
		// Precondition: this node has a parent both as an element and as a wrapper.
		element.getParent().removeChild(this.element);
		parent.children.remove(this);
		parent = null;
	}

	@Override
	public void setParent(MutableTreeNode newParent) {
		// Detaches first, so the node must already have a parent; it is then appended as the last
		// child of newParent in both trees.
		removeFromParent();
		((UIGeneralTreeNode) newParent).getElement().addChild(this.element);
		parent = (UIGeneralTreeNode) newParent;
		parent.children.add(this);
	}

	@Override
	public void setUserObject(Object object) {
		element.setObject(object);
	}

	@Override
	public Enumeration<MutableTreeNode> children() {
		return Collections.enumeration(children);
	}

	@Override
	public boolean getAllowsChildren() {
		return element.allowsChildren();
	}

	@Override
	public TreeNode getChildAt(int childIndex) {
		return children.get(childIndex);
	}

	@Override
	public int getChildCount() {
		return children.size();
	}

	@Override
	public int getIndex(TreeNode node) {
		return children.indexOf(node);
	}

	@Override
	public TreeNode getParent() {
		return parent;
	}

	@Override
	public boolean isLeaf() {
		// Leaf status depends only on whether the element allows children, not on how many it has,
		// so an empty container still shows as expandable.
		return !element.allowsChildren();
	}

	@Override
	public String toString() {
		return element.getDisplayString();
	}

	@Override
	public int hashCode() {
		// Kept consistent with equals, which compares elements only.
		return element.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UIGeneralTreeNode)) {
			return false;
		}
		// ObjectUtils.equals treats two null elements as equal.
		return ObjectUtils.equals(((UIGeneralTreeNode) obj).element, this.element);
	}

	public void refresh() {
		refresh(null);
	}

	public void refresh(Predicate<GeneralTreeNode> filter) {
		// Only lazy elements are reloaded; other elements just have their wrappers rebuilt from
		// their current children.
		if (getElement() instanceof LazyGeneralTreeNode) {
			LazyGeneralTreeNode element = (LazyGeneralTreeNode) getElement();
			element.removeChildren();
			element.createChildren();
		}
		update(filter);
	}

	public void update() {
		update(null);
	}

	// Rebuilds the whole UI subtree breadth-first from the underlying elements.
	public void update(Predicate<GeneralTreeNode> filter) {
		Deque<UIGeneralTreeNode> q = new ArrayDeque<>();
		q.add(this);
		while (!q.isEmpty()) {
			UIGeneralTreeNode p = q.removeFirst();
			// Each visited node discards its old wrappers, so the rebuilt subtree consists of new
			// objects. A child the filter rejects is never queued, so its whole subtree is
			// skipped.
			p.children.clear();
			for (GeneralTreeNode c : p.getElement()) {
				if (filter != null) {
					if (!filter.test(c)) {
						continue;
					}
				}
				UIGeneralTreeNode uic = new UIGeneralTreeNode(c);
				p.children.add(uic);
				uic.parent = p;
				q.add(uic);
			}
		}
	}

	public static UIGeneralTreeNode build(GeneralTreeNode node) {
		return build(node, null);
	}

	/**
	 * The filter applies only to descendants; the given node is wrapped whatever the filter says.
	 */
	public static UIGeneralTreeNode build(GeneralTreeNode node, Predicate<GeneralTreeNode> filter) {
		UIGeneralTreeNode uiNode = new UIGeneralTreeNode(node);
		uiNode.update(filter);
		return uiNode;
	}

}
