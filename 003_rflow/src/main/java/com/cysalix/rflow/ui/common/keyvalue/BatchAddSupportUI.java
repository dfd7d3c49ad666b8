/*
 * Shows a one-page dialog for choosing entries to add in bulk, then writes those choices into a
 * value map. The support object builds a view model from its list for the map, and a widget is
 * generated from that model. After the dialog closes, the selections are read back from the same
 * model.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.BatchAddSupport;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.view.Page;
import com.cysalix.rflow.ui.common.view.PagesView;

import java.awt.Component;
import java.awt.Dimension;

public class BatchAddSupportUI {
  public static <T> void show(Component parent, Key<?> key, ValueMap valueMap, BatchAddSupport<T> support) {
    ValueMap vm = support.getViewModel(support.getList(valueMap));
    SelectionPage selp = new SelectionPage(vm);
    PagesView pagesView = new PagesView(selp);
    pagesView.createDialog(parent, Messages.getString("Action.bulk_add"), true, new Dimension(400, 600)).setVisible(true);
    // Any result other than OK returns without applying anything.
    if (pagesView.getResult() != PagesView.RESULT_OK) return;
    support.apply(support.getSelections(vm), key, valueMap);
  }
  
  private static class SelectionPage extends Page {
    public SelectionPage(ValueMap vm) {
      Component w = WidgetFactory.getInstance().create(vm);
      add(w);
    }
    
    @Override
    public boolean hasNextPage() {
      return false;
    }
  }
}
