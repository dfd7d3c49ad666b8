/*
 * Turns the form's key values into an R script that draws one ggplot2::qplot chart, and defines
 * the form that collects those values. Static keys hold every setting, and their key links show,
 * hide, enable or disable each other. initKeys registers the keys and getContentWidgetNode lays
 * them out in tabs. Changes to X or Y run autoDetectType, which asks R in a queued query whether
 * each column is numeric and then sets the 1D or 2D type choice. getRScript reads the enabled
 * keys, picks geoms and aesthetics, flips the axes when needed, and wraps the call in a
 * requireNamespace guard when an extra package is required.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RClient;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RPackage;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKeyTest;
import com.cysalix.rflow.core.common.keyvalue.ButtonWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.KeyLink;
import com.cysalix.rflow.core.common.keyvalue.MultipleKeyTest;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.SplitPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.StrKeyTest;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TitledPanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.ViewWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.keyvalue.XFlowPanelWidgetNode;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.node.ui.OpRScriptView;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.RConsoleResultView;
import com.cysalix.rflow.ui.app.r.RPlotPreviewView;
import com.cysalix.rflow.ui.app.r.object.RObjectFlavor;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Chart operation whose settings are static keys. Each instance stores its own values, read with
 * getValue and written with putValue, and it also supplies the row-subset keys through
 * RSubsetInterface.
 */
public class RQPlot extends ROperation implements RSubsetInterface {

    /**
     * Values of LEGEND_KEY. TOP, BOTTOM, LEFT and RIGHT are lowercased into a
     * theme(legend.position = ...) layer, NONE becomes show.legend = FALSE, and AUTO adds nothing.
     */
    private static final String LEGEND_AUTO = "AUTO";
    private static final String LEGEND_NONE = "NONE";
    private static final String LEGEND_TOP = "TOP";
    private static final String LEGEND_BOTTOM = "BOTTOM";
    private static final String LEGEND_LEFT = "LEFT";
    private static final String LEGEND_RIGHT = "RIGHT";

    /**
     * Values of GEOM_TYPE_1D and GEOM_TYPE_2D, written by autoDetectType. The subordinate choices
     * link to these strings, so renaming one hides its dependent keys. GEOM_2D_CONT_DISC also
     * makes getRScript flip the axes.
     */
    private static final String GEOM_1D_CONT = "1D_CONTINUOUS";
    private static final String GEOM_1D_DISC = "1D_DISCRETE";
    private static final String GEOM_2D_CONT = "2D_BOTH_CONTINUOUS";
    private static final String GEOM_2D_DISC = "2D_BOTH_DISCRETE";
    private static final String GEOM_2D_CONT_DISC = "2D_CONTINOUS_DISCRETE";
    private static final String GEOM_2D_DISC_CONT = "2D_DISCRETE_CONTINOUS";

    /**
     * Values of PLOT_TYPE_2D_CONT. They are not geom names: getRScript maps scatterplot to point
     * or jitter, and line charts to the chosen line geom.
     */
    private static final String SCATTER_PLOT = "scatterplot";
    private static final String LINE_CHARTS = "line charts";

    /**
     * Replaces a lone bar geom in the qplot call when bars are drawn by a separate geom_bar layer
     * with an explicit position.
     */
    private static final String GEOM_BLANK = "blank";

    /**
     * Geom names passed quoted, in a combined vector, as the qplot geom argument.
     */
    private static final String GEOM_BAR = "bar";
    private static final String GEOM_HISTOGRAM = "histogram";
    private static final String GEOM_DENSITY = "density";
    private static final String GEOM_FREQPOLY = "freqpoly";

    private static final String GEOM_COUNT = "count";
    private static final String GEOM_BOXPLOT = "boxplot";
    private static final String GEOM_VIOLIN = "violin";

    private static final String GEOM_POINT = "point";
    private static final String GEOM_LINE = "line";
    private static final String GEOM_PATH = "path";
    private static final String GEOM_STEP = "step";

    private static final String GEOM_JITTER = "jitter";
    private static final String GEOM_RUG = "rug";
    private static final String GEOM_SMOOTH = "smooth";
    private static final String GEOM_QUANTILE = "quantile";

    /**
     * Linear regression is never sent as a geom. It becomes a separate geom_smooth(method = "lm")
     * layer instead.
     */
    private static final String SMOOTH_METHOD_LM = "lm";

    /**
     * Positions for the appended geom_bar layer. Stack is the one value that keeps the plain bar
     * geom inside the qplot call, with no extra layer.
     */
    private static final String BAR_DODGE = "dodge";
    private static final String BAR_FILL = "fill"; // stack (ratio)
    private static final String BAR_STACK = "stack";

    /**
     * Maps a geom value to the extra R package it needs. TYPE_FITTED and getRPackages both read
     * it, so quantile regression adds quantreg to the package guard.
     */
    private static final Map<String, String> GEOM_PACKAGE_MAP =
        Collections.unmodifiableMap(new HashMap<String, String>() {{
            put(GEOM_QUANTILE, "quantreg");
        }});

    // Data Selection
    private static final RChoiceKey DATA = RChoiceKey.builder("data", "Data")
        .setCompletionSupport(RChoiceProvider.globalDataFrames())
        .setRequired(true)
        .setPreviewFunction(DATA_PREVIEW)
        .build();

    private static final RChoiceKey X = RChoiceKey.builder("x", "X")
        .setCompletionSupport(RChoiceProvider.columns(DATA, true))
        .build();

    private static final RChoiceKey Y = RChoiceKey.builder("y", "Y")
        .setCompletionSupport(RChoiceProvider.columns(DATA, true))
        .build();

    /**
     * Grouping column. It is mapped to colour, fill, shape or linetype, and while it is empty, the
     * group-related keys below are disabled.
     */
    private static final RChoiceKey GROUPS = RChoiceKey.builder("groups", "Group By")
        .setCompletionSupport(RChoiceProvider.columns(DATA.getId(), true))
        .build();

    /**
     * A non-empty value becomes the facet formula ". ~ column", which splits panels across
     * columns.
     */
    private static final RChoiceKey FACETS = RChoiceKey.builder("facets", "Split By")
        .setCompletionSupport(RChoiceProvider.columns(DATA.getId(), true))
        .build();

    /**
     * Disabled while FACETS is empty. getRScript also sends margins = TRUE only when a facet
     * formula exists, so a stale true value has no effect.
     */
    private static final BoolKey MARGINS = BoolKey.builder("margins", "Compare with the entire data")
        .noLabel()
        .addKeyLink(KeyLink.disabled(StrKeyTest.create(FACETS, "")))
        .build();

    /**
     * Visible while X or Y is empty. GEOM_TYPE_2D uses the opposite test, so exactly one of the
     * two type choices shows at any time; with both axes empty, the 1D one shows.
     */
    private static final ChoiceKey GEOM_TYPE_1D = ChoiceKey.builder("geom_type_1d", "Type")
        .addKeyLink(KeyLink.visible(MultipleKeyTest.or(
                StrKeyTest.create(X, ""),
                StrKeyTest.create(Y, ""))))
        .setValuesAndLabels(GEOM_1D_CONT, "Continuous",
                            GEOM_1D_DISC, "Discrete")
        .noLabel()
        .build();

    private static final ChoiceKey GEOM_TYPE_2D = ChoiceKey.builder("geom_type_2d", "Type")
        .addKeyLink(KeyLink.invisible(MultipleKeyTest.or(
                StrKeyTest.create(X, ""),
                StrKeyTest.create(Y, ""))))
        .setValuesAndLabels(GEOM_2D_CONT,      "Both Continuous",
                            GEOM_2D_DISC,      "Both Discrete",
                            GEOM_2D_CONT_DISC, "Continuous X, Discrete Y",
                            GEOM_2D_DISC_CONT, "Discrete X, Continuous Y")
        .noLabel()
        .build();

    /**
     * When true, changes to X or Y rerun autoDetectType. Switching this key on also runs detection
     * at once.
     */
    private static final BoolKey GEOM_AUTO = BoolKey.builder("geom_auto", "Auto Update")
        .setDefaultValue(true)
        .noLabel()
        .build();

    // 1D
    private static final ChoiceKey GEOM_TYPE_1D_CONT = ChoiceKey.builder("geom_type_1d_cont", "")
        .addVisibleKeyLink(GEOM_TYPE_1D, GEOM_1D_CONT)
        .setValuesAndLabels(GEOM_HISTOGRAM,  "Histogram",
                            GEOM_DENSITY,    "Density",
                            GEOM_FREQPOLY,   "Frequency Polygons")
        .noLabel()
        .build();

    /**
     * Hidden for density. An empty value makes getRScript compute ceiling(log2(nrow) + 1) in R,
     * which is what the default message shows.
     */
    private static final RStrKey N_BINS = RStrKey.builder("bins", "Number of Bins")
        .addVisibleKeyLink(GEOM_TYPE_1D, GEOM_1D_CONT)
        .addInvisibleKeyLink(GEOM_TYPE_1D_CONT, GEOM_DENSITY)
        .setDefaultMessage("log2(n) + 1")
        .build();

    private static final ChoiceKey GEOM_TYPE_1D_DISC = ChoiceKey.builder("geom_type_1d_disc", "")
        .addVisibleKeyLink(GEOM_TYPE_1D, GEOM_1D_DISC)
        .setValuesAndLabels(GEOM_BAR,    "Bar Chart")
        .noLabel()
        .build();

    /**
     * Disabled without a group, because the position only matters when bars are split by GROUPS.
     */
    private static ChoiceKey BAR_TYPE = ChoiceKey.builder("bar_type", "Arrangement")
        .addVisibleKeyLink(GEOM_TYPE_1D,      GEOM_1D_DISC)
        .addVisibleKeyLink(GEOM_TYPE_1D_DISC, GEOM_BAR)
        .addKeyLink(KeyLink.disabled(StrKeyTest.create(GROUPS, "")))
        .setValuesAndLabels(BAR_DODGE, "By Group",
                            BAR_STACK, "Stack",
                            BAR_FILL,  "Stack (Ratio)")
        .build();

    // 2D-Continuous
    private static final ChoiceKey PLOT_TYPE_2D_CONT = ChoiceKey.builder("geom_type_2d_cont", "")
        .addVisibleKeyLink(GEOM_TYPE_2D, GEOM_2D_CONT)
        .setValuesAndLabels(SCATTER_PLOT,  "Scatter Plot",
                            LINE_CHARTS,   "Line Charts")
        .noLabel()
        .build();

    /**
     * The chosen value is itself a geom name and goes straight into the geom vector.
     */
    private static final ChoiceKey GEOM_LINE_TYPE = ChoiceKey.builder("geom_line_type", "Line Type")
        .addVisibleKeyLink(GEOM_TYPE_2D,        GEOM_2D_CONT)
        .addVisibleKeyLink(PLOT_TYPE_2D_CONT,   LINE_CHARTS)
        .setValuesAndLabels(GEOM_LINE, "Line",
                            GEOM_STEP, "Step",
                            GEOM_PATH, "Path")
        .noLabel()
        .build();

    /**
     * Hidden for discrete-only plots. When it is enabled and set, "rug" is put first in the geom
     * vector, ahead of the main geom.
     */
    private static final BoolKey ADD_RUG = BoolKey.builder("add_rug", "Add Rug Plots")
        .addInvisibleKeyLink(GEOM_TYPE_1D, GEOM_1D_DISC)
        .addInvisibleKeyLink(GEOM_TYPE_2D, GEOM_2D_DISC)
        .noLabel()
        .build();

    private static final BoolKey ADD_FITTED = BoolKey.builder("add_fitted", "Add Fitted Line")
        .addVisibleKeyLink(GEOM_TYPE_2D, GEOM_2D_CONT)
        .noLabel()
        .build();

    /**
     * Jitter replaces the point geom rather than adding to it.
     */
    private static final BoolKey ADD_JITTER = BoolKey.builder("add_jitter", "Add Noise (Jitter)")
        .addVisibleKeyLink(GEOM_TYPE_2D, GEOM_2D_CONT)
        .addVisibleKeyLink(PLOT_TYPE_2D_CONT, SCATTER_PLOT)
        .noLabel()
        .build();

    /**
     * Adds a point geom after the line geom in line charts.
     */
    private static final BoolKey ADD_POINTS = BoolKey.builder("add_point", "Add Points")
        .addVisibleKeyLink(GEOM_TYPE_2D, GEOM_2D_CONT)
        .addVisibleKeyLink(PLOT_TYPE_2D_CONT, LINE_CHARTS)
        .noLabel()
        .build();

    /**
     * Enabled only while ADD_FITTED is true. lm becomes a geom_smooth layer, while smooth and
     * quantile are added to the geom vector; quantile also requires quantreg through the package
     * map.
     */
    private static final ChoiceKey TYPE_FITTED = ChoiceKey.builder("type_fitted", "")
        .addVisibleKeyLink(GEOM_TYPE_2D, GEOM_2D_CONT)
        .addEnabledKeyLink(ADD_FITTED, true)
        .setValuesAndLabels(SMOOTH_METHOD_LM, "Linear Regression",
                            GEOM_SMOOTH,      "Smoothed Regression",
                            GEOM_QUANTILE,    "Quantile Regression")
        .setRequiredRPackageMap(GEOM_PACKAGE_MAP)
        .noLabel()
        .build();

    // 2D-Discrete
    private static final ChoiceKey GEOM_TYPE_2D_DISC = ChoiceKey.builder("geom_type_2d_disc", "")
        .addVisibleKeyLink(GEOM_TYPE_2D, GEOM_2D_DISC)
        .setValuesAndLabels(GEOM_COUNT, "Points with Counts")
        .noLabel()
        .build();

    // 2D-Continuous-Discrete
    private static final ChoiceKey GEOM_TYPE_2D_CONT_DISC = ChoiceKey.builder("geom_type_2d_cont_disc", "")
        .addKeyLink(KeyLink.visible(MultipleKeyTest.or(
                        StrKeyTest.create(GEOM_TYPE_2D, GEOM_2D_CONT_DISC),
                        StrKeyTest.create(GEOM_TYPE_2D, GEOM_2D_DISC_CONT))))
        .setValuesAndLabels(GEOM_BOXPLOT, "Box Plot",
                            GEOM_VIOLIN,  "Violin Plot")
        .noLabel()
        .build();

    /**
     * Defaults to true but is disabled without a group. When it is on, GROUPS is mapped to colour,
     * and to fill when only one axis is set.
     */
    private static final BoolKey CHANGE_COLORS =  BoolKey.builder("change_colors", "Colors")
        .setDefaultValue(true)
        .noLabel()
        .addKeyLink(KeyLink.disabled(StrKeyTest.create(GROUPS, "")))
        .build();

    /**
     * Maps GROUPS to shape, but only when Y is set.
     */
    private static final BoolKey CHANGE_POINTS =  BoolKey.builder("change_points", "Points")
        .noLabel()
        .addKeyLink(KeyLink.disabled(StrKeyTest.create(GROUPS, "")))
        .build();

    private static final BoolKey CHANGE_LINES =  BoolKey.builder("change_lines", "Lines")
        .noLabel()
        .addKeyLink(KeyLink.disabled(StrKeyTest.create(GROUPS, "")))
        .build();

    /**
     * Defaults to AUTO and is disabled without a group, since the legend only shows group
     * mappings.
     */
    private static final ChoiceKey LEGEND_KEY = ChoiceKey.builder("legend_key", "Legends")
        .setValuesAndLabels(LEGEND_AUTO, "Auto",
                            LEGEND_NONE, "None",
                            LEGEND_TOP, "Top",
                            LEGEND_BOTTOM, "Bottom",
                            LEGEND_LEFT, "Left",
                            LEGEND_RIGHT, "Right")
        .setDefaultValue(LEGEND_AUTO)
        .addKeyLink(KeyLink.disabled(StrKeyTest.create(GROUPS, "")))
        .build();

    /**
     * Values are quoted R color strings. They are wrapped in I() so qplot uses the color as given
     * instead of mapping it as data. This key is enabled only when there is no group or
     * CHANGE_COLORS is off, which is when colour is not already mapped to the group.
     */
    private static final RChoiceKey COLOUR_FIXED = RChoiceKey.builder("colour_fixed", "Color")
        .setValues(quote("black"), quote("blue"), quote("brown"), quote("cyan"),
                   quote("gray"),  quote("green"), quote("lightblue"), quote("magenta"),
                   quote("orange"), quote("purple"), quote("red"), quote("white"))
        .addKeyLink(KeyLink.enabled(MultipleKeyTest.or(
                StrKeyTest.create(GROUPS, ""),
                BoolKeyTest.create(CHANGE_COLORS, false))))
        .build();

    /**
     * Same rule as COLOUR_FIXED, but for fill. getRScript uses it whenever fill is not mapped to
     * GROUPS.
     */
    private static final RChoiceKey FILL_FIXED = RChoiceKey.builder("fill_fixed", "Fill Color")
        .setValues(quote("black"), quote("blue"), quote("brown"), quote("cyan"),
                   quote("gray"),  quote("green"), quote("lightblue"), quote("magenta"),
                   quote("orange"), quote("purple"), quote("red"), quote("white"))
        .addKeyLink(KeyLink.enabled(MultipleKeyTest.or(
                StrKeyTest.create(GROUPS, ""),
                BoolKeyTest.create(CHANGE_COLORS, false))))
        .build();

    /**
     * Wrapped in I() when set. getRScript ignores it for a density plot with a group and uses
     * I(0.5) instead.
     */
    private static final RChoiceKey ALPHA_FIXED = RChoiceKey.builder("alpha_fixed", "Opacity (α)")
        .setValues("0.1", "0.3", "0.5", "0.7", "0.9")
        .build();

    /**
     * Wrapped in I() when set, so it gives a constant size rather than a mapped one.
     */
    private static final RChoiceKey SIZE_FIXED = RChoiceKey.builder("size_fixed", "Size (Relative)")
        .setValues("0.5", "0.8", "1.0", "1.2", "1.5", "2.0", "3.0")
        .build();

    // Labels
    private static final RStrKey MAIN = RStrKey.builder("main", "Main")
        .setCharSupport(true)
        .build();

    private static final RStrKey X_LAB = RStrKey.builder("xlab", "X")
        .setCharSupport(true)
        .build();

    private static final RStrKey Y_LAB = RStrKey.builder("ylab", "Y")
        .setCharSupport(true)
        .build();

    // Axis
    private static final RChoiceKey ASP = RChoiceKey.builder("asp", "Aspect Ratio (Y/X)")
        .setValuesAndLabels("1", "1/1", "3/4", null, "9/16", null)
        .build();

    /**
     * Either bound may be empty. getRScript fills an empty bound with NA, which leaves that end of
     * the axis open.
     */
    private static final RStrKey X_MIN = RStrKey.builder("xmin", "Min")
        .build();

    private static final RStrKey X_MAX = RStrKey.builder("xmax", "Max")
        .build();

    private static final BoolKey X_LOG_SCALE = BoolKey.builder("x_log_scale", "Log Scale")
        .build();

    private static final RStrKey Y_MIN = RStrKey.builder("ymin", "Min")
        .build();

    private static final RStrKey Y_MAX = RStrKey.builder("ymax", "Max")
        .build();

    private static final BoolKey Y_LOG_SCALE= BoolKey.builder("y_log_scale", "Log Scale")
        .build();

    /**
     * Lists the qplot argument names that getRScript sets itself. getArgs(ADVANCED) supplies any
     * further arguments to the same ggplot2::qplot call.
     */
    private static final RTableKey ADVANCED = argsKey("ggplot2::qplot", "ggplot2::qplot",
        "x", "y", "colour", "fill", "size",
        "alpha", "shape", "linetype", "show.legend",
        "data", "facets", "margins", "geom",
        "xlim", "ylim", "log",
        "main", "xlab", "ylab", "asp",
        "bins", "stat", "position");

    @Override
    public Version getVersion() {
        // Version of this operation's settings.
        return new Version(0, 1, 0);
    }

    @Override
    protected void initKeys() {
        // Registers every key declared above. A key missing here would have no stored value for
        // getValue to read.
        registerKeys(DATA,
                     X, Y, GROUPS,
                     CHANGE_COLORS, CHANGE_POINTS, CHANGE_LINES,
                     LEGEND_KEY,
                     FACETS, MARGINS,
                     GEOM_TYPE_1D, GEOM_TYPE_2D, GEOM_AUTO,
                     GEOM_TYPE_1D_CONT, GEOM_TYPE_1D_DISC, PLOT_TYPE_2D_CONT,
                     GEOM_TYPE_2D_DISC, GEOM_TYPE_2D_CONT_DISC, GEOM_LINE_TYPE,
                     N_BINS, BAR_TYPE, ADD_POINTS, ADD_RUG, ADD_FITTED, TYPE_FITTED, ADD_JITTER,
                     COLOUR_FIXED, FILL_FIXED, ALPHA_FIXED, SIZE_FIXED,
                     MAIN, ASP, X_LAB, X_MIN, X_MAX, X_LOG_SCALE, Y_LAB, Y_MIN, Y_MAX, Y_LOG_SCALE,
                     ADVANCED);
        // Adds the row-subset keys that getSubset reads and the Select Rows tab shows.
        registerKeys(getSubsetKeys());
    }

    @Override
    public RPackage[] getRPackages() {
        // Quantile regression is the only case that needs a second package. It requires the 2D
        // continuous type, an enabled TYPE_FITTED, and the quantile choice all at once.
        if (   getValue(GEOM_TYPE_2D).equals(GEOM_2D_CONT)
            && isEnabled(TYPE_FITTED)
            && getValue(TYPE_FITTED).equals(GEOM_QUANTILE)) {
            return new RPackage[] { new RPackage("ggplot2", true, false),
                new RPackage(GEOM_PACKAGE_MAP.get(GEOM_QUANTILE), true, false) };
        }
        return new RPackage[] { new RPackage("ggplot2", true, false) };
    }

    @Override
    protected String getDefaultTitle() {
        return "Quick Plot";
    }

    @Override
    public String getOpClass() {
        return "chart";
    }

    @Override
    public WidgetNode getPreviewWidgetNode() {
        // Wizard and preview view that renders the plot result.
        return new ViewWidgetNode(RPlotPreviewView.class);
    }

    @Override
    public boolean canImport(Transferable t) {
        // Accepts one or two dropped R objects, and only if isDataOrColumns accepts them for DATA.
        List<RObject> values = RObjectFlavor.get(t);
        return (values != null && !values.isEmpty() &&
                values.size() <= 2 && isDataOrColumns(t, DATA));
    }

    @Override
    protected void importValues(Transferable t) {
        List<RObject> rObjects = RObjectFlavor.get(t);
        if (CollectionUtils.isEmpty(rObjects)) {
            return;
        }
        // If the first object has a parent and is not a data frame, it is treated as a column. For
        // example, dropping columns a and b of df sets DATA=df, X=a and Y=b; dropping df itself
        // only sets DATA.
        RObject r1 = rObjects.get(0);
        RObject rParent = r1.getParent();
        if (rParent != null && !r1.inherits("data.frame")) {
            putValue(DATA, rParent.getFullName(false));
            putValue(X, r1.getName(true));
            if (rObjects.size() > 1) {
                putValue(Y, rObjects.get(1).getName(true));
            }
        }
        else {
            putValue(DATA, r1.getFullName(false));
        }
    }

    @Override
    public WidgetNode getWidgetNode(ViewOptions viewOptions) {
        // Outside the wizard the form is a tab pane with the script. In the wizard it is a split
        // pane whose lower tabs hold the preview and console (when a preview exists) and the
        // script.
        WidgetNode element =
                getContentWidgetNode(viewOptions);
        if (!viewOptions.isWizard()) {
            return createTabPaneWithScript(element);
        }
        WidgetNode tabs = new TabPaneWidgetNode();
        WidgetNode preview = getPreviewWidgetNode();
        if (preview != null) {
            tabs.add(preview);
            tabs.add(new ViewWidgetNode(RConsoleResultView.class));
        }
        tabs.add(new ViewWidgetNode(OpRScriptView.class));
        return createSplitPaneWidgetNode()
            .addElements(element, tabs);
    }

    @Override
    protected int getSplitHeight() {
        // Height of the split pane used for the wizard layout.
        return 225;
    }

    @Override
    protected WidgetNode getContentWidgetNode(ViewOptions viewOptions) {
        // The action strings "swap_xy" and "swap_group" are the ones doAction checks.
        ButtonWidgetNode buttonSwapXY  
            = new ButtonWidgetNode("Swap X and Y", "swap_xy")
                .setIconOnly(true)
                .setIconPath("16/arrow_switch.png");
        ButtonWidgetNode buttonSwapGroup
            = new ButtonWidgetNode("Swap Group and Variable", "swap_group")
                .setIconOnly(true)
                .setIconPath("16/arrow_switch.png");
        // Disables the whole Group By options panel while GROUPS is empty.
        KeyLink disablingSubordinates = KeyLink.disabled(StrKeyTest.create(GROUPS, ""));
        // Tabs in order: Main (data and plot type), Options, Title, Axis, Select Rows and
        // Advanced.
        return new TabPaneWidgetNode()
            .addTabWithElements("Main",
                new SplitPaneWidgetNode(false, 0.5f)
                    .setGrowY(true)
                    .addElements(
                    new PanelWidgetNode()
                        .addElements(
                            DATA,
                            X,
                            new XFlowPanelWidgetNode(true)
                                .addElements(Y, buttonSwapXY),
                            new XFlowPanelWidgetNode(true)
                                .addElements(GROUPS, buttonSwapGroup),
                            FACETS,
                            PanelWidgetNode.indent()
                                .addElements(MARGINS)),
                    PanelWidgetNode.noScroll()
                        .addElements(
                            new TitledPanelWidgetNode("Plot Type", true),
                            new XFlowPanelWidgetNode().addElements(GEOM_TYPE_1D, GEOM_TYPE_2D, GEOM_AUTO),
                            GEOM_TYPE_1D_CONT, GEOM_TYPE_1D_DISC, BAR_TYPE,
                            GEOM_TYPE_2D_DISC, GEOM_TYPE_2D_CONT_DISC,
                            new XFlowPanelWidgetNode(true)
                                .addElements(PLOT_TYPE_2D_CONT, GEOM_LINE_TYPE),
                            ADD_POINTS,
                            new XFlowPanelWidgetNode(true)
                                .addElements(ADD_FITTED, TYPE_FITTED),
                            N_BINS,
                            ADD_RUG,
                            ADD_JITTER)))
            .addTabWithElements(
                "Options",
                new SplitPaneWidgetNode(false, 0.5f)
                    .setGrowY(true)
                    .addElements(
                    PanelWidgetNode.noScroll()
                    .addElements(
                        new TitledPanelWidgetNode("Fixed Parameters", true),
                        COLOUR_FIXED, FILL_FIXED, ALPHA_FIXED, SIZE_FIXED),
                    PanelWidgetNode.noScroll()
                    .addElements(
                        new TitledPanelWidgetNode("Group By", true),
                        LEGEND_KEY,
                        new XFlowPanelWidgetNode(true)
                            .addElements(CHANGE_COLORS, CHANGE_POINTS, CHANGE_LINES))
                    .addKeyLink(disablingSubordinates)))
            .addTabWithElements(
                "Title",
                MAIN, X_LAB, Y_LAB)
            .addTabWithElements(
                "Axis",
                ASP,
                new SplitPaneWidgetNode(false, 0.5f)
                    .addElements(new TitledPanelWidgetNode("X", true)
                        .addElements(X_MIN, X_MAX, X_LOG_SCALE),
                        new TitledPanelWidgetNode("Y", true)
                            .addElements(Y_MIN, Y_MAX, Y_LOG_SCALE))
                    .setGrowY(true))
            .addTabWithKeys("Select Rows", getSubsetKeys())
            .addTabWithElements("Advanced", ADVANCED);
    }

    @Override
    public void doAction(WidgetNode widgetNode, String action) {
        // Swaps every per-axis key along with X and Y, so the labels, limits and log scale follow
        // their variable.
        if ("swap_xy".equals(action)) {
            swapKeys(X, Y);
            swapKeys(X_LAB, Y_LAB);
            swapKeys(X_MIN, Y_MIN);
            swapKeys(X_MAX, Y_MAX);
            swapKeys(X_LOG_SCALE, Y_LOG_SCALE);
        }
        // Moves the group into an empty axis. With X="", Y="b", G="g", the result is Y="g", G="b",
        // and the Y axis settings are reset because a different variable now sits there. With
        // X="", Y="b", G="", the first swap empties Y, so the second branch moves b into X.
        // Nothing happens if both axes are set.
        if ("swap_group".equals(action)) {
            if (getValue(X).isEmpty()) {
                swapKeys(Y, GROUPS);
                putValue(Y_LAB, "");
                putValue(Y_MIN, "");
                putValue(Y_MAX, "");
                putValue(Y_LOG_SCALE, false);
            }
            if (getValue(Y).isEmpty()) {
                swapKeys(X, GROUPS);
                putValue(X_LAB, "");
                putValue(X_MIN, "");
                putValue(X_MAX, "");
                putValue(X_LOG_SCALE, false);
            }
        }
    }

    /**
     * Exchanges two key values through a temporary.
     */
    private void swapKeys(Key<?> key1, Key<?> key2) {
        Object o = getValue(key1);
        putValue(key1, getValue(key2));
        putValue(key2, o);
    }

    @Override
    protected void processValueChanged(ValueChangeEvent event) {
        // Base handling runs first; detection then reads the current key values. Detection runs
        // only on changes to X, Y or GEOM_AUTO, and only while GEOM_AUTO is enabled and true.
        super.processValueChanged(event);
        Key key = event.getKey();
        if (isEnabled(GEOM_AUTO)
         && getValue(GEOM_AUTO)
         && ((X == key || Y == key) || GEOM_AUTO == key)) {
            autoDetectType();
        }
    }

    /**
     * Builds one is.numeric expression for each set axis, evaluated on the subsetted frame, and
     * classifies the axes inside a queued R query. A null result means that axis is empty. A
     * failed evaluation reads as false, so the column counts as discrete.
     */
    private void autoDetectType() { // auto-type
        if (getValue(DATA).isEmpty()) {
            return;
        }
        final String dataDf = subsetDF(getValue(DATA), getSubset(this));
        final String expXData1 = getValue(X).isEmpty() ?
            null : ("with(" + dataDf + ", is.numeric(" + getValue(X) + "))");
        final String expXData2 = getValue(Y).isEmpty() ?
            null : ("with(" + dataDf + ", is.numeric(" + getValue(Y) + "))");
        R.queryQueue().addQuery(() -> {
            Boolean xIsNumeric = null;
            Boolean yIsNumeric = null;
            if (expXData1 != null) {
                xIsNumeric = RClient.rexpToBoolean(
                    R.client().silentTimeoutEvalGet(expXData1), false);
            }
            if (expXData2 != null) {
                yIsNumeric = RClient.rexpToBoolean(
                    R.client().silentTimeoutEvalGet(expXData2), false);
            }
            // With neither axis set there is nothing to classify. After this check, at most one of
            // the two results can be null.
            if (xIsNumeric == null && yIsNumeric == null) {
                return;
            }
            // A single set axis gives a 1D plot, and its numeric result picks continuous or
            // discrete.
            if (xIsNumeric == null) {
                putValue(GEOM_TYPE_1D, yIsNumeric ? GEOM_1D_CONT : GEOM_1D_DISC );
                return;
            }
            else if (yIsNumeric == null) {
                putValue(GEOM_TYPE_1D, xIsNumeric ? GEOM_1D_CONT : GEOM_1D_DISC );
                return;
            }
            if (xIsNumeric && yIsNumeric) {
                putValue(GEOM_TYPE_2D, GEOM_2D_CONT);
            }
            else if (!xIsNumeric && !yIsNumeric) {
                putValue(GEOM_TYPE_2D, GEOM_2D_DISC);
            }
            else {
                // Exactly one of the two results is true here, so exactly one branch fires.
                // Numeric X with non-numeric Y gives GEOM_2D_CONT_DISC.
                if (xIsNumeric) {
                    putValue(GEOM_TYPE_2D, GEOM_2D_CONT_DISC);
                }
                if (yIsNumeric) {
                    putValue(GEOM_TYPE_2D, GEOM_2D_DISC_CONT);
                }
            }
        });
    }

    @Override
    public String getRScript(boolean exec, boolean message, PreviewOption previewOption)
            throws Exception {

        // flipAxes holds in two cases. If only Y is set, qplot receives Y as x and coord_flip
        // restores the orientation. For continuous X with discrete Y, qplot gets the discrete
        // variable on x. For example, X=num and Y=fac give x=fac, y=num, then coord_flip().
        final String dataDf = subsetDF(getValue(DATA), getSubset(this));
        final boolean flipAxes = (getValue(X).isEmpty() && !getValue(Y).isEmpty())
                     || (isEnabled(GEOM_TYPE_2D) && getValue(GEOM_TYPE_2D).equals(GEOM_2D_CONT_DISC));
        final String x = getValue(X);
        final String y = getValue(Y);
        // With no axis chosen, no script is produced.
        if (x.isEmpty() && y.isEmpty()) {
            return "";
        }
        // For example, X_MIN=0 with an empty X_MAX gives the combination of 0 and NA. With both
        // bounds empty, the limit argument is an empty string.
        final String xLimit = (getValue(X_MIN).isEmpty()
                            && getValue(X_MAX).isEmpty()) ? "" :
                RUtility.combine(StringUtils.defaultIfEmpty(getValue(X_MIN), "NA"),
                        StringUtils.defaultIfEmpty(getValue(X_MAX), "NA"));
        final String yLimit = (getValue(Y_MIN).isEmpty()
                            && getValue(Y_MAX).isEmpty()) ? "" :
                RUtility.combine(StringUtils.defaultIfEmpty(getValue(Y_MIN), "NA"),
                        StringUtils.defaultIfEmpty(getValue(Y_MAX), "NA"));
        String facets = "";
        if (!getValue(FACETS).isEmpty()) {
            facets = ". ~ " + getValue(FACETS);
        }
        // The first enabled type choice, tested in this order, decides the main geom. The rug
        // geom, when added, comes before it.
        final ArrayList<String> geoms = new ArrayList<>();
        String smoothMethod = null;
        if (isEnabled(ADD_RUG) && getValue(ADD_RUG)) {
            geoms.add(quote(GEOM_RUG));
        }
        if (isEnabled(GEOM_TYPE_1D_CONT)) {
            geoms.add(quote(getValue(GEOM_TYPE_1D_CONT)));
        }
        else if (isEnabled(GEOM_TYPE_1D_DISC)) {
            geoms.add(quote(getValue(GEOM_TYPE_1D_DISC)));
        }
        else if (isEnabled(PLOT_TYPE_2D_CONT)) {
            if (getValue(PLOT_TYPE_2D_CONT).equals(SCATTER_PLOT)) {
                if (isEnabled(ADD_JITTER) && getValue(ADD_JITTER)) {
                    geoms.add(quote(GEOM_JITTER));
                }
                else {
                    geoms.add(quote(GEOM_POINT));
                }
            } else if (getValue(PLOT_TYPE_2D_CONT).equals(LINE_CHARTS)) {
                if (isEnabled(ADD_POINTS) && getValue(ADD_POINTS)) {
                    geoms.add(quote(getValue(GEOM_LINE_TYPE)));
                    geoms.add(quote(GEOM_POINT));
                }
                else {
                    geoms.add(quote(getValue(GEOM_LINE_TYPE)));
                }
            }
            // lm leaves the geom vector unchanged and sets smoothMethod for the geom_smooth layer.
            // Other fitted types are appended as geoms.
            if (isEnabled(TYPE_FITTED)) {
                String reg = getValue(TYPE_FITTED);
                if (reg.equals(SMOOTH_METHOD_LM)) {
                    smoothMethod = SMOOTH_METHOD_LM;
                }
                else {
                    geoms.add(quote(reg));
                }
            }
        }
        else if (isEnabled(GEOM_TYPE_2D_DISC)) {
            geoms.add(quote(getValue(GEOM_TYPE_2D_DISC)));
        }
        else if (isEnabled(GEOM_TYPE_2D_CONT_DISC)) {
            geoms.add(quote(getValue(GEOM_TYPE_2D_CONT_DISC)));
        }
        String geom = RUtility.combine(geoms);

        // The comparison matches only when the combined vector is the single bar name. For
        // example, BAR_TYPE=dodge with a group gives geom="blank" plus a geom_bar(position =
        // "dodge") layer.
        String geomBar = null;
        if (geom.equals(quote(GEOM_BAR)) && !getValue(GROUPS).isEmpty()) {
            if (!getValue(BAR_TYPE).equals(BAR_STACK)) {
                geom = quote(GEOM_BLANK);
                geomBar  = getValue(BAR_TYPE);
            }
        }

        // The empty-value default is an R expression, so for a 1000-row frame it evaluates to
        // ceiling(9.97 + 1) = 11. Only histogram and frequency polygons keep the bins; density
        // drops them.
        String nBins = null;
        if (isEnabled(GEOM_TYPE_1D_CONT)) {
            if (getValue(N_BINS).isEmpty()) {
                nBins = "ceiling(log2(nrow(" + dataDf + ")) + 1)";
            }
            else {
                nBins = getValue(N_BINS);
            }
            switch (getValue(GEOM_TYPE_1D_CONT)) {
                case GEOM_HISTOGRAM:
                case GEOM_FREQPOLY:
                    // Keep nBins
                    break;
                default:
                    nBins = null;
            }
        }

        // Group mapping takes precedence over a fixed color. With neither, colour stays null.
        String colour = null;
        if (isEnabled(CHANGE_COLORS) && getValue(CHANGE_COLORS)) {
            colour = getValue(GROUPS);
        }
        else if (!getValue(COLOUR_FIXED).isEmpty()) {
            colour = "I(" + getValue(COLOUR_FIXED) + ")";
        }

        // Fill is mapped to the group only when one axis is empty (1D plots); otherwise the fixed
        // fill, if any, is used.
        String fill = null;
        if ((getValue(X).isEmpty() || getValue(Y).isEmpty())
          && (isEnabled(CHANGE_COLORS) && getValue(CHANGE_COLORS))) {
            fill = getValue(GROUPS);
        }
        else if (!getValue(FILL_FIXED).isEmpty()) {
            fill = "I(" + getValue(FILL_FIXED) + ")";
        }

        // A density plot with a group gets a fixed 0.5 opacity, which overrides ALPHA_FIXED.
        String alpha = null;
        if (geoms.contains(quote("density")) && !getValue(GROUPS).isEmpty()) {
            alpha = "I(0.5)";
        }
        else if (!getValue(ALPHA_FIXED).isEmpty()) {
            alpha = "I(" + getValue(ALPHA_FIXED) + ")";
        }
        // Arguments from the Advanced table and the computed ones build a single qplot call. The
        // x/y values, limits, labels and log are swapped when flipAxes holds.
        String expr = RUtility.function("ggplot2::qplot", getArgs(ADVANCED),
                "x", flipAxes ? y : x,
                "y", flipAxes ? x : y,
                "colour", colour,
                "fill", fill,
                "alpha", alpha,
                "size", getValue(SIZE_FIXED).isEmpty() ?
                    null : "I(" + getValue(SIZE_FIXED) + ")",
                "shape", (!getValue(Y).isEmpty() && isEnabled(CHANGE_POINTS) && getValue(CHANGE_POINTS)) ?
                    getValue(GROUPS) : null,
                "linetype", isEnabled(CHANGE_POINTS) && getValue(CHANGE_LINES) ?
                    getValue(GROUPS) : null,
                "show.legend", isEnabled(LEGEND_KEY) && LEGEND_NONE.equals(getValue(LEGEND_KEY)) ?
                    "FALSE" : null,
                "data", dataDf,
                "facets", facets,
                "margins", !facets.isEmpty() && getValue(MARGINS) ?
                    "TRUE" : null,
                "geom", geom,
                "xlim", flipAxes ? yLimit : xLimit,
                "ylim", flipAxes ? xLimit : yLimit,
                "log", getLog(flipAxes),
                "main", getValue(MAIN),
                "xlab", flipAxes ? getValue(Y_LAB) : getValue(X_LAB),
                "ylab", flipAxes ? getValue(X_LAB) : getValue(Y_LAB),
                "asp", getValue(ASP),
                "bins", nBins);

        final ScriptBuilder sb = new ScriptBuilder();
        // ggplot2 is removed from the list, so only extra packages such as quantreg end up in the
        // guard. For example, the script becomes: if(requireNamespace("quantreg")) { print(...) }.
        final ArrayList<String> requiredPackages = new ArrayList<>(Arrays.asList(RPackage.toNames(getRPackages())));

        requiredPackages.remove("ggplot2");
        boolean needIfCond = requiredPackages.size() > 0;
        if (needIfCond) {
            int count = 0;
            sb.append("if(");
            for (String pkg : requiredPackages) {
                if (count > 0) {
                    sb.append(" && ");
                }
                sb.append("requireNamespace(\"");
                sb.append(pkg);
                sb.append("\")");
                count++;
            }
            sb.appendLn(") {");
            sb.indent();
        }

        // Extra layers are appended in a fixed order: bar, smooth, legend theme, coord_flip. Each
        // is joined by " + " and a line break, and the first one indents the continuation lines.
        sb.append("print(");
        sb.append(expr);
        boolean indented = false;
        if (geomBar != null) {
            sb.appendLn(" + ");
            if (!indented) {
                indented = true;
                sb.indent();
            }
            sb.append("ggplot2::geom_bar(position = " + quote(geomBar) + ")");
        }
        if (smoothMethod != null) {
            sb.appendLn(" + ");
            if (!indented) {
                indented = true;
                sb.indent();
            }
            sb.append("ggplot2::geom_smooth(method = " + quote(smoothMethod) + ")");
        }

        // AUTO and NONE add no theme layer. For example, TOP becomes legend.position = "top".
        if (isEnabled(LEGEND_KEY) && !LEGEND_AUTO.equals(getValue(LEGEND_KEY)) &&
                !LEGEND_NONE.equals(getValue(LEGEND_KEY))) {
            sb.appendLn(" + ");
            if (!indented) {
                indented = true;
                sb.indent();
            }
            sb.append("ggplot2::theme(legend.position = \"" +
                    getValue(LEGEND_KEY).toLowerCase() + "\")");
        }


        if (flipAxes) {
            sb.appendLn(" + ");
            if (!indented) {
                indented = true;
                sb.indent();
            }
            sb.append("ggplot2::coord_flip()");
        }
        // Closes the indentation opened by the first layer, before the closing parenthesis of
        // print.
        if (indented) {
            sb.appendLn();
            sb.unindent();
        }
        sb.append(")");
        // Closes the requireNamespace block opened above.
        if (needIfCond) {
            sb.appendLn();
            sb.unindent();
            sb.append("}");
        }
        return sb.toString();
    }

    /**
     * Returns null for an empty data name. For example, df with the subset "age > 30" gives
     * subset(df, age > 30), and an empty subset leaves df unchanged.
     */
    private String subsetDF(String dataDf, String subset) {
        if (dataDf.isEmpty()) {
            return null;
        }
        if (subset != null && !subset.isEmpty()) {
            return "subset(" + dataDf + ", " + subset + ")";
        }
        else {
            return dataDf;
        }
    }

    /**
     * Builds the qplot log argument from the two log-scale flags. With flipped axes the letters
     * swap, so X log alone gives "y". Both flags give "xy", and neither gives null.
     */
    private String getLog(boolean flipAxes) {
        String x = getValue(X_LOG_SCALE) ? "x" : "";
        String y = getValue(Y_LOG_SCALE) ? "y" : "";
        if (flipAxes) {
            String tmp = x;
            x = y.isEmpty() ? "" : "x";
            y = tmp.isEmpty() ? "" : "y";
        }
        if (x.isEmpty() && y.isEmpty()) {
            return null;
        }
        else {
            return RUtility.quote(x+y);
        }
    }
}
