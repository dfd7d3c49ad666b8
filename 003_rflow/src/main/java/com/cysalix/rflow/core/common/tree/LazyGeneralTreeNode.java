/*
 * Adds operations to build and to discard a node's children.
 */
package com.cysalix.rflow.core.common.tree;

public interface LazyGeneralTreeNode extends GeneralTreeNode {
    public void createChildren();

    public void removeChildren();

}
