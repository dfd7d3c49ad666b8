/*
 * Tree model that hides children rejected by a Guava Predicate, so a view sees only passing
 * children, renumbered from zero in their original order; the root itself is never tested. With no
 * filter set, each override defers to DefaultTreeModel. The three overrides share one counting
 * scan over the real children, so their indices agree; setFilter only stores the predicate and
 * fires no model event.
 */
package com.cysalix.rflow.ui.common.util;

import com.google.common.base.Predicate;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class FilteredTreeModel<T extends TreeNode> extends javax.swing.tree.DefaultTreeModel {

	public FilteredTreeModel(TreeNode root) {
		super(root);
	}
	public FilteredTreeModel(TreeNode root, boolean asksAllowsChildren) {
		super(root, asksAllowsChildren);
	}

	private boolean isFilter() {
		return filter != null;
	}

	public void setFilter(Predicate<T> filter) {
		this.filter = filter;
	}

	/**
	 * フィルターを適用して真を返す子ノードのうち，
	 * 引数の順番にあたるノードを返す．
	 */
	@Override
	public Object getChild(Object parent, int index) {
		if ( !isFilter() ){
			return super.getChild( parent, index );
		}

		// Starts at -1 so the first passing child gets index 0; for children A, B, C with B
		// rejected, index 1 gives C, and an index past the passing children returns null.
		int count_child = -1;
		TreeNode pnode = (TreeNode)parent;
		for ( int i = 0; i < pnode.getChildCount(); i++ ){
			TreeNode second = pnode.getChildAt(i);
			if ( !filter.apply( (T)second ) ){
				continue;
			}
			count_child++;

			if ( count_child == index ){
				return second;
			}
		}

		return null;
	}

	/**
	 * 子供の数を返す．
	 * ただし，フィルターを適用して真を返すものに限る．
	 */
	@Override
	public int getChildCount(Object parent) {
		if ( !isFilter() ){
			return super.getChildCount( parent );
		}

		int count_child = 0;
		TreeNode pnode = (TreeNode)parent;
		for ( int i = 0; i < pnode.getChildCount(); i++ ){
			TreeNode second = pnode.getChildAt(i);
			if ( !filter.apply( (T)second ) ){
				continue;
			}
			count_child++;
		}

		return count_child;
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if ( !isFilter() ){
			return super.getIndexOfChild( parent, child );
		}

		if ( parent == null || child == null ){
			return -1;
		}

		int count_child = -1;
		TreeNode pnode = (TreeNode)parent;
		for ( int i = 0; i < pnode.getChildCount(); i++ ){
			TreeNode second = pnode.getChildAt(i);
			if ( !filter.apply( (T)second ) ){
				continue;
			}
			count_child++;

			if ( child.equals( second ) ){
				return count_child;
			}
		}

		return -1;
	}

	private Predicate<T> filter = null;
}
