/*
 * Generates one R assignment, written to the name in KEY_OUTPUT, that is chosen by KEY_TYPE. It
 * either stacks data frames by rows with rbind, joins them by columns with cbind, or calls merge
 * on two data frames. For the row and column types the inputs come from the KEY_DATA table in row
 * order; for the key type they come from the X and Y choices. upgrade returns an RMerge2 built
 * from this operation, while isUpgradable reports false.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class RMerge extends ROperation {
    static final String TYPE_ROW_MERGE    = "row";
    static final String TYPE_COLUMN_MERGE = "column";
    static final String TYPE_KEY_MERGE    = "key";
    static final ChoiceKey KEY_TYPE = ChoiceKey.builder("type", "Type")
            .setValues(TYPE_ROW_MERGE, TYPE_COLUMN_MERGE, TYPE_KEY_MERGE)
            .setLabels("Merge Row", "Merge Column", "Merge using Key Column")
            .build();
    static final StrKey KEY_OUTPUT = RStrKey.builder("output", "Output").setDefaultValue("merged").build();
    static final RChoiceKey COL_DATA = RChoiceKey.builder("data", "Data")
            .setCompletionSupport(RChoiceProvider.globalDataFrames())
            .build();
    /**
     * Hidden when the type is key merge, since that type reads KEY_X and KEY_Y instead.
     */
    static final RTableKey KEY_DATA = RTableKey.builder("data", "Data", COL_DATA)
            .setUiControls(GeneralTableModel.UI_DEFAULT2)
            .addInvisibleKeyLink(KEY_TYPE, TYPE_KEY_MERGE)
            .setHeight(150)
            .setGrowY(false)
            .build();
    static final BoolKey KEY_REMOVE_ROW_NAME = BoolKey.builder("remove_row_name", "Remove Row Name")
            .addVisibleKeyLink(KEY_TYPE, TYPE_ROW_MERGE)
            .build();
    static final BoolKey KEY_UNIQUE_COLUMN_NAME = BoolKey.builder("unique_column_name", "Make Column Names Unique")
            .setDefaultValue(true)
            .addVisibleKeyLink(KEY_TYPE, TYPE_COLUMN_MERGE)
            .build();
    static final RChoiceKey KEY_X = RChoiceKey.builder("x", "X")
            .setCompletionSupport(RChoiceProvider.globalDataFrames())
            .addVisibleKeyLink(KEY_TYPE, TYPE_KEY_MERGE)
            .build();
    static final RChoiceKey KEY_Y = RChoiceKey.builder("y", "Y")
            .setCompletionSupport(RChoiceProvider.globalDataFrames())
            .addVisibleKeyLink(KEY_TYPE, TYPE_KEY_MERGE)
            .build();

    @Override
    protected void initKeys() {
        registerKeys(KEY_TYPE, KEY_OUTPUT, KEY_DATA, KEY_REMOVE_ROW_NAME, KEY_UNIQUE_COLUMN_NAME, KEY_X, KEY_Y);
    }

    @Override
    public String getDefaultTitle() {
        return Messages.getString("Node.R.merge");
    }

    @Override
    public String getOpClass() {
        return "transform";
    }

    @Override
    public String getRScript(boolean previewMode, boolean exportMode, PreviewOption option) throws Exception {
        ScriptBuilder b = new ScriptBuilder("\n");
        String type = getValue(KEY_TYPE);
        String output = getValue(KEY_OUTPUT);
        // Data frame names are joined with commas for every type, e.g. rows df1 and df2 give
        // rbind(df1, df2); the key type never uses this string.
        String rowData = StringUtils.join(getValue(KEY_DATA).getValues(COL_DATA), ", ");

        // A type matching no case falls through and returns an empty script.
        switch (type) {
        case TYPE_ROW_MERGE:
            b.appendLn(output + " <- rbind(" + rowData + ")");
            if (getValue(KEY_REMOVE_ROW_NAME).booleanValue()) {
                // Setting the row names to NULL drops the names carried over from each input, so R
                // numbers the stacked rows afresh.
                b.appendLn("row.names(" + output + ") <- NULL");
            }
            break;
        case TYPE_COLUMN_MERGE:
            b.appendLn(output + " <- cbind(" + rowData + ")");
            if (getValue(KEY_UNIQUE_COLUMN_NAME).booleanValue()) {
                // make.unique with sep "_" adds suffixes to repeated names, e.g. columns a, a, b
                // become a, a_1, b.
                b.appendLn("colnames(" + output + ") <- make.unique(colnames(" + output + "), sep = \"_\")");
            }
            break;
        case TYPE_KEY_MERGE:
            // kv alternates argument names and values, x then the KEY_X value and y then the KEY_Y
            // value, for the merge call assigned to output.
            List<String> kv = new ArrayList<String>();
            kv.add("x"); kv.add(getValue(KEY_X));
            kv.add("y"); kv.add(getValue(KEY_Y));
            b.appendLn(RUtility.assignFunction(output, "merge", kv));
            break;
        }

        return b.toString();
    }

    @Override
    public void setPreviewValues(PreviewOption option) {
        for (KeysTableRow row: getValue(KEY_DATA)) {
            // Each data cell is replaced in place, at its column index, with the value data
            // returns for that name and preview option.
            int i = row.getIndex(COL_DATA);
            row.setValue(data((String) row.getValue(i), option), i);
        }
    }

    @Override
    public boolean isUpgradable() {
        return false;
    }

    @Override
    public Operation upgrade() {
        return new RMerge2(this);
    }

}
