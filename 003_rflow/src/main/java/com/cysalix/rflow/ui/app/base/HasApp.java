package com.cysalix.rflow.ui.app.base;

import com.cysalix.rflow.core.app.base.App;

/**
 * A view that belongs to an App, e.g. so the main view can tell which App is active.
 */
public interface HasApp {

	public App getApp();
}
