/*
 * Callback that is told which flow viewer has just become active.
 */
package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.ui.flow.FlowViewer;

public interface ActiveViewerListener {

	void activeViewerChanged(FlowViewer viewer);
	
}
