/*
 * Tree node that supplies new children on demand.
 */
package com.cysalix.rflow.ui.common.component;

import java.util.List;

import javax.swing.tree.MutableTreeNode;

public interface LazyLoadingTreeNode {
	public List<? extends MutableTreeNode> getNewChildren();
}
