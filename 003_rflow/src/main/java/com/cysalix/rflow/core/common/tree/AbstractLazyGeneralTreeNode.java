/*
 * Works like the eager node class, with the child list in the inherited list model and a parent
 * field kept in step by the child methods. In addition, removeChildren empties the list. Equality
 * and hashing use the node's name, so two nodes with equal names count as the same node. That
 * affects isDescendantOf, which compares with equals. Subclasses supply getName, allowsChildren
 * and createChildren.
 */
package com.cysalix.rflow.core.common.tree;

import com.cysalix.rflow.core.common.list.BasicListModel;

import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.commons.lang3.ObjectUtils;

public abstract class AbstractLazyGeneralTreeNode extends BasicListModel<GeneralTreeNode>
        implements LazyGeneralTreeNode {

    /**
     * Null for a root. The parent's addChild and insertChild set it, and its removeChild methods
     * reset it to null.
     */
    protected GeneralTreeNode parent;

    @Override
    public GeneralTreeNode getRoot() {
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
        // Builds the path root first. For C under B under A, the result is [A, B, C].
        Deque<GeneralTreeNode> path = new ArrayDeque<>();
        path.add(this);
        GeneralTreeNode node = this;
        while (node.getParent() != null) {
            node = node.getParent();
            path.addFirst(node);
        }

        return path.toArray(new GeneralTreeNode[path.size()]);
    }

    @Override
    public boolean isDescendantOf(GeneralTreeNode other) {
        GeneralTreeNode node = this;
        while (node != null) {
            // Since equals compares names, a same-named ancestor also counts as a match, as does
            // this node itself.
            if (node.equals(other))
                return true;
            node = node.getParent();
        }
        return false;
    }

    @Override
    public void addChild(GeneralTreeNode node) {
        add(node);
        node.setParent(this);
    }

    @Override
    public int getChildCount() {
        return size();
    }

    @Override
    public GeneralTreeNode getChildAt(int childIndex) {
        return get(childIndex);
    }

    @Override
    public int indexOfChild(GeneralTreeNode node) {
        return indexOf(node);
    }

    @Override
    public void insertChild(int index, GeneralTreeNode node) {
        add(index, node);
        node.setParent(this);
    }

    @Override
    public void removeChild(int index) {
        // The removed element is returned by the list, and its parent link is cleared only when it
        // is not null.
        GeneralTreeNode node = remove(index);
        if (node != null)
            node.setParent(null);
    }

    @Override
    public void removeChild(GeneralTreeNode node) {
        // The parent link is reset only if the node was found and removed.
        boolean removed = remove(node);
        if (removed)
            node.setParent(null);
    }

    @Override
    public void removeChildren() {
        // clear() empties the child list but does not reset the former children's parent links,
        // unlike removeChild.
        clear();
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
      // Goes through getDisplayString, so a subclass that overrides the display string also
      // changes toString.
      return getDisplayString();
    }

    @Override
    public String getDisplayString() {
        return getName();
    }

    @Override
    public Object getIdentifier() {
        // The identifier is the name. A null name hashes to 0 through ObjectUtils, and two null
        // names compare as equal.
        return getName();
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hashCode(getIdentifier());
    }

    @Override
    public boolean equals(Object obj) {
        // Only instances of this class can be equal, and two such instances are equal when their
        // names match.
        if (!(obj instanceof AbstractLazyGeneralTreeNode))
            return false;
        AbstractLazyGeneralTreeNode node = (AbstractLazyGeneralTreeNode) obj;
        return ObjectUtils.equals(getIdentifier(), node.getIdentifier());
    }

}
