/*
 * Turns list events from a tree of nodes into tree model events for observers. The constructor
 * walks the whole tree and registers this model as a list event handler on every node. When
 * children are added, their subtrees are registered before observers hear of the insert. When
 * children are removed, their subtrees are unregistered. Changes are reported as structure
 * changes, and moves are not reported. unloadModel detaches the model from every node still in the
 * tree.
 */
package com.cysalix.rflow.core.common.tree;

import com.cysalix.rflow.core.common.list.ListEvent;
import com.cysalix.rflow.core.common.list.ListEventHandler;
import com.cysalix.rflow.ui.common.event.EventSupport;

import java.util.Arrays;

public class GeneralTreeModel implements ListEventHandler {
    private GeneralTreeNode rootNode;

    /**
     * Holds the observers that receive the tree model events built here.
     */
    private EventSupport<GeneralTreeModelEvent, GeneralTreeModelEventHandler> observable = new EventSupport<>();

    public GeneralTreeModel(GeneralTreeNode rootNode) {
        this.rootNode = rootNode;

        // Register this model as handler of every node in the tree
        TreeIterator iter = new TreeIterator(this.rootNode);
        // The iterator yields the start node and all of its descendants, so the root is registered
        // too.
        while (iter.hasNext())
            iter.next().addEventHandler(this);
    }

    public GeneralTreeNode getRootNode() {
        return rootNode;
    }

    public void unloadModel() {
        // Walks the current tree. Subtrees removed earlier were already unregistered in
        // contentsRemoved.
        TreeIterator iter = new TreeIterator(rootNode);
        while (iter.hasNext())
            iter.next().removeEventHandler(this);
    }

    public void addObserver(GeneralTreeModelEventHandler observer) {
        observable.addEventHandler(observer);
    }

    public void removeObserver(GeneralTreeModelEventHandler observer) {
        observable.removeEventHandler(observer);
    }

    public void dispatchEvent(GeneralTreeModelEvent event) {
        observable.dispatchEvent(event);
    }

    public GeneralTreeNode getChild(GeneralTreeNode parent, int index) {
        return parent.getChildAt(index);
    }

    public int getChildCount(GeneralTreeNode parent) {
        return parent.getChildCount();
    }

    /**
     * Returns the negation of allowsChildren(), so a node that allows children does not report as a leaf.
     */
    public boolean isLeaf(GeneralTreeNode node) {
      // For example, a node that allows children but has none is still not a leaf.
      return !node.allowsChildren();
    }

    public int getIndexOfChild(GeneralTreeNode parent, GeneralTreeNode child) {
        return parent.indexOfChild(child);
    }

    public void nodesWereInserted(GeneralTreeNode node, int[] childIndices) {
        dispatchEvent(GeneralTreeModelEvent.nodesInserted(this, node, childIndices));
    }

    public void nodesWereRemoved(GeneralTreeNode node, int[] childIndices, GeneralTreeNode[] removedChildren) {
        dispatchEvent(GeneralTreeModelEvent.nodesRemoved(this, node, childIndices, removedChildren));
    }

    public void nodesChanged(GeneralTreeNode node, int[] childIndices) {
        dispatchEvent(GeneralTreeModelEvent.nodesChanged(this, node, childIndices));
    }

    public void nodeStructureChanged(GeneralTreeNode node) {
        dispatchEvent(GeneralTreeModelEvent.structureChanged(this, node));
    }

    @Override
    public void contentsAdded(ListEvent evt) {
        // The event source is cast to a node, so list events must come from nodes in this tree.
        GeneralTreeNode parent = (GeneralTreeNode) evt.getSource();
        // Register this as observer of contained list attribute (children)
        for (int i : evt.getIndices()) {
            // Each added index registers the whole subtree at that position. For indices [2, 3],
            // the children at 2 and 3 and all their descendants are registered.
            TreeIterator sub = new TreeIterator(parent.getElementAt(i));
            while (sub.hasNext())
                sub.next().addEventHandler(this);
        }
        nodesWereInserted(parent, evt.getIndices());
    }

    /**
     * The removed children are passed on in the order of their indices.
     */
    @Override
    public void contentsRemoved(ListEvent evt) {
        // Copies the removed Object array into a node array. Arrays.copyOf throws
        // ArrayStoreException if any removed element is not a node.
        GeneralTreeNode[] children = Arrays.copyOf(evt.getRemoved(), evt.getRemoved().length, GeneralTreeNode[].class);
        // Un-register this as observer
        for (Object remove : evt.getRemoved()) {
            // Unregisters every node in each removed subtree, so later edits inside that subtree
            // no longer reach this model.
            TreeIterator sub = new TreeIterator((GeneralTreeNode) remove);
            while (sub.hasNext())
                sub.next().removeEventHandler(this);
        }
        nodesWereRemoved((GeneralTreeNode) evt.getSource(), evt.getIndices(), children);
    }

    @Override
    public void contentsChanged(ListEvent evt) {
        // A general content change is reported as a structure change of the source node rather
        // than as nodes changed.
        nodeStructureChanged((GeneralTreeNode) evt.getSource());
    }

    @Override
    public void contentsMoved(ListEvent evt) {
    }

}
