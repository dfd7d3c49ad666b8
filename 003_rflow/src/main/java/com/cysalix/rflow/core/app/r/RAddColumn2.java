/*
 * Deprecated R node that adds or rewrites columns of one data frame by running a user-edited list
 * of column recipes in order. getRScript copies the input into a local variable named data. Each
 * catalog entry implementing RAddColumnEntry then appends its own code against that name, and the
 * final data is assigned to the output name, or back to the input when no output is given. The
 * input name comes from a dropped R object or the r.input value link, and preview mode swaps it
 * for preview data.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.HasValueLink;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ListAndDetailsKey;
import com.cysalix.rflow.core.common.keyvalue.MenuElement;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ValueMapKey;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.object.RObjectFlavor;

import java.awt.datatransfer.Transferable;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Deprecated
public class RAddColumn2 extends ROperation implements HasValueLink {

    private static final ChoiceKey KEY_DATA = RChoiceKey.builder("data", "Data") //$NON-NLS-1$
            .setCompletionSupport(RChoiceProvider.globalDataFrames())
            .setRequired(true)
            .build();

    private static final StrKey KEY_OUTPUT = RStrKey.builder("output", "Output")
            .setEmptyMessage("(overwrite)")
            .build();

    /**
     * Maps each catalog type name to the class that builds its entry; a plain expression is the
     * default type.
     */
    private static final ValueMapKey KEY_TYPES = ValueMapKey.builder("types", "Types", new RAddColumnExpression()) //$NON-NLS-1$
            .addClass("expression", RAddColumnExpression.class)
            .addClass("expression_multi", RAddColumnExpressionMulti.class)
            .addClass("dummy", RCreateDummy.class)
            .addClass("dummy_multi", RCreateDummyMulti.class)
            .addClass("label", RCreateLabel.class)
            .addClass("label_multi", RCreateLabelMulti.class)
            .addClass("categorize", RCreateCategorySearched.class)
            .setEditable(false)
            .build();

    /**
     * The menu offers four single-column kinds at top level and their multi-column variants under
     * a Multi submenu.
     */
    private static final ListAndDetailsKey KEY_CATALOG = ListAndDetailsKey.builderForCatalog("catalog", "Edit List", KEY_TYPES) //$NON-NLS-1$
            .setMenu(new MenuElement("")
                    .add(new MenuElement("expression"))
                    .add(new MenuElement("dummy"))
                    .add(new MenuElement("label"))
                    .add(new MenuElement("categorize"))
                    .add(new MenuElement("multi", "Multi")
                            .add(new MenuElement("expression_multi"))
                            .add(new MenuElement("dummy_multi"))
                            .add(new MenuElement("label_multi"))
                            ))
            .build();

    @Override
    protected void initKeys() {
        registerKeys(KEY_DATA, KEY_OUTPUT, KEY_CATALOG);
    }

    @Override
    public String getDefaultTitle() {
        return Messages.getString("Node.R.add_column"); //$NON-NLS-1$
    }

    @Override
    public String getOpClass() {
        return "transform";
    }

    @Override
    public String getRScript(boolean replaceVar, boolean replaceFun, PreviewOption preview) throws Exception {
        String data = getValue(KEY_DATA);
        String output = getValue(KEY_OUTPUT);
        // An empty output means the result overwrites the input frame.
        if (StringUtils.isEmpty(output))
            output = getValue(KEY_DATA);

        ScriptBuilder sb = new ScriptBuilder("\n");
        // Running the entries inside local keeps the working variable data out of the caller's
        // environment. With input df, no output and one expression entry y from x * 2, the script
        // holds, in order: df <- local({, data <- df, data$y <- with(data, x * 2), data, }).
        sb.appendLn(output + " <- local({");
        sb.appendLn("data <- " + data);

        for (ValueMap em : getValue(RAddColumn2.KEY_CATALOG).getValues(RAddColumn2.KEY_TYPES)) {
            // Entries whose type does not implement RAddColumnEntry add no code.
            if (em instanceof RAddColumnEntry) {
                sb.append(((RAddColumnEntry) em).getScript("data"));
            }
        }
        // The last expression of the local block is its value, so this line is what gets assigned
        // to the output.
        sb.appendLn("data");

        sb.appendLn("})");

        return sb.toString();
    }

    @Override
    public void setPreviewValues(PreviewOption preview) {
        // Output is filled from the original input before the input is replaced by its preview
        // form; in the other order the result would be named after the preview data.
        if (StringUtils.isEmpty(getValue(KEY_OUTPUT))) {
            putValue(KEY_OUTPUT, getValue(KEY_DATA));
        }

        putValue(KEY_DATA, data(getValue(KEY_DATA), preview));
    }

    @Override
    protected void importValues(Transferable t) {

        List<RObject> robjects = RObjectFlavor.get(t);
        if (CollectionUtils.isEmpty(robjects))
            return;

        // Only the first dropped object is used; any others are ignored.
        RObject obj = robjects.get(0);
        putValue(KEY_DATA, obj.getFullName(false));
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
