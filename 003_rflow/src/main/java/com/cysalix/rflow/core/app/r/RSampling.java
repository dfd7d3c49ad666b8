/*
 * Generates R code that takes a sample of a data frame's rows: the first rows, a random sample, or
 * a random sample with replacement, sized either as a row count or as a percentage. With the
 * remaining-data option, a second output receives the rows that were not taken. Output names are
 * filled automatically from the input name. updateVersion moves settings stored by older versions
 * into the current keys before the script is built.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RAnonymousFunction;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.keyvalue.XFlowPanelWidgetNode;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

import org.apache.commons.lang3.StringUtils;

public class RSampling extends ROperation {
    
    public static final String TYPE_HEAD = "head";
    public static final String TYPE_RANDOM = "random";
    public static final String TYPE_RANDOM_DUPLICATE = "random_duplicate";
    
    private static final String SIZE_PERCENT = "percent";
    private static final String SIZE_ROW = "row";
    
    private static final RChoiceKey DATA = RChoiceKey.builder("data", "Input")
            .setCompletionSupport(RChoiceProvider.globalDataFrames())
            .setRequired(true)
            .setPreviewFunction(DATA_PREVIEW)
            .build();
    
    private static final RStrKey OUTPUT = RStrKey.builder("output", "Output")
            .setAutoValueLink(DATA)
            .setRequired(true)
            .setOutput(true)
            .build();

    
    private static final ChoiceKey TYPE = ChoiceKey.builder("type", "Type").setValuesAndLabels(
            TYPE_HEAD, "Head",
            TYPE_RANDOM, "Random",
            TYPE_RANDOM_DUPLICATE, "Random (with Replacement)")
            .setDefaultValue(TYPE_RANDOM)
            .build();
    
    // Backward compatibility
    @Deprecated
    private static final RStrKey NROW = RStrKey.builder("nrow", "Number of Rows")
            .setDefaultValue("100")
            .setPreviewFunction(ROW_NUMBER_PREVIEW)
            .setObsolete(true)
            .setNoSave(true)
            .build();
    
    private static final RStrKey SIZE = RStrKey.builder("size", "Size").setDefaultValue("10").build();
    /**
     * Unit for SIZE: percent turns SIZE into a share of nrow, while rows uses it directly as a
     * count.
     */
    private static final ChoiceKey SIZE_TYPE = ChoiceKey.builder("size_type", "")
            .setValuesAndLabels(
                    SIZE_PERCENT, "%",
                    SIZE_ROW, "Rows")
            .setLabelPosition("none")
            .setMinWidth(0)
            .build();
    
    /**
     * Only the random types read this flag in getRScript; the key link ties its visibility to the
     * head type.
     */
    private static final BoolKey KEEP_ORDER = BoolKey.builder("keep_order", "Keep the Original Order")
            .setDefaultValue(Boolean.TRUE)
            .addInvisibleKeyLink(TYPE, TYPE_HEAD)
            .setLabelPosition("none")
            .build();

    private static final BoolKey REMOVE_ROW_NAMES = BoolKey.builder("remove_row_names", "Remove Row Names")
            .setLabelPosition("none")
            .build();

    
    private static final BoolKey OUTPUT_REMAINING = BoolKey.builder("output_remaining", "Output Remaining Data")
            .setLabelPosition("none")
            .build();
    private static final RStrKey OUTPUT2 = RStrKey.builder("output2", "Output2")
            .setAutoValueLink(DATA)
            .setRequired(true)
            .setOutput(true)
            .addVisibleKeyLink(OUTPUT_REMAINING, true)
            .build();
    
    @Override
    public Version getVersion() {
        return new Version(0, 2, 0, 1);
    }
    
    @Override
    public void updateVersion(Version version) {
        // Before 0.1, an empty output gets the data name plus .sample. A non-empty output has
        // FALSE put under its auto-value-link key, so the stored name is kept as it was.
        if(version.isOlderThan("0.1")) {
            if(StringUtils.isEmpty(getValue(OUTPUT))) {
                putValue(OUTPUT, getDynamicDefaultValue(OUTPUT));
            } else {
                putValue(OUTPUT.getAutoValueLinkKey(), Boolean.FALSE);
            }
        }
        
        // Before 0.2 the sample size was stored in NROW as a row count, so it is copied to SIZE
        // with the row unit.
        if(version.isOlderThan("0.2")) {
            putValue(SIZE, getValue(NROW));
            putValue(SIZE_TYPE, SIZE_ROW);
        }
    }
    
    @Override
    protected void initKeys() {
        registerKeys(new Key<?>[] { DATA, OUTPUT, OUTPUT_REMAINING, OUTPUT2, TYPE, KEEP_ORDER, NROW, SIZE, SIZE_TYPE, REMOVE_ROW_NAMES });
    }

    @Override
    public String getDefaultTitle() {
        return "Sampling";
    }
    
    @Override
    public String getOpClass() {
        return "transform";
    }
    
    @Override
    protected StrKey getRObjectImportKey() {
        return DATA;
    }
    
    @Override
    public Object getDynamicDefaultValue(Key<?> key) {
        if(key == OUTPUT) {
            // For example, data iris gives iris.sample.
            return getValue(DATA) + ".sample";
        } else {
            return super.getDynamicDefaultValue(key);
        }
    }
    
    @Override
    public Object getAutoValue(Key<?> key) {
        // Both automatic names come from the data name, with .sample for the sample and .sample.2
        // for the remainder, so the two outputs get different names.
        if(OUTPUT.equals(key))
            return suffix(getValue(DATA), ".sample");
        else if(OUTPUT2.equals(key))
            return suffix(getValue(DATA), ".sample.2");
        else
            return super.getAutoValue(key);
    }

    @Override
    public String getRScript(boolean parameterized, boolean inline, PreviewOption option) throws Exception {
        String size;
        // A percentage becomes an R expression: for data df and size 10 it is nrow(df) / 100 * 10.
        // In the random branch with remaining output, the code runs inside a function whose
        // argument x holds the data, so x is used there instead of the data name.
        if(getValue(SIZE_TYPE).equals(SIZE_PERCENT)) {
            if(!TYPE_HEAD.equals(getValue(TYPE)) && getValue(OUTPUT_REMAINING)) {
                size = "nrow(x) / 100 * " + getValue(SIZE);
            } else {
                size = "nrow(" + getValue(DATA) + ") / 100 * " + getValue(SIZE);
            }
        } else {
            size = getValue(SIZE);
        }
    
        ScriptBuilder s = scriptBuilder();
        String type = getValue(TYPE);
        switch(type) {
        case TYPE_HEAD:
            String head = RUtility.assignFunction(getValue(OUTPUT), "head", "x", getValue(DATA), "n", size);
            if(getValue(OUTPUT_REMAINING)) {
                // tail with a negative n returns every row except the first n, which is exactly
                // what head leaves out.
                String tail = RUtility.assignFunction(getValue(OUTPUT2), "tail", "x", getValue(DATA), "n", "-" + size);
                // When the output overwrites the input, tail must run first so it still reads the
                // unsampled data; the other order would take the tail of the already shortened
                // result.
                if(getValue(DATA).equals(getValue(OUTPUT))) {
                    s.appendLn(tail);
                    s.appendLn(head);
                } else {
                    s.appendLn(head);
                    s.appendLn(tail);
                }
            } else {
                s.appendLn(head);
            }
            break;
        case TYPE_RANDOM:
        case TYPE_RANDOM_DUPLICATE:
            // Only the with-replacement type passes TRUE to sample's replace argument.
            String replace = RUtility.toRBoolean(type.equals(TYPE_RANDOM_DUPLICATE));
            if(getValue(OUTPUT_REMAINING)) {
                // Both outputs are cut from one index vector, smpl, so the sample and the
                // remainder come from the same draw. assign with pos = parent.frame() writes them
                // outside the anonymous function, where a plain assignment would stay local. drop
                // = FALSE keeps a one-column result as a data frame.
                String call = RUtility.function("sample", "x", "nrow(x)", "size", size, "replace", replace);
                RAnonymousFunction fun = new RAnonymousFunction();
                fun.addArgs("x", getValue(DATA));
                s.appLnInd(fun.getHeadStr());
                s.appendLn(RUtility.assign("smpl", call));
                // Sorting applies only to the sample; x[-smpl, ] already keeps the rows in input
                // order.
                String arg = getValue(KEEP_ORDER) ? "sort(smpl)" : "smpl";
                s.appendLn(RUtility.function("assign", "x", quote(getValue(OUTPUT)), "value", "x[" + arg + ", , drop = FALSE]", "pos", "parent.frame()"));
                s.appendLn(RUtility.function("assign", "x", quote(getValue(OUTPUT2)), "value", "x[-smpl, , drop = FALSE]", "pos", "parent.frame()"));
                s.unind_Ln(fun.getTailStr());
            } else {
                // Without remaining output no wrapping function is needed: the sampled index
                // vector, sorted when KEEP_ORDER is set, indexes the rows of the data directly.
                String call = RUtility.function("sample", "x", "nrow(" + getValue(DATA) + ")", "size", size, "replace", replace);
                if(getValue(KEEP_ORDER)) 
                    call = "sort(" + call + ")";
                s.appendLn(RUtility.assign(getValue(OUTPUT), getValue(DATA) + "[" + call + ", , drop = FALSE]"));
            }
            break;
        }
        
        // Row names are reset only when an output name exists. Setting them to NULL makes R number
        // the rows from 1 again instead of keeping the original row labels.
        if(getValue(REMOVE_ROW_NAMES) && !getValue(OUTPUT).isEmpty()) {
            s.appendLn("row.names(" + getValue(OUTPUT) + ") <- NULL");
            if(getValue(OUTPUT_REMAINING)) {
                s.appendLn("row.names(" + getValue(OUTPUT2) + ") <- NULL");
            }
        }
        
        return s.toString();
    }

    @Override
    protected String[] getNewRObjects() {
        // The second output counts as a created object only when remaining data is requested.
        if(!getValue(OUTPUT_REMAINING))
            return new String[] { getValue(OUTPUT) }; 
        else
            return new String[] { getValue(OUTPUT), getValue(OUTPUT2) };
    }

    @Override
    protected WidgetNode getContentWidgetNode(ViewOptions viewOptions) {
        return new TabPaneWidgetNode()
                .addTabWithElements("Main",
                        DATA,
                        OUTPUT,
                        TYPE,
                        new XFlowPanelWidgetNode(true).addElements(SIZE, SIZE_TYPE),
                        OUTPUT_REMAINING,
                        OUTPUT2
                    )
                .addTabWithElements("Options",
                        KEEP_ORDER,
                        REMOVE_ROW_NAMES
                    );
    }

}
