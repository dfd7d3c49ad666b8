/*
 * Deprecated operation that writes an R formula from a table of column names chosen from a global
 * data frame, optionally assigning it to an output name. The first row is the response, the
 * remaining rows are predictors joined with +, and turning off the intercept appends - 1.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.TableKey;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

import java.util.List;

/**
 * The Class RFormula.
 * 
 * @deprecated
 */
@Deprecated
public class RFormula extends ROperation {

    /** The Constant KEY_DATA. */
    private static final ChoiceKey KEY_DATA = RChoiceKey.builder("data", "Data")
            .setCompletionSupport(RChoiceProvider.globalDataFrames()).setRequired(true).build();

    /** The Constant KEY_OUTPUT. */
    private static final RStrKey KEY_OUTPUT = RStrKey.builder("output", "Output").build();

    /** The Constant COL_COLUMN. */
    private static final RChoiceKey COL_COLUMN = RChoiceKey.builder("column", "Column")
            .setChoiceProvider(RChoiceProvider.columns(KEY_DATA, true)).build();

    /** The Constant KEY_LIST. */
    private static final TableKey KEY_LIST = RTableKey.builder("list", "List", COL_COLUMN)
            .setUiControls(GeneralTableModel.UI_DEFAULT).build();

    /** The Constant KEY_INTERCEPT. */
    private static final BoolKey KEY_INTERCEPT = new BoolKey("intercept", "Intercept", true);

    @Override
    protected void initKeys() {
        registerKeys(KEY_DATA, KEY_OUTPUT, KEY_LIST, KEY_INTERCEPT);

    }

    @Override
    public String getDefaultTitle() {
        return Messages.getString("Node.R.formula");
    }

    @Override
    public String getRScript(boolean forPreview, boolean forExport, PreviewOption option) throws Exception {
        // The preview, export and option arguments do not change the script.
        StringBuilder builder = new StringBuilder();
        // The assignment prefix is added only when an output name is given.
        if (!isStringEmpty(KEY_OUTPUT)) {
            builder.append(getValue(KEY_OUTPUT) + " <- ");
        }
        List<String> values = getValue(KEY_LIST).getValues(COL_COLUMN);
        // At least two rows are required; with fewer, List.get throws IndexOutOfBoundsException
        // before any formula is returned.
        builder.append(values.get(0));
        builder.append(" ~ ");
        builder.append(values.get(1));
        for (int i = 2; i < values.size(); i++) {
            builder.append(" + ");
            builder.append(values.get(i));
        }
        // Example: output f, rows y, a, b and intercept off give f <- y ~ a + b - 1.
        if (!getValue(KEY_INTERCEPT).booleanValue()) {
            builder.append(" - 1");
        }
        return builder.toString();
    }
}
