/*
 * Defines a chart operation that turns a data frame column into a lattice box-and-whisker plot
 * script. Static keys hold the data frame, variable, grouping, conditioning, orientation, titles
 * and value-axis settings. initKeys registers them together with the subset keys, and
 * getContentWidgetNode lays them out in tabs. importValues fills the data and variable keys from a
 * single dropped R object. getRScript reads the key values and builds one
 * print(lattice::bwplot(...)) call whose formula, axis labels, limits and log scale follow the
 * chosen orientation.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RPackage;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.keyvalue.SplitPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TitledPanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.ViewWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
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
 * Box-and-Whisker Plots for lattice
 */
public class RLatticeBWPlot extends ROperation implements RSubsetInterface {

    /**
     * These are the stored values of the orientation radio key. getRScript tests only for the
     * vertical value, so anything else draws horizontally.
     */
    private static final String ORIENTATION_VERTICAL = "v";
    private static final String ORIENTATION_HORIZONTAL = "h";

    private static final RChoiceKey DATA = RChoiceKey.builder("data", "Data")
            .setChoiceProvider(RChoiceProvider.globalDataFrames())
            .setPreviewFunction(DATA_PREVIEW)
            .build();

    private static final RChoiceKey VARIABLE = RChoiceKey.builder("variable", "Variable")
            .setRequired(true)
            .setChoiceProvider(RChoiceProvider.columns(DATA, true)).build();

    private static final RChoiceKey GROUP_BY = RChoiceKey.builder("group_by", "Group By")
            .setChoiceProvider(RChoiceProvider.columns(DATA, true)).build();

    private static final RChoiceKey CONDITIONING = RChoiceKey.builder("conditioning", "Condition By")
            .setChoiceProvider(RChoiceProvider.columns(DATA, true)).build();

    private static final RadioButtonKey ORIENTATION =
            RadioButtonKey.builder("orientation", "Orientation")
                    .setValuesAndLabels(ORIENTATION_VERTICAL, "Vertical",
                            ORIENTATION_HORIZONTAL, "Horizontal").build();

    private static final RStrKey MAIN = RStrKey.builder("main", "Title").setCharSupport(true).build();
    private static final RStrKey SUB = RStrKey.builder("sub", "Subtitle").setCharSupport(true).build();

    /**
     * The V_ keys describe the value axis, which getRScript maps to y for a vertical plot and to x
     * for a horizontal one.
     */
    private static final RStrKey V_LAB = RStrKey.builder("vlab", "Title").setCharSupport(true).build();
    private static final RStrKey V_MIN = RStrKey.builder("vmin", "Min").build();
    private static final RStrKey V_MAX = RStrKey.builder("vmax", "Max").build();
    /**
     * When this is left empty, getRScript builds no scales list; otherwise its value becomes the
     * log setting on the value axis.
     */
    private static final RChoiceKey V_LOG_SCALE = logicalKey("v_log_scale", "Log Scale", "");

    /**
     * Labels the group axis; when it is empty, getRScript falls back to the quoted GROUP_BY column
     * name.
     */
    private static final RStrKey GROUP_LAB = RStrKey.builder("group_lab", "Title").setCharSupport(true).build();

    /**
     * Table of extra bwplot arguments, read through getArgs and placed ahead of the named
     * arguments in getRScript.
     */
    private static final RTableKey ADVANCED = argsKey(
            "lattice:::bwplot.formula", "lattice::bwplot", "xlim", "ylim", "scales");

    @Override
    protected void initKeys() {
        registerKeys(DATA, VARIABLE, GROUP_BY, CONDITIONING, ORIENTATION,
                MAIN, SUB, V_LAB, V_MIN, V_MAX, V_LOG_SCALE, GROUP_LAB, ADVANCED);
        // Subset keys come after the plot keys; they fill the Select Rows tab and feed getSubset
        // when the script is built.
        registerKeys(getSubsetKeys());
    }

    @Override
    protected String getDefaultTitle() {
        return "Box Plot";
    }

    @Override
    public RPackage[] getRPackages() {
        return new RPackage[] {
                new RPackage("lattice", true, false)
        };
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
        // Only a transfer carrying exactly one R object is accepted; none or several are refused
        // before the data-or-column check runs.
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
        // A column, meaning an object with a parent that is not itself a data frame, sets DATA to
        // the parent's full name and VARIABLE to the column's name; a data frame or a parentless
        // object fills DATA alone.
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
        // Preview data is seeded into the column keys only while DATA is empty.
        if (isStringEmpty(DATA)) {
            setPreviewData(VARIABLE, option);
            setPreviewData(GROUP_BY, option);
            setPreviewData(CONDITIONING, option);
        }
    }

    @Override
    public WidgetNode getWidgetNode(ViewOptions viewOptions) {
        final WidgetNode content = getContentWidgetNode(viewOptions);
        // Outside the wizard the form is shown in a tab pane with the script; in the wizard a
        // split pane puts the form above tabs for the plot preview, console result and script.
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

        return tab.addTabWithElements("Main", DATA, VARIABLE, GROUP_BY, CONDITIONING, ORIENTATION)
                .addTabWithElements("Title", MAIN, SUB)
                .addTabWithElements("Axis",
                        new SplitPaneWidgetNode(false, .5f).addElements(
                                new TitledPanelWidgetNode("Variable", true)
                                        .addElements(V_LAB, V_MIN, V_MAX, V_LOG_SCALE),
                                new TitledPanelWidgetNode("Group", true).addElements(GROUP_LAB))
                                .setGrowY(true))
                .addTabWithKeys("Select Rows", getSubsetKeys())
                .addTabWithElements("Advanced", ADVANCED);
    }

    @Override
    public String getRScript(boolean appendAsResult, boolean isPreview, PreviewOption previewOption)
            throws Exception {
        final boolean isVertical = getValue(ORIENTATION).equals(ORIENTATION_VERTICAL);

        final String formula;
        // Vertical plots use value ~ group; with no group, character(nrow(data)) supplies one
        // empty-string label per row so the formula keeps a right side, e.g. variable len and data
        // df give len ~ character(nrow(df)). Horizontal plots put the group on the left, giving
        // supp ~ len, or ~ len with no group.
        if (isVertical) {
            final String group = getValue(GROUP_BY).isEmpty() ?
                    ("character(nrow(" + getValue(DATA) + "))") :
                    getValue(GROUP_BY);

            formula = getValue(VARIABLE) + " ~ " + group;
        } else {
            final String group = getValue(GROUP_BY).isEmpty() ?
                    "" : (getValue(GROUP_BY) + " ");
            formula = group + "~ " + getValue(VARIABLE);
        }
        // Conditioning is appended after a bar, e.g. len ~ supp | dose.
        final String completeFormula = getValue(CONDITIONING).isEmpty() ? formula : (formula + " | " + getValue(CONDITIONING));

        // Builds a list call with log set to the chosen value and equispaced.log set to FALSE, or
        // to an empty value when the choice is the text FALSE; the scales list then attaches it to
        // y when vertical and to x when horizontal.
        final String log = getValue(V_LOG_SCALE).isEmpty() ? "" : (RUtility.function("list",
                "log", getValue(V_LOG_SCALE),
                "equispaced.log", (getValue(V_LOG_SCALE).equals("FALSE") ? "" : "FALSE")));
        final String scales = getValue(V_LOG_SCALE).isEmpty() ? "" : RUtility.function("list", isVertical ? "y" : "x", log);

        // Both bounds blank gives an empty limit; otherwise a blank bound becomes NA in the pair,
        // so Min 0 with no Max yields the pair 0 and NA.
        final String lim = (getValue(V_MIN).isEmpty() && getValue(V_MAX).isEmpty()) ?
                "" :
                RUtility.combine(
                        StringUtils.defaultIfEmpty(getValue(V_MIN), "NA"),
                        StringUtils.defaultIfEmpty(getValue(V_MAX), "NA"));

        // An explicit group title is used as typed; otherwise the GROUP_BY column name is quoted
        // as the label, and with no group the label stays empty.
        final String group_lab;
        if (!getValue(GROUP_LAB).isEmpty()) {
            group_lab = getValue(GROUP_LAB);
        } else {
            group_lab = getValue(GROUP_BY).isEmpty() ? "" : quote(getValue(GROUP_BY));
        }

        final String xlab;
        final String ylab;
        final String xlim;
        final String ylim;
        // A vertical plot puts groups on x and values on y, so the limit goes to ylim; a
        // horizontal plot swaps both the labels and the limits.
        if (isVertical) {
            xlab = group_lab;
            ylab = getValue(V_LAB);

            xlim = "";
            ylim = lim;
        } else {
            xlab = getValue(V_LAB);
            ylab = group_lab;

            xlim = lim;
            ylim = "";
        }

        // Advanced arguments come first, then the formula as x, the data and the
        // orientation-dependent values; horizontal is the negation of isVertical, and pch is the
        // bar character passed through sQuote.
        final String bwplot = RUtility.function("lattice::bwplot",
                getArgs(ADVANCED),
                "x", completeFormula,
                "data", getValue(DATA),
                "scales", scales,
                "xlab", xlab, "xlim", xlim,
                "ylab", ylab, "ylim", ylim,
                "horizontal", RUtility.toRBoolean(!isVertical),
                "pch", sQuote("|"),
                "main", getValue(MAIN),
                "sub", getValue(SUB),
                "subset", getSubset(this));
        // A lattice call returns a trellis object that is drawn only when printed, so the call is
        // wrapped in print.
        return ("print(" + bwplot + ")");
    }
}
