/*
 * Walks a subtree depth first in preorder, using the deque as a stack. A node's children are read
 * only when that node is returned.
 */
package com.cysalix.rflow.core.common.tree;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

public class TreeIterator implements Iterator<GeneralTreeNode> {
    private Deque<GeneralTreeNode> stack;

    public TreeIterator(GeneralTreeNode start) {
        stack = new ArrayDeque<>();
        stack.add(start);
    }

    @Override
    public boolean hasNext() {
        return !stack.isEmpty();
    }

    @Override
    public GeneralTreeNode next() {
        GeneralTreeNode result = stack.removeLast();

        // Children are pushed in reverse. For a root with children a and b, b is pushed first, so
        // next returns a and its subtree before b.
        for (int i = result.getChildCount() - 1; i >= 0; i--) {
            stack.addLast(result.getChildAt(i));
        }

        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

}
