package com.cysalix.rflow.ui.common.util;

/**
 * UI 컴포넌트를 새로고침
 */
public interface Refreshable {

	/**
	 * Reloads the component's displayed state from its source.
	 */
	void refresh();
}
