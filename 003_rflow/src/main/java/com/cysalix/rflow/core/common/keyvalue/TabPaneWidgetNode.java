/*
 * Tab pane node whose children are tab nodes: each add method wraps its input in a new titled tab,
 * or adds a given tab, and returns this pane for chaining. It reports a key link when it or any
 * direct child reports one.
 */
package com.cysalix.rflow.core.common.keyvalue;

/**
 * Represents a tab pane container in the visual hierarchy.
 */
public class TabPaneWidgetNode extends WidgetNode {

   public TabPaneWidgetNode addTabWithKeys(String pTitle, Key<?> ... pKeys) {
      TabWidgetNode tab = new TabWidgetNode(pTitle);
      tab.addKeys(pKeys);
      add(tab);
      return this;
   }

   public TabPaneWidgetNode addTabWithElements(String pTitle, Object ... pElements) {
      TabWidgetNode tab = new TabWidgetNode(pTitle);
      tab.addElements(pElements);
      add(tab);
      return this;
   }

   public TabPaneWidgetNode addTab(String pTitle, WidgetNode pNode) {
      TabWidgetNode tab = new TabWidgetNode(pTitle);
      tab.add(pNode);
      add(tab);
      return this;
   }

   public TabPaneWidgetNode addTab(TabWidgetNode pNode) {
      add(pNode);
      return this;
   }

   @Override
   public boolean isKeyLink() {
      if (super.isKeyLink()) {
         return true;
      }
      
      // Only direct children are asked; deeper nodes count only through their own isKeyLink.
      for (WidgetNode widget : this) {
         if (widget.isKeyLink()) {
            return true;
         }
      }
      
      return false;
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public boolean controlsKeyLink() {
      return true;
   }
}
