/*
 * Split pane node in the widget tree whose divider position is given either as a proportion or as
 * a fixed location, chosen by which constructor is used.
 */
package com.cysalix.rflow.core.common.keyvalue;

/**
 * Represents a split panel container in the visual hierarchy.
 */
public class SplitPaneWidgetNode extends WidgetNode {
   
   private boolean verticalSplit;
   private float proportionalLocation;
   private int fixedLocation;

   public SplitPaneWidgetNode(boolean pVerticalSplit, float pProportionalLocation) {
      this.verticalSplit = pVerticalSplit;
      this.proportionalLocation = pProportionalLocation;
   }

   public SplitPaneWidgetNode(boolean pVerticalSplit, int pFixedLocation) {
      this.verticalSplit = pVerticalSplit;
      this.fixedLocation = pFixedLocation;
   }

   public boolean isVerticalSplit() {
      return verticalSplit;
   }

   public boolean isProportionalLocation() {
      // Zero means proportional mode, so a node built with fixed location 0 also reads as
      // proportional, with proportion 0.0.
      return fixedLocation == 0;
   }
   
   public float getProportionalLocation() {
      return proportionalLocation;
   }

   public int getFixedLocation() {
      return fixedLocation;
   }
}
