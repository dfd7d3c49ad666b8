/*
 * Callback interface notified with the viewer that has just become active.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.flow.FlowViewer;

/**
 * アクティブビューが切り替わるときのリスナー
 *
 */
public interface ActiveViewerListener {
	
	public void activeViewerChanged(FlowViewer newActiveViewer);

}
