package com.cysalix.rflow.core.common.keyvalue;

import java.util.List;
import java.util.Map;

/**
 * Represents a tab in a tab pane.
 * This is a panel with a title.
 */
public class TabWidgetNode extends PanelWidgetNode {
   
   private String title;

   public TabWidgetNode(String pTitle) {
      this.title = pTitle;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isWidget() {
      // Counts as a widget even though its parent is a panel.
      return true;
   }
   
   public String getTitle() {
      return title;
   }

   @Override
   public void localize(Map<String, String> pMap) {
      // Localized before the parent so panel values are handled after the title.
      this.title = valueOrDefault(pMap, this.title);
      super.localize(pMap);
   }

   @Override
   public void localizationValues(List<String> pList) {
      super.localizationValues(pList);
      pList.add(this.title);
   }

}
