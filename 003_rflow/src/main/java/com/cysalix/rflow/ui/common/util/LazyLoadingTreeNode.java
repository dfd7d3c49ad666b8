package com.cysalix.rflow.ui.common.util;

import java.util.List;

import javax.swing.tree.MutableTreeNode;

/**
 * Lazy Loading Tree Node
 * <pre>
 *   이 인터페이스를 구현하는 트리노드는 자식노드가 요청될 때
 *   getNewChildren 메소드를 통해 자식노드를 제공한다.
 * </pre>
 */
public interface LazyLoadingTreeNode {
	
	/**
	 * 자식 목록을 MutableTreeNode형식으로 제공
	 * @return 트리노드형식 자식 컬렉션
	 */
	List<? extends MutableTreeNode> getNewChildren();
}
