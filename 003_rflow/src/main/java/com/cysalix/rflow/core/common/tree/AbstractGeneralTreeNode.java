/*
 * Keeps a node's children in the inherited list model and tracks its parent through a single
 * field. The child add, insert and remove methods change the list and then set or clear the
 * child's parent link, so both sides stay in step. Root, path and descendant queries climb the
 * parent links. Node equality is based on the identity hash code, so two separate nodes with the
 * same name are never equal.
 */
package com.cysalix.rflow.core.common.tree;

import com.cysalix.rflow.core.common.list.BasicListModel;

import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.commons.lang3.ObjectUtils;

public abstract class AbstractGeneralTreeNode extends BasicListModel<GeneralTreeNode> implements GeneralTreeNode {
    /**
     * Null for a root. The parent's addChild and insertChild set it, its removeChild methods clear
     * it, and setParent can also change it directly.
     */
    protected GeneralTreeNode parent;

    @Override
    public GeneralTreeNode getRoot() {
        // Climbs parent links until one is null and returns this when the node has no parent.
        GeneralTreeNode root = this;
        while (root.getParent() != null)
            root = root.getParent();
        return root;
    }

    @Override
    public GeneralTreeNode getParent() {
        return parent;
    }

    @Override
    public void setParent(GeneralTreeNode parent) {
        this.parent = parent;
    }

    @Override
    public GeneralTreeNode[] getPathToRoot() {
        // The result is ordered root first. For C under B under A, C is added first and each
        // ancestor is pushed to the front, giving [A, B, C].
        Deque<GeneralTreeNode> path = new ArrayDeque<>();
        path.add(this);
        GeneralTreeNode node = this;
        while (node.getParent() != null) {
            node = node.getParent();
            path.addFirst(node);
        }

        return path.toArray(new GeneralTreeNode[path.size()]);
    }

    /**
     * Walks from this node upward, comparing each node including the root, so a node counts as its
     * own descendant.
     */
    @Override
    public boolean isDescendantOf(GeneralTreeNode other) {
        GeneralTreeNode node = this;
        while (node != null) {
            if (node.equals(other))
                return true;
            node = node.getParent();
        }
        return false;
    }

    @Override
    public void addChild(GeneralTreeNode node) {
        // Only the child's parent link is overwritten. Nothing here takes the node out of another
        // parent's list.
        add(node);
        node.setParent(this);
    }

    @Override
    public GeneralTreeNode getChildAt(int index) {
        return get(index);
    }

    @Override
    public int indexOfChild(GeneralTreeNode node) {
        return indexOf(node);
    }

    @Override
    public int getChildCount() {
        return size();
    }

    @Override
    public void insertChild(int index, GeneralTreeNode node) {
        add(index, node);
        node.setParent(this);
    }

    @Override
    public void removeChild(int index) {
        // The list's remove returns the removed element, and the parent link is cleared only when
        // it is not null.
        GeneralTreeNode node = remove(index);
        if (node != null)
            node.setParent(null);
    }

    @Override
    public void removeChild(GeneralTreeNode node) {
        // The parent link is cleared only if the node was actually in this node's list.
        boolean removed = remove(node);
        if (removed)
            node.setParent(null);
    }

    @Override
    public String getDisplayString() {
        return getName();
    }

    @Override
    public Object getIdentifier() {
        // Because the identifier is the identity hash code, equals and hashCode treat each
        // instance as distinct regardless of its name.
        return System.identityHashCode(this);
    }

    /**
     * The value is ignored, and isEditable also reports false.
     */
    @Override
    public void setObject(Object value) {
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public String getIconName() {
        return null;
    }

    @Override
    public String getLargeIconName() {
        return null;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hashCode(getIdentifier());
    }

    @Override
    public boolean equals(Object obj) {
        // Only instances of this class can be equal. Comparing the same identifier keeps equals
        // consistent with hashCode.
        if (!(obj instanceof AbstractGeneralTreeNode))
            return false;
        AbstractGeneralTreeNode node = (AbstractGeneralTreeNode) obj;
        return ObjectUtils.equals(getIdentifier(), node.getIdentifier());
    }

}
