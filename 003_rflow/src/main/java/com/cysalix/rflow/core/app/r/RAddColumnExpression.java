/*
 * Deprecated catalog entry that sets one column of a data frame from an R expression evaluated
 * inside that frame. The hidden data key is filled through the r.input value link and is used for
 * column name completion in the expression editor. getScript does not read it: it receives the
 * frame name from its caller instead.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTextKey;
import com.cysalix.rflow.core.common.keyvalue.HasValueLink;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

@Deprecated
public class RAddColumnExpression extends ROperation implements HasValueLink, RAddColumnEntry {

    private static final StrKey KEY_DATA = StrKey.builder("data").setHidden(true).build();

    private static final RStrKey KEY_NAME = RStrKey.builder("name", "Name") //$NON-NLS-1$ //$NON-NLS-2$
            .setDefaultValue("NewVar") //$NON-NLS-1$
            .setRequired(true)
            .build();
    private static final RTextKey KEY_EXPRESSION = RTextKey.builder("expression", "Expression") //$NON-NLS-1$ //$NON-NLS-2$
            .setCompletionSupport(RChoiceProvider.columns(KEY_DATA, true))
            .setDefaultMessage("NA")
            .build();

    @Override
    protected void initKeys() {
        registerKeys(KEY_NAME, KEY_EXPRESSION);
        registerKeys(KEY_DATA);
    }

    @Override
    public String getDefaultTitle() {
        return "Expression"; //$NON-NLS-1$
    }

    @Override
    public String getSummary() {

        String expressionRaw = this.getValue(KEY_EXPRESSION);
        String expression;
        // An expression of 150 characters shows its first 100 followed by ..., and line breaks
        // then become spaces so the summary stays on one line.
        if (expressionRaw.length() > 100) {
            expression = expressionRaw.substring(0, 100);
            expression += "..."; //$NON-NLS-1$
        } else {
            expression = expressionRaw;
        }
        return getValue(KEY_NAME) + " <- " + expression.trim().replaceAll("\n", " "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Override
    public String getDescription() {
        return "変数を式で指定します。";
    }

    @Override
    public String getSmallIconKey() {
        return "16/non_derivative.png"; //$NON-NLS-1$
    }

    public String getName() {
        return getValue(KEY_NAME);
    }

    public String getExpression() {
        String ret = getValue(KEY_EXPRESSION);
        // An empty expression becomes NA, so the column is still created, filled with missing
        // values; the summary shows the raw empty text instead.
        if (ret.isEmpty())
            ret = "NA"; //$NON-NLS-1$

        return ret;
    }

    @Override
    public String toString() {
        return getSummary();
    }

    @Override
    public WidgetNode getWidgetNode(ViewOptions viewOptions) {
        return super.getContentWidgetNode(viewOptions);
    }

    @Override
    public String getScript(String dataName) {
        StringBuilder sb = new StringBuilder();
        // With dataName data, name z and expression a + b this yields data$z <- with(data, a + b)
        // and a newline; with lets bare column names in the expression resolve to columns of the
        // frame.
        sb.append(dataName).append('$').append(getName()).append(" <- with(") //$NON-NLS-1$ //$NON-NLS-2$
                .append(dataName).append(',').append(' ').append(getExpression()).append(")"); //$NON-NLS-1$
        sb.append("\n"); //$NON-NLS-1$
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
