/*
 * Receives preview run events through the shared event handler mechanism.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.ui.common.event.EventHandler;

public interface PreviewRunEventHandler extends EventHandler {

	public void handlePreviewRunEvent(PreviewRunEvent event);
}
