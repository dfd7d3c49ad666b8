/*
 * Specializes the shared batch-add support for R choice keys by handing out a view model whose
 * table is described with R key types. The table has an "enabled" flag column and a non-editable
 * value column. How the suggestions fill its rows is left to the inherited ViewModel.
 */
package com.cysalix.rflow.ui.app.r.keyvalue;

import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceBatchAddSupport;
import com.cysalix.rflow.core.common.keyvalue.TableKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.table.GeneralTableModel;

import java.util.List;

public class RChoiceBatchAddSupport extends ChoiceBatchAddSupport
{
    public RChoiceBatchAddSupport( final RChoiceKey key )
    {
        super( key );
    }
    
    @Override
    public ValueMap getViewModel( final List<String> suggestions )
    {
        return new RViewModel( suggestions );
    }
    
    protected static class RViewModel extends ViewModel
    {
        private final static BoolKey COL_ENABLED = BoolKey.builder("enabled", " ").build();
        private final static RStrKey COL_VALUE = RStrKey.builder( "value", "Value" ).setEditable(false).build();
        /**
         * These keys are static, so every RViewModel shares one table layout. Column 0 is fixed at
         * width 30 for the flag, the header and label are hidden, and the table gets the selection
         * UI controls.
         */
        private final static RTableKey KEY_TABLE = RTableKey.builder( "table", "Values", COL_ENABLED, COL_VALUE ).setUnboundTableArea(false).setFixedColumnWidth(0, 30).setUiControls(GeneralTableModel.UI_SELECTION).setHideHeader(true).setLabelPosition("none").build();
        
        public RViewModel( final List<String> suggestions )
        {
            super(suggestions);
        }
        
        /**
         * The inherited ViewModel obtains its table through this hook, so returning the R table
         * key is what makes the batch-add view use the R column keys.
         */
        @Override
        protected TableKey getTableKey() { return KEY_TABLE; }
    }
}
