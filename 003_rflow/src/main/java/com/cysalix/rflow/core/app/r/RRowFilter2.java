/*
 * Builds an R subset() call that filters the rows of a data frame by a list of condition rows,
 * each either a form-based filter or a free expression. getRScript reads the data and output names
 * and returns a plain copy when there are no conditions. Otherwise it calls getSubset, which adds
 * NA handling around getExpression, which joins the per-row expressions. An empty output name
 * falls back to the data name, so the result then replaces the input.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.HasValueLink;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ListAndDetailsKey;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.keyvalue.SplitPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ValueMapKey;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.object.RObjectFlavor;

import java.awt.datatransfer.Transferable;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Deprecated
public class RRowFilter2 extends ROperation implements HasValueLink {

    @Override
    public String getDefaultTitle() {
        return Messages.getString("Node.R.row_filter");
    }
    
    @Override
    public String getOpClass() {
        return "transform";
    }
    
    /**
     * Include keeps the rows that match; exclude wraps the whole joined expression in !( ... )
     * inside getExpression.
     */
    private static final String TYPE_INCLUDE = "include";
    private static final String TYPE_EXCLUDE = "exclude";
    
    /**
     * These NA modes tell getSubset whether a row whose condition evaluates to NA should end up
     * kept or dropped.
     */
    private static final String NA_AS_FALSE = "na_false";
    private static final String NA_AS_TRUE = "na_true";
    private static final String NA_EXCLUDE = "na_exclude";
    
    private static final String LOGICAL_AND = "AND";
    private static final String LOGICAL_OR = "OR";
    
    private static final ChoiceKey KEY_DATA = RChoiceKey.builder("data", "Data")
            .setCompletionSupport(RChoiceProvider.globalDataFrames())
            .setRequired(true)
            .build();
    private static final StrKey KEY_OUTPUT = RStrKey.builder("output", "Output")
            .setEmptyMessage("(overwrite)").build();
    
    private static final RadioButtonKey KEY_TYPE = RadioButtonKey.builder("type", "Type")
            .setValues(TYPE_INCLUDE, TYPE_EXCLUDE)
            .setLabels("Include", "Exclude")
            .build();
    
    private static final RadioButtonKey KEY_LOGICAL = RadioButtonKey.builder("logical", "And/Or")
            .setValues(LOGICAL_AND, LOGICAL_OR)
            .setLabels("And", "Or")
            .build();
    
    private static final ChoiceKey KEY_NA = ChoiceKey.builder("na", "NA")
            .setValues(NA_AS_FALSE, NA_AS_TRUE, NA_EXCLUDE)
            .setLabels("NA as FALSE", "NA as TRUE", "Exclude NA row")
            .build();
    
    /**
     * Catalog for the condition rows: each row is a value map of the "form" or "simple" class,
     * with a new RFormRowFilter as the template. getExpression dispatches on exactly these two
     * classes.
     */
    private static final ValueMapKey KEY_TYPES = ValueMapKey.builder("types", "Types", new RFormRowFilter())
            .addClass("form", RFormRowFilter.class)
            .addClass("simple", RRowFilterSimple.class)
            .setEditable(false)
            .build();
    
    private static final ListAndDetailsKey KEY_CONDITION = ListAndDetailsKey.builderForCatalog("condition", "Condition", KEY_TYPES).build();

    public RRowFilter2() {
    }

    @Override
    protected void initKeys() {
        registerKeys(new Key<?>[] { KEY_DATA, KEY_OUTPUT, KEY_TYPE, KEY_LOGICAL, KEY_CONDITION, KEY_NA });
    }

    @Override
    public String getRScript(boolean parameterized, boolean inline, PreviewOption option) throws Exception {
        String data = getValue(KEY_DATA);
        String output = getValue(KEY_OUTPUT);
        if(StringUtils.isEmpty(output))
            output = getValue(KEY_DATA);
        
        // With no condition rows there is nothing to filter, so the script is a plain copy, e.g.
        // out <- df.
        if(getValue(KEY_CONDITION).getRowCount() == 0)
            return output + " <- " + data;
        
        StringBuilder builder = new StringBuilder();
        // With data df, output out and one condition a > 1, the result reads out <- subset(x = df,
        // subset = a > 1).
        builder.append(output + " <- subset(x = " + data + ", subset = ");
        builder.append(getSubset());
        builder.append(")");
        return builder.toString();
    }

    @Override
    public void setPreviewValues(PreviewOption option) {
        // The output name is copied from KEY_DATA before KEY_DATA is replaced by the preview
        // value, so the assignment still targets the original name. Swapping these two steps would
        // lose that name.
        if(StringUtils.isEmpty(getValue(KEY_OUTPUT)))
            putValue(KEY_OUTPUT, getValue(KEY_DATA));
        
        putValue(KEY_DATA, data(getValue(KEY_DATA), option));
    }
    
    /**
     * R's subset() drops rows whose condition is NA, so the bare expression already gives the
     * wanted result for exclude-NA, for NA-as-FALSE when including, and for NA-as-TRUE when
     * excluding, because !(NA) stays NA. Every other combination, including an unset NA choice,
     * takes the is.na branch.
     */
    private String getSubset() {
        String na = getValue(KEY_NA);
        boolean exclude = getValue(KEY_TYPE).equals(TYPE_EXCLUDE);
        // Otherwise NA results are turned into TRUE so that subset() keeps those rows
        if(NA_EXCLUDE.equals(na) || (NA_AS_FALSE.equals(na) && !exclude) || (NA_AS_TRUE.equals(na) && exclude))
            return getExpression();
        else
            return "do.call(function(x){x | is.na(x)}, list(x = (" + getExpression() + ")))";
    }
    
    private String getExpression() {
        KeysTableModel condition = getValue(KEY_CONDITION);
        boolean exclude = getValue(KEY_TYPE).equals(TYPE_EXCLUDE);
        // The flag is true when Or is selected, so rows are joined with | for Or and with & for
        // And.
        boolean and = getValue(KEY_LOGICAL).equals(LOGICAL_OR);
        
        int rowCount = condition.getRowCount();
        StringBuilder builder = new StringBuilder();
        if(exclude)
            builder.append("!(");
        
        List<ValueMap> values = condition.getValues(KEY_TYPES);
        for(int i = 0; i < values.size(); i++) {
            ValueMap row = values.get(i);
            // Each row is put in parentheses only when there are two or more rows. For example,
            // rows a > 1 and b < 2 with Or and Exclude give !((a > 1) | (b < 2)), while a single
            // row gives !(a > 1).
            if(rowCount > 1)
                builder.append("(");
            if(row instanceof RRowFilterSimple) {
                builder.append(((RRowFilterSimple)row).getExpression());
            } else if(row instanceof RFormRowFilter) {
                builder.append(((RFormRowFilter)row).getExpression());
            }
            if(rowCount > 1)
                builder.append(")");
            
            // The joiner follows every row except the last.
            if(i != condition.getRowCount() - 1) {
                builder.append(and ? " | " : " & ");
                        
            }
        }
        
        if(exclude)
            builder.append(")");
        
        return builder.toString();
    }

    @Override
    protected String[] getNewRObjects() {
        // defaultIfBlank also treats a whitespace-only output as absent, and then reports the data
        // name as the created object.
        String output = StringUtils.defaultIfBlank(getValue(KEY_OUTPUT), getValue(KEY_DATA));
        return new String[] {output};
    }
    
    @Override
    protected void importValues(Transferable data) {
        // Only the first dropped R object is used; an empty or null list leaves the data key
        // unchanged.
        List<RObject> list = RObjectFlavor.get(data);
        if(CollectionUtils.isEmpty(list))
            return;
        
        RObject rObject = list.get(0);
        putValue(KEY_DATA, rObject.getFullName(false));
    }
    
    @Override
    protected WidgetNode getContentWidgetNode(ViewOptions viewOptions) {
        return new SplitPaneWidgetNode(false, 0.30f)
                .add(new PanelWidgetNode().addKeys(KEY_DATA, KEY_OUTPUT, KEY_TYPE, KEY_LOGICAL))
                .add(new PanelWidgetNode().addKeys(KEY_CONDITION, KEY_NA));
    }

    @Override
    public String[] getValueLinkNames() {
        return new String[] { "r.input" };
    }

    @Override
    public Key<?> getValueLinkKey(String name) {
        // The r.input link feeds the data key; any other name maps to no key.
        if ("r.input".equals(name)) {
            return KEY_DATA;
        }
        return null;
    }

}
