/*
 * Deprecated operation that turns a chosen column, a comparison condition and either one typed
 * value or a table of values into an R filter expression, which doubles as its summary and
 * toString text. The input data arrives through the single value link "r.input", bound to the
 * hidden KEY_DATA, and the column and value completions read their choices from it. Equality
 * conditions show the values table and hide the single value field, while ordering conditions use
 * the single field.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.HasValueLink;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

import java.util.List;

/**
 * The Class RFormRowFilter.
 *
 * @deprecated
 */
@Deprecated
public class RFormRowFilter extends ROperation implements HasValueLink {

    /** The Constant KEY_DATA. */
    private static final StrKey KEY_DATA = StrKey.builder("data", "Data").setHidden(true).build();

    /** The Constant KEY_COLUMN. */
    private static final RChoiceKey KEY_COLUMN = RChoiceKey.builder("column", "Column")
            .setCompletionSupport(RChoiceProvider.columns(KEY_DATA, true)).build();

    /** The Constant KEY_CONDITION. */
    private static final ChoiceKey KEY_CONDITION = ChoiceKey.builder("condition", "Condition")
            .setValues(RFilterCondition.valuesAsKeys()).setLabels(RFilterCondition.valuesAsSenteces()).build();

    /** The Constant KEY_VALUE. */
    private static final RStrKey KEY_VALUE = RStrKey.builder("value", "Value")
            .setMultiLine(true).setCompletionSupport(RChoiceProvider.columns(KEY_DATA, true))
                    .addInvisibleKeyLink(KEY_CONDITION, RFilterCondition.EQUALS.getKey(),
                            RFilterCondition.NOT_EQUALS.getKey())
                    .build();

    /** The Constant COL_VALUE. */
    private static final RChoiceKey COL_VALUE = RChoiceKey.builder("colvalue", "Value")
            .setCompletionSupport(RChoiceProvider.levels("data", "column")).build();

    /** The Constant KEY_VALUES. */
    private static final RTableKey KEY_VALUES = RTableKey
            .builder("values", "Values", COL_VALUE).setUiControls(GeneralTableModel.UI_DEFAULT2)
                    .addVisibleKeyLink(KEY_CONDITION, RFilterCondition.EQUALS.getKey(),
                            RFilterCondition.NOT_EQUALS.getKey())
                    .build();

    /**
     * KEY_DATA is not registered here; the value link returns it instead.
     */
    @Override
    protected void initKeys() {
        registerKeys(KEY_COLUMN, KEY_CONDITION, KEY_VALUE, KEY_VALUES);
    }

    @Override
    public String getDefaultTitle() {
        return "Form";
    }

    @Override
    public String getSummary() {
        return getExpression();
    }

    @Override
    public String getSmallIconKey() {
        return "16/form.png";
    }

    @Override
    public String toString() {
        return getSummary();
    }

    @Override
    public WidgetNode getWidgetNode(ViewOptions options) {
        return super.getContentWidgetNode(options);
    }

    /**
     * Gets the expression.
     *
     * @return the expression
     */
    public String getExpression() {
        String column = getValue(KEY_COLUMN);
        String filterValue = getValue(KEY_VALUE);
        // An unknown or missing condition key makes RFilterCondition.get throw a RuntimeException,
        // since no constant's key equals it.
        RFilterCondition condition = RFilterCondition.get(getValue(KEY_CONDITION));
        String s = "";
        switch (condition) {
        case EQUALS:
        case NOT_EQUALS:
            // Equality tests read the values table and ignore the typed single value; with no rows
            // the filter is an empty string.
            List<String> values = getValue(KEY_VALUES).getValues(COL_VALUE);
            if (values.isEmpty()) {
                return "";
            }
            s = column + " %in% " + RUtility.combine(values);
            if (condition == RFilterCondition.NOT_EQUALS) {
                // For column g with rows a and b, NOT_EQUALS yields !(g %in% combined), where
                // combined is what RUtility.combine makes of the two rows.
                s = "!(" + s + ")";
            }
            return s;
        case GREATER_THAN:
            // The typed value is pasted verbatim, so column age with value 30 gives age > 30; any
            // quoting must already be in the value.
            return column + " > " + filterValue;
        case GREATER_THAN_OR_EQUAL:
            return column + " >= " + filterValue;
        case LESS_THAN:
            return column + " < " + filterValue;
        case LESS_THAN_OR_EQUAL:
            return column + " <= " + filterValue;
        }
        // Every enum constant returns above; Java still needs a return after a switch with no
        // default.
        return "";
    }

    @Override
    public String[] getValueLinkNames() {
        return new String[] { "r.input" };
    }

    @Override
    public Key<?> getValueLinkKey(String name) {
        // Any other link name has no key and yields null.
        if ("r.input".equals(name)) {
            return KEY_DATA;
        }
        return null;
    }
}
