/*
 * Event for a changed R package list, delivered by passing itself to the handler's
 * rPackageListChanged.
 */
package com.cysalix.rflow.core.app.r.base;

import com.cysalix.rflow.ui.common.event.Event;

public class RPackageListChangeEvent extends Event<RPackageListChangeEventHandler> {

	@Override
	public void dispatch(RPackageListChangeEventHandler handler) {
	  handler.rPackageListChanged(this);
	}
	
}
