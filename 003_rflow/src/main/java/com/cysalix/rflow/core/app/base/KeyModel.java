/*
 * Serves as the base for operations that declare one input key rather than doing work. It holds
 * the key's id and title as values, derives a default title from the id, and builds the settings
 * panel and R preview function that decide how the key's data is shown in preview. The preview
 * keys form a chain in which each key is visible only for a given value of the key before it, and
 * getPreviewFunction reads the same chain to pick the function. Subclasses supply the described
 * key through getKey.
 */
package com.cysalix.rflow.core.app.base;

import com.cysalix.rflow.core.app.r.ROperation;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RTextKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.task.Task;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.node.ui.PreviewFunction;
import com.cysalix.rflow.resource.Messages;

public abstract class KeyModel extends Operation {
    protected static final String PREVIEW_FUNC_HEAD = "head";
    protected static final String PREVIEW_FUNC_CUSTOM = "custom";
    protected static final String PREVIEW_FUNC_FIXED = "fixed";

    /**
     * ID and ARGUMENT both store under the id "id" and differ only in label, so they read and
     * write the same value.
     */
    protected static final StrKey ID = StrKey.builder("id", "ID").build();

    protected static final StrKey ARGUMENT = StrKey.builder("id", Messages.getString("Node.builder.key.argument")).build();

    protected static final StrKey TITLE =
            StrKey.builder("title", Messages.getString("Node.builder.key.title")).build();

    /**
     * Uses the same stored id as TITLE; when no title is set, its default comes from
     * getDynamicDefaultValue.
     */
    protected static final StrKey TITLE_ARG = StrKey
            .builder("title", Messages.getString("Node.builder.key.title")).setDynamicDefault(true).build();

    protected static final BoolKey REQUIRED = BoolKey
            .builder("required", Messages.getString("Node.builder.key.required")).build();

    protected static final BoolKey ENABLE_PREVIEW_FUNCTION = BoolKey
            .builder("enable_preview", Messages.getString("Node.builder.key.change_on_preview"))
            .setLabelPosition("none").build();

    /**
     * Shown only while ENABLE_PREVIEW_FUNCTION is true; the three values select the branch taken
     * in getPreviewFunction.
     */
    protected static final RadioButtonKey PREVIEW_FUNCTION =
            RadioButtonKey.builder("preview_func", Messages.getString("Node.builder.key.type"))
                    .setValuesAndLabels(PREVIEW_FUNC_HEAD, "head(x, n)", PREVIEW_FUNC_CUSTOM,
                            Messages.getString("Node.builder.key.custom"), PREVIEW_FUNC_FIXED,
                            Messages.getString("Node.builder.key.fixed"))
                    .addVisibleKeyLink(ENABLE_PREVIEW_FUNCTION, true).build();

    /**
     * Visible only when the custom branch is chosen; the default R function gives the same output
     * as the head choice.
     */
    protected static final RTextKey CUSTOM_PREVIEW_FUNCTION =
            RTextKey.builder("custom_preview_func", "")
                    .addVisibleKeyLink(PREVIEW_FUNCTION, PREVIEW_FUNC_CUSTOM)
                    .setDefaultValue("function(x, n) { head(x, n) }").build();

    protected static final StrKey FIXED_PREVIEW_VALUE = StrKey.builder("fixed_preview_value", "")
            .addVisibleKeyLink(PREVIEW_FUNCTION, PREVIEW_FUNC_FIXED).build();

    public abstract Key<?> getKey();

    @Override
    protected void initKeys() {}

    @Override
    public String getDefaultTitle() { return "Key"; }

    @Override
    public String getSummary() { return getValue(ID); }

    /**
     * A key model produces nothing when the flow runs, so running is a no-op.
     */
    @Override
    public void run(Task task, boolean preView) throws Exception {}

    @Override
    public String toString() { return getSummary(); }

    public String getKeyId() { return (String) getValue("id"); }

    public void setKeyId(String key) { putValue(getKey("id"), key); }

    public String getKeyTitle() { return (String) getValueOrDefault(getKey("title")); }

    public void setKeyTitle(String title) { putValue(getKey("title"), title); }

    /**
     * An id that starts with "_empty" counts as unset, the same as null or empty text.
     */
    protected boolean isIdEmpty() {
        String id = getValue(ID);
        return id == null || id.isEmpty() || id.startsWith("_empty");
    }

    @Override
    public Object getDynamicDefaultValue(Key<?> key) {
        // With an id of "alpha" the title defaults to "alpha"; with an unset id it defaults to
        // empty text.
        if (key == TITLE_ARG) {
            return isIdEmpty() ? "" : getValue(ARGUMENT);
        }
        else return super.getDynamicDefaultValue(key);
    }

    protected WidgetNode createPreviewWidgetNode() {
        return new PanelWidgetNode().setNoScroll(true)
                .addElements(ENABLE_PREVIEW_FUNCTION,
                        new PanelWidgetNode().setIndent(true).setNoScroll(true)
                                .addElements(PREVIEW_FUNCTION, CUSTOM_PREVIEW_FUNCTION,
                                        FIXED_PREVIEW_VALUE));
    }

    /**
     * Returns null when preview is disabled. The chosen values are read once here, so later edits
     * to the keys take effect only after a new call.
     */
    protected PreviewFunction<String> getPreviewFunction() {
        if (!getValue(ENABLE_PREVIEW_FUNCTION)) return null;
        switch (getValue(PREVIEW_FUNCTION)) {
            case PREVIEW_FUNC_CUSTOM:
                String customFunc = getValue(CUSTOM_PREVIEW_FUNCTION);
                return new PreviewFunction<String>() {
                    @Override
                    public String apply(String data, ValueMap args, PreviewOption preview) {
                        // Wraps the user's function in parentheses and calls it at once. With the
                        // default text this builds (function(x, n) { head(x, n) })(...), with the
                        // x and n arguments produced by RUtility.args.
                        return "(" + customFunc + ")"
                                + "(" + RUtility.args("x", data, "n", preview.getNumberString())
                                + ")";
                    }
                };
            case PREVIEW_FUNC_FIXED:
                String fixed = getValue(FIXED_PREVIEW_VALUE);
                return new PreviewFunction<String>() {
                    @Override
                    public String apply(String data, ValueMap args, PreviewOption preview) {
                        return fixed;
                    }
                };
            case PREVIEW_FUNC_HEAD:
            // An unset or unknown choice falls back to the standard head preview.
            default:
                return ROperation.DATA_PREVIEW;
        }
    }
}
