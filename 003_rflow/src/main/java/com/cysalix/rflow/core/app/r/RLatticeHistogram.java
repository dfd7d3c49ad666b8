/*
 * Defines a chart operation that turns one data frame column into a lattice histogram script.
 * Static keys hold the data frame, variable, conditioning column, bin count, histogram type,
 * titles, and both axes' labels and limits. initKeys registers them together with the subset keys,
 * and getContentWidgetNode arranges them in tabs. importValues fills DATA and VARIABLE from a
 * single dropped R object. getRScript reads the key values into one print(lattice::histogram(...))
 * call with a one-sided formula.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RPackage;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.SplitPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TitledPanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.ViewWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.node.ui.OpRScriptView;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.RConsoleResultView;
import com.cysalix.rflow.ui.app.r.RPlotPreviewView;
import com.cysalix.rflow.ui.app.r.object.RObjectFlavor;

import java.awt.datatransfer.Transferable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A tool for plotting histogram with lattice
 */
public class RLatticeHistogram extends ROperation implements RSubsetInterface {

    /**
     * Data frame names are offered as completions from the global environment.
     */
    private static final RChoiceKey DATA = RChoiceKey.builder("data", "Data")
            .setCompletionSupport(RChoiceProvider.globalDataFrames())
            .setPreviewFunction(DATA_PREVIEW)
            .build();
    /**
     * Required; its completions are the columns of the frame that DATA names.
     */
    private static final RChoiceKey VARIABLE = RChoiceKey.builder("variable", "Variable")
            .setRequired(true)
            .setCompletionSupport(RChoiceProvider.columns(DATA, true)).build();
    /**
     * Column completions here are looked up through DATA's id rather than through the key object.
     */
    private static final RChoiceKey CONDITIONING = RChoiceKey.builder("conditioning", "Condition By")
            .setCompletionSupport(RChoiceProvider.columns(DATA.getId(), true)).build();
    /**
     * Its text goes into the nint argument unchanged, e.g. 20.
     */
    private static final RStrKey NINT = RStrKey.builder("nint", "Number of Bins")
            .build();
    /**
     * Values are stored already quoted, so getValue(TYPE) yields an R string such as "percent"
     * that goes straight into the type argument, while the labels show plain words.
     */
    private static final ChoiceKey TYPE = ChoiceKey.builder("type", "Type")
            .setValues(quote("percent"), quote("count"), quote("density"))
            .setLabels("Percent", "Count", "Density")
            .build();

    private static final RStrKey MAIN = RStrKey.builder("main", "Title")
            .setCharSupport(true).build();
    private static final RStrKey SUB = RStrKey.builder("sub", "Subtitle")
            .setCharSupport(true).build();
    private static final RStrKey X_LAB = RStrKey.builder("xlab", "Title")
            .setCharSupport(true).build();
    private static final RStrKey X_MIN = RStrKey.builder("xmin", "Min")
            .build();
    private static final RStrKey X_MAX = RStrKey.builder("xmax", "Max")
            .build();
    private static final RStrKey Y_LAB = RStrKey.builder("ylab", "Title")
            .setCharSupport(true).build();
    private static final RStrKey Y_MIN = RStrKey.builder("ymin", "Min")
            .build();
    private static final RStrKey Y_MAX = RStrKey.builder("ymax", "Max")
            .build();

    /**
     * Table of extra histogram arguments; the names listed are the ones getRScript already sets
     * from its own keys. Its rows are placed first in the call through getArgs.
     */
    private static final RTableKey ADVANCED = argsKey(
            "lattice:::histogram.formula",
            "lattice::histogram",
            "x", "xlim", "ylim", "data", "xlab", "ylab", "type", "nint", "main", "sub", "subset");

    @Override
    public Version getVersion() {
        return new Version(0, 1, 0);
    }

    @Override
    protected void initKeys() {
        registerKeys(DATA, VARIABLE, CONDITIONING, NINT, TYPE,
                MAIN, SUB, X_LAB, X_MIN, X_MAX, Y_LAB, Y_MIN, Y_MAX, ADVANCED);
        // Subset keys follow the plot keys and back both the Select Rows tab and getSubset.
        registerKeys(getSubsetKeys());
    }

    @Override
    public RPackage[] getRPackages() {
        return new RPackage[]{
                new RPackage("lattice", true, false)
        };
    }

    @Override
    protected String getDefaultTitle() {
        return "Histogram";
    }

    @Override
    public String getOpClass() {
        return "chart";
    }

    @Override
    public WidgetNode getPreviewWidgetNode() {
        return new ViewWidgetNode(RPlotPreviewView.class);
    }

    @Override
    public boolean canImport(Transferable transferable) {
        // Exactly one transferred R object is required before the data-or-column check runs.
        final List list = RObjectFlavor.get(transferable);
        if (list == null || list.size() != 1) {
            return false;
        }
        return isDataOrColumns(transferable, DATA);
    }

    @Override
    protected void importValues(Transferable transferable) {
        final RObject object = RObjectFlavor.getObject(transferable);
        if (object == null) {
            return;
        }
        // For a column inside a data frame, the parent becomes DATA and the column becomes
        // VARIABLE; a data frame or a parentless object fills only DATA.
        final RObject parent = object.getParent();
        if (parent != null && !object.inherits("data.frame")) {
            putValue(DATA, parent.getFullName(false));

            putValue(VARIABLE, object.getName(true));
        } else {
            putValue(DATA, object.getFullName(false));
        }
    }

    @Override
    public void setPreviewValues(PreviewOption option) {
        // Column keys receive preview data only when no data frame is set.
        if (isStringEmpty(DATA)) {
            setPreviewData(VARIABLE, option);
            setPreviewData(CONDITIONING, option);
        }
    }

    @Override
    public WidgetNode getWidgetNode(ViewOptions viewOptions) {
        final WidgetNode content = getContentWidgetNode(viewOptions);
        // The wizard view splits the form from tabs holding the plot preview, console output and
        // script; elsewhere the form sits in a tab pane with a script tab.
        if (!viewOptions.isWizard()) {
            return createTabPaneWithScript(content);
        }

        final WidgetNode additionTab = new TabPaneWidgetNode();
        final WidgetNode preview = getPreviewWidgetNode();
        if (preview != null) {
            additionTab.add(preview);
            additionTab.add(new ViewWidgetNode(RConsoleResultView.class));
        }
        additionTab.add(new ViewWidgetNode(OpRScriptView.class));
        return createSplitPaneWidgetNode().addElements(content, additionTab);
    }

    @Override
    protected int getSplitHeight() {
        return 200;
    }

    @Override
    protected WidgetNode getContentWidgetNode(ViewOptions viewOptions) {
        final TabPaneWidgetNode tab = new TabPaneWidgetNode();

        return tab.addTabWithElements("Main", DATA, VARIABLE, CONDITIONING, NINT, TYPE)
                .addTabWithElements("Title", MAIN, SUB)
                .addTabWithElements("Axis",
                        new SplitPaneWidgetNode(false, .5f).addElements(
                                new TitledPanelWidgetNode("X axis", true)
                                        .addElements(X_LAB, X_MIN, X_MAX),
                                new TitledPanelWidgetNode("Y axis", true)
                                        .addElements(Y_LAB, Y_MIN, Y_MAX))
                                .setGrowY(true))
                .addTabWithKeys("Select Rows", getSubsetKeys())
                .addTabWithElements("Advanced", ADVANCED);
    }

    @Override
    public String getRScript(boolean appendAsResult, boolean isPreview, PreviewOption previewOption) throws Exception {
        final String variable = getValue(VARIABLE);
        // The formula is one-sided, with conditioning after a bar, e.g. variable age and condition
        // sex give ~ age | sex, or ~ age alone.
        final String formula = getValue(CONDITIONING).isEmpty() ? ("~ " + variable)
                : ("~ " + variable + " | " + getValue(CONDITIONING));

        // Each axis limit stays empty when both bounds are blank; otherwise a blank bound becomes
        // NA, so X Min 0 alone gives the pair 0 and NA.
        final String xlim = (getValue(X_MIN).isEmpty() && getValue(X_MAX).isEmpty()) ?
                "" :
                RUtility.combine(
                        StringUtils.defaultIfEmpty(getValue(X_MIN), "NA"),
                        StringUtils.defaultIfEmpty(getValue(X_MAX), "NA"));
        final String ylim = (getValue(Y_MIN).isEmpty() && getValue(Y_MAX).isEmpty()) ?
                "" :
                RUtility.combine(
                        StringUtils.defaultIfEmpty(getValue(Y_MIN), "NA"),
                        StringUtils.defaultIfEmpty(getValue(Y_MAX), "NA"));

        // Advanced arguments lead, followed by the formula as x and the key values; type and nint
        // pass through unchanged.
        final String histogram = RUtility.function("lattice::histogram",
                getArgs(ADVANCED),
                "x", formula,

                "data", getValue(DATA),
                "xlab", getValue(X_LAB), "xlim", xlim,
                "ylab", getValue(Y_LAB), "ylim", ylim,
                "type", getValue(TYPE),
                "nint", getValue(NINT),
                "main", getValue(MAIN),
                "sub", getValue(SUB),
                "subset", getSubset(this)
        );

        // Printing the returned trellis object is what draws it.
        return "print(" + histogram + ")";
    }
}
