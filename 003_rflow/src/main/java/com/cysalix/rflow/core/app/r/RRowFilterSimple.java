/*
 * Holds one free-text R condition used as a single row of a row filter's condition list; the
 * enclosing filter reads it through getExpression and joins it with the other rows. A hidden data
 * key, filled through the r.input value link, supplies the column names offered for completion in
 * the expression editor.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.keyvalue.RTextKey;
import com.cysalix.rflow.core.common.keyvalue.HasValueLink;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

@Deprecated
public class RRowFilterSimple extends ROperation implements HasValueLink {

    public RRowFilterSimple() {
    }

    private static final StrKey KEY_DATA = StrKey.builder("data", "Data").setHidden(true).build();
    
    private static final RTextKey KEY_EXPRESSION = RTextKey.builder("expression", "Expression")
            .setCompletionSupport(RChoiceProvider.columns(KEY_DATA, true))
            .build();

    @Override
    public String getDefaultTitle() {
        return "Expression";
    }
    
    @Override
    public String getSummary() {
        String expression = getValue(KEY_EXPRESSION);
        int maxLen = 200;
        // The text is cut to its first 200 characters before trimming, and "..." is appended, so a
        // 250-character expression yields 203 characters. Newlines are then turned into spaces so
        // the summary fits on one line.
        if (expression.length() > maxLen) {
            expression = expression.substring(0, maxLen);
            expression = expression + "...";
        }
        expression = expression.trim();
        expression = expression.replaceAll("\n", " ");
        return expression;
    }
    
    @Override
    public String getSmallIconKey() {
        return "16/non_derivative.png";
    }
    
    @Override
    protected void initKeys() {
        registerKeys(new Key<?>[] { KEY_EXPRESSION });
        registerKeys(new Key<?>[] { KEY_DATA });
    }

    public String getExpression() {
        return getValue(KEY_EXPRESSION);
    }
    
    @Override
    public String toString() {
        // The text form is this shortened one-line summary, not the full expression.
        return getSummary();
    }
    
    @Override
    public WidgetNode getWidgetNode(ViewOptions viewOptions) {
        return super.getContentWidgetNode(viewOptions);
    }
    
    @Override
    public String[] getValueLinkNames() {
        return new String[] { "r.input" };
    }

    @Override
    public Key<?> getValueLinkKey(String name) {
        if ("r.input".equals(name)) {
            return KEY_DATA;
        }
        return null;
    }

}
