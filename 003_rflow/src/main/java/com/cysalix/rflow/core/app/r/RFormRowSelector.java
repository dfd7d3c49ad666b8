/*
 * Builds one R row-selection condition from a column, a condition code and the value input that
 * code needs, and reports it as summary and toString text. The condition is read through the
 * overridable conditionKey(), which key registration, the panel layout, expression building and
 * the emptiness check all call. Visible key links show the single value field for comparison
 * codes, the string field for text codes and the values table for one-of codes; the missing-value
 * codes take no value. A prototype instance is added to OpManager when the class loads.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.ComponentTableKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValidationContext;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.keyvalue.XFlowPanelWidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.node.ui.OpManager;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.RMinimizedTableKey;

import java.util.List;

/**
 * The Class RFormRowSelector.
 */
public class RFormRowSelector extends ROperation {
    /** The Constant EQUALS. */
    protected static final String EQUALS = "eq";

    /** The Constant NOT_EQUALS. */
    protected static final String NOT_EQUALS = "ne";

    /** The Constant LESS_THAN. */
    protected static final String LESS_THAN = "lt";

    /** The Constant GREATER_THAN. */
    protected static final String GREATER_THAN = "gt";

    /** The Constant LESS_THAN_OR_EQUAL. */
    protected static final String LESS_THAN_OR_EQUAL = "le";

    /** The Constant GREATER_THAN_OR_EQUAL. */
    protected static final String GREATER_THAN_OR_EQUAL = "ge";

    /** The Constant MATCHES. */
    protected static final String MATCHES = "match";

    /** The Constant NOT_MATCHES. */
    protected static final String NOT_MATCHES = "nmatch";

    /** The Constant IS_NA. */
    protected static final String IS_NA = "na";

    /** The Constant IS_NOT_NA. */
    protected static final String IS_NOT_NA = "notna";

    /** The Constant CONTAINS. */
    protected static final String CONTAINS = "contain";

    /** The Constant NOT_CONTAINS. */
    protected static final String NOT_CONTAINS = "notcontain";

    /** The Constant STARTS_WITH. */
    protected static final String STARTS_WITH = "start";

    /** The Constant ENDS_WITH. */
    protected static final String ENDS_WITH = "end";

    /** The data. */
    private static final StrKey DATA = StrKey.builder("data", "Data").setHidden(true)
            .setNoSave(true).build();

    /** The column. */
    protected static final RChoiceKey COLUMN = RChoiceKey.builder("column", "Column")
            .setCompletionSupport(RChoiceProvider.columns(DATA, true)).setLabelPosition("none").setRequired(true)
            .build();

    /** The condition. */
    protected static final ChoiceKey CONDITION = ChoiceKey.builder("condition", "Condition").setValuesAndLabels(new String[] { EQUALS, "== (equal to)", NOT_EQUALS, "!= (not equal to)", LESS_THAN, "< (less than)", GREATER_THAN,
                    "> (greater than)", LESS_THAN_OR_EQUAL, "<= (less than or equal to)", GREATER_THAN_OR_EQUAL, ">= (greater than or equal to)", MATCHES,
                    "%in% (one of)", NOT_MATCHES, "!(%in%) (not one of)", IS_NA, "is.na (missing)", IS_NOT_NA, "!is.na (not missing)", CONTAINS, "[String] contains",
                    NOT_CONTAINS, "[String] does not contain", STARTS_WITH, "[String] starts with", ENDS_WITH, "[String] ends with"})
            .setLabelPosition("none").build();

    /** The factor value. */
    protected static final RChoiceKey FACTOR_VALUE = RChoiceKey.builder("fvalue", "Value")
            .setCompletionSupport(RChoiceProvider.levels("data", "column"))
            .addVisibleKeyLink(CONDITION, new String[] { EQUALS, NOT_EQUALS, LESS_THAN, GREATER_THAN, LESS_THAN_OR_EQUAL, GREATER_THAN_OR_EQUAL })
            .setLabelPosition("none").setRequired(true).build();

    /** The string value. */
    protected static final RChoiceKey STRING_VALUE = RChoiceKey.builder("svalue", "Value")
            .setCompletionSupport(RChoiceProvider.levels("data", "column")).addVisibleKeyLink(CONDITION, CONTAINS, NOT_CONTAINS, STARTS_WITH, ENDS_WITH)
            .setCharSupport(true).setLabelPosition("none").setRequired(true).build();

    /** The Constant COL_VALUE. */
    protected static final RChoiceKey COL_VALUE = RChoiceKey.builder("colvalue", "Value")
            .setCompletionSupport(RChoiceProvider.levels("data", "column")).build();

    /** The values. */
    protected static final RMinimizedTableKey VALUES = RMinimizedTableKey
            .builder("values", "Values", COL_VALUE).setUiControls(GeneralTableModel.UI_DEFAULT2).addVisibleKeyLink(CONDITION, MATCHES, NOT_MATCHES)
            .setLabelPosition("none").setDialogSize(new int[] { 300, 400 }).setMaxRows(2).setRequired(true).build();

    static {
        // Registration happens once, when the class is first loaded, using an instance built by
        // the no-argument constructor.
        OpManager.getInstance().add(new RFormRowSelector());
    }

    /**
     * Instantiates a new r form row selector.
     */
    public RFormRowSelector() {
        // The name matches the id of the hidden DATA key and the "data" argument given to
        // RChoiceProvider.levels.
        addLookUpKey("data");
    }

    @Override
    protected void initKeys() {
        // DATA is not registered; all four value inputs are, even though key links hide those the
        // current condition does not use.
        registerKeys(COLUMN, conditionKey(), FACTOR_VALUE, STRING_VALUE, VALUES);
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
        // Lays out the same five keys in one flow panel in registration order, going through
        // conditionKey() so an overridden condition key appears too.
        return new XFlowPanelWidgetNode().addElements(COLUMN, conditionKey(), FACTOR_VALUE, STRING_VALUE, VALUES);
    }

    /**
     * Condition key.
     *
     * @return the choice key
     */
    protected ChoiceKey conditionKey() {
        return CONDITION;
    }

    /**
     * Gets the expression.
     *
     * @return the expression
     */
    public String getExpression() {
        // Values are pasted verbatim into the R text, so any quoting must already be present in
        // the stored value.
        String column = getValue(COLUMN);
        String condition = getValue(conditionKey());
        String s = "";
        List<String> values = null;
        // A null condition makes this string switch throw NullPointerException; an unknown code
        // falls through to the empty result.
        switch (condition) {
        case LESS_THAN:
            // Example: column age, condition lt, value 30 gives age < 30.
            return column + " < " + getValue(FACTOR_VALUE);
        case LESS_THAN_OR_EQUAL:
            return column + " <= " + getValue(FACTOR_VALUE);
        case GREATER_THAN:
            return column + " > " + getValue(FACTOR_VALUE);
        case GREATER_THAN_OR_EQUAL:
            return column + " >= " + getValue(FACTOR_VALUE);
        case EQUALS:
        case NOT_EQUALS:
            // Equality reuses FACTOR_VALUE, the same field the ordering codes use.
            s = condition.equals(EQUALS) ? " == " : " != ";
            return column + s + getValue(FACTOR_VALUE);
        case MATCHES:
        case NOT_MATCHES:
            // The one-of codes read the values table; with no rows they give an empty expression
            // rather than an empty %in% set.
            values = getValue(VALUES).getValues(COL_VALUE);
            if (values.isEmpty()) {
                return "";
            }
            s = column + " %in% " + RUtility.combine(values);
            if (condition.equals(NOT_MATCHES)) {
                // For column g with rows a and b, nmatch wraps the whole test: !(g %in% combined),
                // where combined is RUtility.combine's output.
                s = "!(" + s + ")";
            }
            return s;
        case IS_NA:
        case IS_NOT_NA:
            // The missing-value codes ignore every value input; notna gives !is.na(g).
            s = "is.na(" + column + ")";
            if (condition.equals(IS_NOT_NA)) {
                s = "!" + s + "";
            }
            return s;
        case CONTAINS:
        case NOT_CONTAINS:
            s = condition.equals(NOT_CONTAINS) ? "!" : "";
            // fixed = TRUE makes grepl treat the value as literal text, not a regular expression;
            // notcontain prepends ! to negate it.
            return s + "grepl(" + getValue(STRING_VALUE) + ", " + column + ", fixed = TRUE)";
        case STARTS_WITH:
            // Compares the first nchar(value) characters of the column with the value, so value
            // "ab" checks characters 1 to 2.
            return "substr(" + column + ", 1, nchar(" + getValue(STRING_VALUE) + ")) == " + getValue(STRING_VALUE);
        case ENDS_WITH:
            // s is the cell length; for cell hello and value lo the start is 5 - 2 + 1 = 4, giving
            // characters 4 to 5, lo. pmax keeps the start at 1 when the value is longer than the
            // cell.
            s = "nchar(as.character(" + column + "))";
            return "substr(" + column + ", pmax(1, " + s + " - nchar(" + getValue(STRING_VALUE) + ") + 1), " + s + ") == " + getValue(STRING_VALUE);
        }
        // Reached only for codes outside the fourteen constants.
        return "";
    }

    @Override
    public boolean isEmpty() {
        // A chosen column alone makes the operation non-empty; value inputs are checked only when
        // no column is set.
        if (!getValue(COLUMN).isEmpty()) {
            return false;
        }
        String condition = getValue(conditionKey());
        boolean empty = false;
        switch (condition) {
        case LESS_THAN:
        case LESS_THAN_OR_EQUAL:
        case GREATER_THAN:
        case GREATER_THAN_OR_EQUAL:
        case EQUALS:
        case NOT_EQUALS:
            empty = getValue(FACTOR_VALUE).isEmpty();
            break;
        case MATCHES:
        case NOT_MATCHES:
            // The one-of codes count as empty when the values table has no rows.
            empty = getValue(VALUES).getRowCount() == 0;
            break;
        case IS_NA:
        case IS_NOT_NA:
            // The missing-value codes need no value, so they leave empty false even without a
            // column.
            break;
        case CONTAINS:
        case NOT_CONTAINS:
        case STARTS_WITH:
        case ENDS_WITH:
            empty = getValue(STRING_VALUE).isEmpty();
        }
        // As in getExpression, a null condition makes the switch throw; an unknown code returns
        // false.
        return empty;
    }

    @Override
    protected void configureValidationContext(ValidationContext context) {
        super.configureValidationContext(context);
        // super runs first so inherited validators are kept, then the ignore-empty validator built
        // for this operation is added.
        context.addValidator(ComponentTableKey.createIgnoreEmptyValidator(this));
    }

}
