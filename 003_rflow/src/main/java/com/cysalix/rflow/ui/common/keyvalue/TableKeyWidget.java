/*
 * Shows a TableKey's value, which is a KeysTableModel, in a GeneralTable whose row details are
 * built as nested widgets from each row's ValueMap. loadContent creates the table. It is rebound
 * to the current model on updateWidget and when the widget becomes displayable, and unloaded when
 * it becomes undisplayable. Edits act on the model itself, so no separate value is produced.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.TableKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.core.feature.search.TableTextSearchResult;
import com.cysalix.rflow.ui.common.table.GeneralTable;

import java.awt.BorderLayout;
import java.awt.Component;

public class TableKeyWidget extends LabeledWidget
{
    private GeneralTable table;

    public TableKeyWidget(ValueMap valueMap, WidgetNode widgetNode) {
        super(valueMap, widgetNode);
    }

    @Override
    protected void loadContent() {
        setLayout(new BorderLayout());
        table = createTable();
        add(createLayer(table), BorderLayout.CENTER);
        updateWidgetValue();
    }

    @Override
    public TableKey getKey() {
        return (TableKey)super.getKey();
    }

    protected GeneralTable createTable() {
        return new GeneralTableEx(getKey());
    }

    public GeneralTable getTable() {
        return table;
    }

    @Override
    public void updateWidget() {
        // Rebinding happens only when the model instance differs, so repeated updates with the
        // same model leave the table state untouched.
        if (table != null && table.getInnerModel() != getTableModel()) {
            table.setModel(getTableModel(), getValueMap());
        }
    }

    @Override
    public void updateImmediately() {
        super.updateImmediately();
        // Pending cell edits are stopped after the base update runs.
        if (table != null) {
            table.stopEditing();
        }
    }

    private KeysTableModel getTableModel() {
        return (KeysTableModel)getKeyValue();
    }

    @Override
    protected void viewDidBecomeDisplayable() {
        super.viewDidBecomeDisplayable();
        updateWidget();
    }

    @Override
    protected void viewDidBecomeUndisplayable() {
        super.viewDidBecomeUndisplayable();
        if (table != null) {
            table.unload();
        }
    }

    @Override
    protected Object getValue() {
        // Unsupported because the value is the table model read through getKeyValue, not something
        // copied out of the table.
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean isError() {
        return false;
    }

    @Override
    public void select(SearchResult searchResult) {
        // Only table text results can be located; other result types and an unloaded table are
        // ignored.
        if (table == null || !(searchResult instanceof TableTextSearchResult)) {
            return;
        }
        table.select((TableTextSearchResult)searchResult);
    }

    @Override
    public void clearSelection() {
        if (table != null) {
            table.clearSelection();
        }
    }

    private class GeneralTableEx extends GeneralTable
    {
        public GeneralTableEx(TableKey tableKey) {
            super(tableKey);
        }

        @Override
        protected Component createDetail(Object value) {
            // Each detail value is expected to be a ValueMap, from which the factory builds a full
            // widget.
            ValueMap valueMap = (ValueMap)value;
            return WidgetFactory.getInstance().create(valueMap);
        }
    }
}
