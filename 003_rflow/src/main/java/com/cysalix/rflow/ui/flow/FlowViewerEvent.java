/*
 * Event that carries a flow viewer and an integer type, and delivers itself to a
 * FlowViewerEventHandler through dispatch.
 */
package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.ui.common.event.Event;

/**
 * Flow viewer(graph viewer)에서 발생하는 기타 이벤트
 */
public class FlowViewerEvent extends Event<FlowViewerEventHandler> {
  
  /** 그래프에 새 RScript 노드 추가 이벤트 */
  public static final int TYPE_NEW_RSCRIPT_NODE = 0;

  private FlowViewer viewer;

  /**
   * Compared against the TYPE_ constants; TYPE_NEW_RSCRIPT_NODE is the only one defined.
   */
  private int type;
  
  public FlowViewerEvent(FlowViewer viewer, int type) {
    this.viewer = viewer;
    this.type = type;
  }
  
  public FlowViewer getViewer() {
    return viewer;
  }
  
  public int getType() {
    return type;
  }
  
  @Override
  public void dispatch(FlowViewerEventHandler handler) {
    handler.handleFlowViewerEvent(this);
  }

}
