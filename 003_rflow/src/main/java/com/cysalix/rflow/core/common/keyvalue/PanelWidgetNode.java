/*
 * Panel node in the widget tree carrying two display flags, set through chainable setters that
 * return the same node so the factories can build one in a single expression.
 */
package com.cysalix.rflow.core.common.keyvalue;

/**
 * Represents a panel container in the visual hierarchy.
 */
public class PanelWidgetNode extends WidgetNode {
   
   private boolean noScroll;
   private boolean indent;

   public static PanelWidgetNode noScroll() {
      return new PanelWidgetNode().setNoScroll(true);
   }

   public static PanelWidgetNode indent() {
      // An indented panel is also made non-scrolling.
      return new PanelWidgetNode().setIndent(true).setNoScroll(true);
   }

   public boolean isNoScroll() {
      return noScroll;
   }

   public PanelWidgetNode setNoScroll(boolean pNoScroll) {
      noScroll = pNoScroll;
      return this;
   }

   public boolean isIndent() {
      return indent;
   }
   
   public PanelWidgetNode setIndent(boolean pIndent) {
      indent = pIndent;
      return this;
   }
}
