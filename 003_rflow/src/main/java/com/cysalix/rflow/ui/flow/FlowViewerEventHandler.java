/*
 * Callback that a dispatched FlowViewerEvent calls.
 */
package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.ui.common.event.EventHandler;

public interface FlowViewerEventHandler extends EventHandler {
  public void handleFlowViewerEvent(FlowViewerEvent event);
}
