/*
 * Pans the flow view by dragging with the configured modifiers. It shifts the layout transformer
 * by the pointer's movement in graph coordinates and marks the flow model dirty, so a changed view
 * position counts as an unsaved change.
 */
package com.cysalix.rflow.ui.flow;

import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.TranslatingGraphMousePlugin;
import edu.uci.ics.jung.visualization.transform.MutableTransformer;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * 배경 이동 시 flow model을 변경됨으로 표시하는 JUNG TranslatingGraphMousePlugin 확장
 */
public class FlowTranslatingGraphMousePlugin
    extends
      TranslatingGraphMousePlugin {
  
  public FlowTranslatingGraphMousePlugin() {
    super();
  }
  
  public FlowTranslatingGraphMousePlugin(int modifiers) {
    super(modifiers);
  }
  
  /**
   * Overriding to inject Flow model change marking of {@link FlowModel#setDirty(boolean)}.
   * @see TranslatingGraphMousePlugin#mouseDragged(MouseEvent)
   */
  public void mouseDragged(MouseEvent e) {
    VisualizationViewer vv = (VisualizationViewer)e.getSource();
    // Only drags matching the plugin's modifiers pan the view; other drags pass through
    // unconsumed.
    if(checkModifiers(e)) {
      MutableTransformer transformer = vv.getLayoutTransformer();
      vv.setCursor(cursor);
      try {
      Point2D q = vv.inverseTransform(down);
      Point2D p = vv.inverseTransform(e.getPoint());
      // The delta comes from the previous and current pointer positions in graph coordinates;
      // updating down afterwards makes each drag event apply only its own step.
      float dx = (float)(p.getX() - q.getX());
      float dy = (float)(p.getY() - q.getY());
      transformer.translate(dx, dy);
      down.x = e.getX();
      down.y = e.getY();
      
      ((FlowViewer)vv).getFlowModel().setDirty(true);
      } catch(RuntimeException re) {
        // On failure, the press point and the event are printed before the exception is rethrown
        // unchanged.
        System.err.println("down = "+down+", e = "+e);
        throw re;
      }
      // Consuming stops later plugins from handling the same drag.
      e.consume();
      
    }
  }
}
