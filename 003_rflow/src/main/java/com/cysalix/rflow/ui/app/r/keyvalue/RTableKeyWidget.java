/*
 * A table key widget that uses an R general table and builds each row's detail component with the
 * shared WidgetFactory from that row's value map.
 */
package com.cysalix.rflow.ui.app.r.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.TableKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.ui.common.keyvalue.TableKeyWidget;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.common.table.GeneralTable;

import java.awt.Component;

public class RTableKeyWidget extends TableKeyWidget {

  public RTableKeyWidget(ValueMap valueMap, WidgetNode widgetNode) {
    super(valueMap, widgetNode);
  }

  @Override
  protected GeneralTable createTable() {
    return new RGeneralTableEx(getKey());
  }

  private class RGeneralTableEx extends RGeneralTable {

    public RGeneralTableEx(TableKey tableKey) {
      super(tableKey);
    }

    @Override
    protected Component createDetail(Object value) {
      // Row values are expected to be ValueMaps; any other value fails with a ClassCastException.
      ValueMap valueMap = (ValueMap) value;
      WidgetFactory widgetFactory = WidgetFactory.getInstance();
      return widgetFactory.create(valueMap);
    }
  }

}
