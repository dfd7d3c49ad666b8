/*
 * Deprecated catalog entry that applies one R expression to each of several selected columns and
 * writes each result to a derived column name. Column selection and naming keys come from
 * RMultipleColumnOp; this class adds the name of the expression's argument and the expression
 * itself. getScript emits an R for loop over the selected columns. The hidden data key, filled
 * through the r.input link, serves column completion.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RTextKey;
import com.cysalix.rflow.core.base.ConfigException;
import com.cysalix.rflow.core.common.keyvalue.HasValueLink;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

@Deprecated
public class RAddColumnExpressionMulti extends RMultipleColumnOp implements HasValueLink, RAddColumnEntry {

    /**
     * With the defaults, variable x and expression x, each selected column is copied unchanged
     * under its derived name.
     */
    private static final StrKey KEY_VARIABLE = new StrKey("variable", "Variable", "x"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    private static final RTextKey KEY_EXPRESSION = RTextKey.builder("expression", "Expression") //$NON-NLS-1$ //$NON-NLS-2$
            .setDefaultValue("x")
            .setCompletionSupport(RChoiceProvider.columns(KEY_DATA, true))
            .build();

    @Override
    protected void initKeys() {
        registerKeys(KEY_COLUMN, KEY_NAME, KEY_NAME_AUTO_TYPE, KEY_NAME_AUTO_FIELD, KEY_NAME_SEPARATOR);
        registerKeys(KEY_VARIABLE, KEY_EXPRESSION);
        registerKeys(KEY_DATA);
    }

    @Override
    public String getDefaultTitle() {
        return "Expression Multi"; //$NON-NLS-1$
    }

    @Override
    public String getSummary() {

        String expressionRaw = this.getValue(KEY_EXPRESSION);
        String expression;
        // Same 100-character truncation as the single-column entry, but the summary shows only the
        // expression, without a target name.
        if (expressionRaw.length() > 100) {
            expression = expressionRaw.substring(0, 100);
            expression += "..."; //$NON-NLS-1$
        } else {
            expression = expressionRaw;
        }
        return expression.trim().replaceAll("\n", " "); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public String getDescription() {
        return "変数を式で指定します。";
    }

    @Override
    public String getSmallIconKey() {
        return "16/non_derivative.png"; //$NON-NLS-1$
    }

    public String getExpression() {
        // An empty expression is returned as is here, not replaced by NA.
        return getValue(KEY_EXPRESSION);
    }

    @Override
    public String toString() {
        return getSummary();
    }

    @Override
    public WidgetNode getWidgetNode(ViewOptions viewOptions) {
        // Target holds the column selection and naming keys, and Value holds the argument name and
        // the expression.
        TabPaneWidgetNode node = new TabPaneWidgetNode();

        node.addTabWithKeys("Target", KEY_COLUMN, KEY_NAME, KEY_NAME_AUTO_TYPE, KEY_NAME_AUTO_FIELD, KEY_NAME_SEPARATOR);
        node.addTabWithKeys("Value", KEY_VARIABLE, KEY_EXPRESSION); //$NON-NLS-1$

        return node;
    }

    @Override
    public String getScript(String dataName) throws ConfigException {
        ScriptBuilder sb = new ScriptBuilder("\n");
        // The selected column names are joined into the R value the loop iterates over.
        String columnArray = RUtility.combineCharacters(getValue(KEY_COLUMN).getValues(COL_COLUMN));

        // Produces a loop in which the expression becomes the body of a function whose one
        // argument is the variable. do.call passes dataName[[column]] as that argument, and the result
        // goes to the derived column name.
        sb.appendLn("for (column in " + columnArray + ") {");

        sb.appendLn(dataName + "[[" + getNewColumnName("column") + "]] <- with(" + dataName + ", do.call(function("
                + getValue(KEY_VARIABLE) + "){");

        // The expression is inserted verbatim as the function body, so it may span several
        // statements and the value of the last one is stored.
        sb.appendLn(getValue(KEY_EXPRESSION));

        // For variable x and dataName data the call closes as }, list(x = data[[column]]))),
        // binding x to the current column; because the call runs inside with, other column names
        // in the body still resolve.
        sb.appendLn("}, list(" + getValue(KEY_VARIABLE) + " = " + dataName + "[[column]])))");
        sb.appendLn("}");

        return sb.toString();
    }

    @Override
    public String[] getValueLinkNames() {
        return new String[] { "r.input" };
    }

    @Override
    public Key<?> getValueLinkKey(String custom) {

        if ("r.input".equals(custom))
            return KEY_DATA;

        return null;
    }
}
