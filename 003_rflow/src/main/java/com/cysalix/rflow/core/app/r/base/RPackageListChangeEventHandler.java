/*
 * Handler callback invoked when an R package list change event is dispatched.
 */
package com.cysalix.rflow.core.app.r.base;

import com.cysalix.rflow.ui.common.event.EventHandler;

public interface RPackageListChangeEventHandler extends EventHandler {
	void rPackageListChanged(RPackageListChangeEvent rPackageListChangeEvent);
}
