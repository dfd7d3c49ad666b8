/*
 * Separator entry in the widget tree with a line flag and a title that takes part in localization:
 * the title is reported for translation and later replaced by its mapped text.
 */
package com.cysalix.rflow.core.common.keyvalue;

import java.util.List;
import java.util.Map;

/**
 * Represents a separator line in the visual hierarchy.
 */
public class SeparatorWidgetNode extends WidgetNode {

   private String title;
   private boolean separator;

   public SeparatorWidgetNode(String pTitle) {
      // The one-argument form sets the separator flag to true.
      this(pTitle, true);
   }

   public SeparatorWidgetNode(String pTitle, boolean pSeparator) {
      this.title = pTitle;
      this.separator = pSeparator;
   }

   public String getTitle() {
      return this.title;
   }

   public boolean isSeparator() {
      return this.separator;
   }

   @Override
   public void localize(Map<String, String> pMap) {
      this.title = valueOrDefault(pMap, this.title);
      super.localize(pMap);
   }

   @Override
   public void localizationValues(List<String> pList) {
      super.localizationValues(pList);
      pList.add(this.title);
   }
}
