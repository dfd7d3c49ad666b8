/*
 * Builds an R script that either joins two data frames with merge or stacks them with rbind or
 * cbind, depending on the chosen type. The static keys hold the two inputs, the output name, the
 * type, a table of matching columns, the suffixes and extra arguments for each R function.
 * initKeys registers these keys, and getContentWidgetNode lays them out over three tabs.
 * getRScript dispatches on TYPE to merge, rbind or cbind, and each of these reads the current
 * values and returns R assignment text for OUTPUT. A constructor copies values from an RMerge, and
 * importValues and the swap button fill in or exchange X and Y.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RArgsKey;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.AutoValueLink;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.ButtonWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TitledPanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.keyvalue.XFlowPanelWidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.core.util.ArgsList;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.object.RObjectFlavor;

import java.awt.datatransfer.Transferable;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class RMerge2 extends ROperation {

    /**
     * These are the six stored values of TYPE. The first four lead getRScript and getAutoValue to
     * merge, ROW leads them to rbind and COLUMN leads them to cbind.
     */
    private static final String INNER = "inner";
    private static final String LEFT = "left";
    private static final String RIGHT = "right";
    private static final String FULL = "full";
    private static final String ROW = "row";
    private static final String COLUMN = "column";

    private static final RChoiceKey X =
            RChoiceKey.builder("x", "Input (X)")
                    .setCompletionSupport(RChoiceProvider.globalDataFrames())
                    .setRequired(true)
                    .setPreviewFunction(DATA_PREVIEW)
                    .build();

    private static final RChoiceKey Y =
            RChoiceKey.builder("y", "Input (Y)")
                    .setCompletionSupport(RChoiceProvider.globalDataFrames())
                    .setRequired(true)
                    .setPreviewFunction(DATA_PREVIEW)
                    .build();

    private static final RStrKey OUTPUT =
            RStrKey.builder("_output", "Output")
                    .setDefaultValue("merged")
                    .setRequired(true)
                    .setOutput(true)
                    .build();

    private static final ChoiceKey TYPE =
            ChoiceKey.builder("type", "Type")
                    .setValues(INNER, LEFT, RIGHT, FULL, ROW, COLUMN)
                    .setLabels("Inner Join", "Left Outer Join", "Right Outer Join", "Full Outer Join",
                            "Append Rows", "Append Columns")
                    .build();

    /**
     * The column choices come from the data frame named in X. The dynamic default lets
     * getDynamicDefaultValue fill an empty cell from the Y cell of the same row.
     */
    private static final ChoiceKey MATCH_X =
            ChoiceKey.builder("match_x", "X")
                    .setChoiceProvider(RChoiceProvider.columns(X, false))
                    .setChoiceEditable(true)
                    .setDynamicDefault(true)
                    .build();

    private static final ChoiceKey MATCH_Y =
            ChoiceKey.builder("match_y", "Y")
                    .setChoiceProvider(RChoiceProvider.columns(Y, false))
                    .setChoiceEditable(true)
                    .setDynamicDefault(true)
                    .build();

    /**
     * The table is visible only for the four join types. Each row pairs a column of X with a
     * column of Y, and merge turns the rows into by, or into by.x and by.y.
     */
    private static final RTableKey MATCH_COLUMNS =
            RTableKey.builder("match_columns", "Matching Columns", MATCH_X, MATCH_Y)
                    .setUiControls(GeneralTableModel.UI_DEFAULT2)
                    .addVisibleKeyLink(TYPE, INNER, LEFT, RIGHT, FULL)
                    .build();

    private static final BoolKey REMOVE_ROW_NAME =
            BoolKey.builder("remove_row_name", "Remove Row Names")
                    .addVisibleKeyLink(TYPE, ROW)
                    .setLabelPosition("none")
                    .build();

    private static final BoolKey UNIQUE_COLUMN_NAME =
            BoolKey.builder("unique_column_name", "Make Column Names Unique")
                    .setDefaultValue(true)
                    .addVisibleKeyLink(TYPE, COLUMN)
                    .setLabelPosition("none")
                    .build();

    /**
     * This key has no default value, only a default message. merge writes suffixes only when at
     * least one of the two suffix keys is set.
     */
    private static final RStrKey SUFFIXES_X =
            RStrKey.builder("suffixes_x", "X")
                    .setDefaultMessage(quote(".x"))
                    .build();

    private static final RStrKey SUFFIXES_Y =
            RStrKey.builder("suffixes_y", "Y")
                    .setDefaultMessage(quote(".y"))
                    .build();

    /**
     * The value of this key is not stored by the user. getAutoValue derives it from TYPE as the
     * function label of ARGS_MERGE, ARGS_RBIND or ARGS_CBIND.
     */
    private static final ChoiceKey ARGS_SWITCH =
            argsSwitchKey("args_switch", new AutoValueLink(true, TYPE),
                    "merge", "rbind", "cbind");

    /**
     * The names after ARGS_SWITCH are exactly the arguments that merge() writes itself: all,
     * all.x, all.y, by, by.x, by.y and suffixes.
     */
    private static final RArgsKey ARGS_MERGE = argsKey("args_merge", "merge.data.frame", "merge",
            ARGS_SWITCH,
            "all", "all.x", "all.y",
            "by", "by.x", "by.y",
            "suffixes");

    private static final RArgsKey ARGS_RBIND = argsKey("args_rbind", "rbind.data.frame", "rbind",
            ARGS_SWITCH);

    private static final RArgsKey ARGS_CBIND = argsKey("args_cbind", "cbind.data.frame", "cbind",
            ARGS_SWITCH);

    public RMerge2() {
    }

    /**
     * The output name is always copied. The "key" type becomes an inner join with X and Y copied,
     * and the row or column types take X and Y from the first two entries of the data table. Any
     * other type leaves only the output set, and matching columns are never carried over.
     */
    public RMerge2(RMerge merge) {
        putValue(OUTPUT, merge.getValue(RMerge.KEY_OUTPUT));
        String type = merge.getValue(RMerge.KEY_TYPE);
        switch (type) {
            case "key":
                putValue(TYPE, INNER);
                putValue(X, merge.getValue(RMerge.KEY_X));
                putValue(Y, merge.getValue(RMerge.KEY_Y));
                break;
            case ROW:
            case COLUMN:
                putValue(TYPE, type.equals(ROW) ? ROW : COLUMN);
                List<String> list = merge.getValue(RMerge.KEY_DATA).getValues(RMerge.COL_DATA);
                // These guards handle short lists. A list with one entry sets only X, and an empty
                // list leaves both inputs unset.
                if (list.size() > 0) {
                    putValue(X, list.get(0));
                }
                if (list.size() > 1) {
                    putValue(Y, list.get(1));
                }
                putValue(REMOVE_ROW_NAME, merge.getValue(RMerge.KEY_REMOVE_ROW_NAME));
                putValue(UNIQUE_COLUMN_NAME, merge.getValue(RMerge.KEY_UNIQUE_COLUMN_NAME));
        }
    }

    @Override
    protected void initKeys() {
        registerKeys(X, Y, OUTPUT, TYPE, MATCH_COLUMNS, REMOVE_ROW_NAME, UNIQUE_COLUMN_NAME,
                SUFFIXES_X, SUFFIXES_Y, ARGS_SWITCH, ARGS_MERGE, ARGS_RBIND, ARGS_CBIND);
    }

    @Override
    public String getDefaultTitle() {
        return "Merge";
    }

    @Override
    public String getOpClass() {
        return "transform";
    }

    @Override
    protected StrKey getRObjectImportKey() {
        return X;
    }

    @Override
    public Object getAutoValue(Key<?> key) {
        // Only ARGS_SWITCH is answered here. A TYPE outside the six values falls out of the switch
        // to the superclass result.
        if (ARGS_SWITCH.equals(key)) {
            switch (getValue(TYPE)) {
                case INNER:
                case LEFT:
                case RIGHT:
                case FULL:
                    return ARGS_MERGE.getFunctionLabel();
                case ROW:
                    return ARGS_RBIND.getFunctionLabel();
                case COLUMN:
                    return ARGS_CBIND.getFunctionLabel();
            }
        }
        return super.getAutoValue(key);
    }

    @Override
    public Object getDynamicDefaultValue(KeysTableModel model, int row, Key<?> key) {
        // Keys are compared by identity. For example, a row with Y "id" and an empty X gets X "id"
        // as its default. If both cells are empty, the superclass default is used.
        if (key == MATCH_X) {
            String matchY = model.getRow(row).getValue(MATCH_Y);
            if (!matchY.isEmpty()) {
                return matchY;
            }
        } else if (key == MATCH_Y) {
            String matchX = model.getRow(row).getValue(MATCH_X);
            if (!matchX.isEmpty()) {
                return matchX;
            }
        }
        return super.getDynamicDefaultValue(model, row, key);
    }

    @Override
    protected void importValues(Transferable transferable) {
        List<RObject> rObjectList = RObjectFlavor.get(transferable);

        // A null or empty transfer leaves the inputs unchanged. The first object fills X, the
        // second fills Y, and any further objects are ignored.
        if (CollectionUtils.isEmpty(rObjectList)) {
            return;
        }

        putValue(X, rObjectList.get(0).getFullName(false));
        if (rObjectList.size() > 1) {
            putValue(Y, rObjectList.get(1).getFullName(false));
        }
    }

    @Override
    public String getRScript(boolean exporting, boolean forPreview, PreviewOption previewOption)
            throws Exception {
        switch (getValue(TYPE)) {
            case INNER:
            case LEFT:
            case RIGHT:
            case FULL:
                return merge();
            case ROW:
                return rbind();
            case COLUMN:
                return cbind();
        }
        // This line is reached only when TYPE holds none of the six known values.
        throw new RuntimeException("Invalid Type: " + getValue(TYPE));
    }

    private String merge() {

        ArgsList argsList = new ArgsList();

        // X
        argsList.add("x", getValue(X));

        // Y
        argsList.add("y", getValue(Y));

        // All
        switch (getValue(TYPE)) {
            // The all flags select the join kind. FALSE keeps only matched rows, and TRUE on one
            // side keeps the unmatched rows from that side.
            case INNER:
                argsList.add("all", "FALSE");
                break;
            case LEFT:
                argsList.add("all.x", "TRUE");
                argsList.add("all.y", "FALSE");
                break;
            case RIGHT:
                argsList.add("all.x", "FALSE");
                argsList.add("all.y", "TRUE");
                break;
            case FULL:
                argsList.add("all", "TRUE");
                break;
            default:
                break;
        }

        // Matching columns
        KeysTableModel table = getValue(MATCH_COLUMNS);
        // An empty table adds no by argument, so the R merge call falls back to its own default of
        // the column names common to both inputs.
        if (table.getRowCount() > 0) {
            List<String> matchX = table.getValues(MATCH_X);
            List<String> matchY = table.getValues(MATCH_Y);
            // "by" is used only when every X column equals its Y column
            boolean acc = true;
            for (int i = 0; i < matchX.size(); i++) {
                String x = matchX.get(i);
                String y = matchY.get(i);
                // An empty cell takes its partner's value and is written back into the list, so
                // combineCharacters sees the filled name. A row with both cells empty stays empty.
                if (x.isEmpty()) {
                    x = y;
                    matchX.set(i, x);
                }
                if (y.isEmpty()) {
                    y = x;
                    matchY.set(i, y);
                }
                if (acc && !x.equals(y)) {
                    acc = false;
                }
            }
            // For example, rows (id, id) and (key, empty) both become [id, key] and give a single
            // by argument. Rows (id, ID) give by.x and by.y instead.
            if (acc) {
                argsList.add("by", RUtility.combineCharacters(matchX));
            } else {
                argsList.add("by.x", RUtility.combineCharacters(matchX));
                argsList.add("by.y", RUtility.combineCharacters(matchY));
            }
        }

        // Suffixes
        String x = getValue(SUFFIXES_X);
        String y = getValue(SUFFIXES_Y);
        // If only SUFFIXES_X is set, for example to "_a", the missing side becomes quoted ".y", so
        // suffixes is always written as a pair.
        if (!x.isEmpty() || !y.isEmpty()) {
            if (x.isEmpty()) {
                x = quote(".x");
            }
            if (y.isEmpty()) {
                y = quote(".y");
            }
            argsList.add("suffixes", RUtility.combine(x, y));
        }

        // User arguments from the Advanced tab are appended after the generated ones.
        argsList.addAll(getArgs(ARGS_MERGE));

        return RUtility.assignFunction(getValue(OUTPUT), "merge", argsList);
    }

    private String rbind() {
        ScriptBuilder sb = new ScriptBuilder("\n");

        // The output is assigned from rbind over X and Y, with the extra arguments taken from
        // ARGS_RBIND.
        sb.appendLn(RUtility.assignFunction(getValue(OUTPUT), "rbind", getArgs(ARGS_RBIND), "",
                getValue(X), "", getValue(Y)));

        // Setting the row names to NULL makes R replace the stacked row names with automatic ones.
        if (getValue(REMOVE_ROW_NAME)) {
            sb.appendLn("row.names(" + getValue(OUTPUT) + ") <- NULL");
        }

        return sb.toString();
    }

    private String cbind() {
        ScriptBuilder sb = new ScriptBuilder("\n");

        // This follows the same pattern as rbind, but it places X and Y side by side.
        sb.appendLn(RUtility.assignFunction(getValue(OUTPUT), "cbind", getArgs(ARGS_CBIND), "",
                getValue(X), "", getValue(Y)));

        // make.unique renames repeated column names with a "." and a counter. For example, two
        // columns named "a" become "a" and "a.1".
        if (getValue(UNIQUE_COLUMN_NAME)) {
            sb.appendLn("colnames(" + getValue(OUTPUT) + ") <- make.unique(colnames(" +
                    getValue(OUTPUT) + "), sep = \".\")");
        }

        return sb.toString();
    }

    @Override
    protected WidgetNode getContentWidgetNode(ViewOptions viewOptions) {
        // The command string "swap_xy" is the one that doAction checks.
        ButtonWidgetNode swap = new ButtonWidgetNode("Swap X and Y", "swap_xy")
                .setIconOnly(true)
                .setIconPath("16/arrow_switch.png");
        return new TabPaneWidgetNode()
                .addTabWithElements(
                        "Main",
                        X,
                        new XFlowPanelWidgetNode(true)
                                .addElements(Y, swap),
                        OUTPUT,
                        TYPE,
                        MATCH_COLUMNS,
                        REMOVE_ROW_NAME,
                        UNIQUE_COLUMN_NAME
                )
                .addTabWithElements("Options",
                        new TitledPanelWidgetNode("Suffixes for Duplicate Columns", true)
                                .addElements(SUFFIXES_X, SUFFIXES_Y)
                )
                .addTabWithElements(
                        "Advanced",
                        ARGS_SWITCH, ARGS_MERGE, ARGS_RBIND, ARGS_CBIND
                )
                .setAutoUpdate(true);
    }

    @Override
    public void doAction(WidgetNode widget, String actionCommand) {
        // X and Y are exchanged through a temporary variable. Any other action command is ignored.
        if ("swap_xy".equals(actionCommand)) {
            String x = getValue(X);
            putValue(X, getValue(Y));
            putValue(Y, x);
        }
    }
}
