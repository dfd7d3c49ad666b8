/*
 * Event that carries the ViewTabbedPane it concerns, which handlers read through
 * getViewTabbedPane.
 */
package com.cysalix.rflow.ui.common.view;

import com.cysalix.rflow.ui.common.event.SimpleEvent;

public class ViewSelectionEvent extends SimpleEvent {

	private ViewTabbedPane viewTabbedPane;
	
	public ViewSelectionEvent(ViewTabbedPane viewTabbedPane) {
		this.viewTabbedPane = viewTabbedPane;
	}
	
	public ViewTabbedPane getViewTabbedPane() {
		return viewTabbedPane;
	}
}
