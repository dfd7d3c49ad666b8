package com.cysalix.rflow.ui.app.r.gd;

import com.cysalix.rflow.core.app.r.base.RInterface;

/**
 * Interface to R graphic handler
 *
 */
public interface GDHandler {
	/**
	 * Called when a script need to display a graphic window.
	 * @param rinterface - R Interface to help call  
	 * @param width - width
	 * @param height - height
	 * @return a return value.
	 */
	GDView openGraphicDevice(RInterface rinterface,int width,int height);
}
