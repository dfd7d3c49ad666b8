/*
 * Generates an R script for cluster analysis of a chosen data frame or matrix, and describes the
 * form that configures it. The static keys define the form fields, and their visibility links show
 * only the fields that apply to the current choices. getAutoValue derives the default output name
 * and the selected extra-arguments editor from DATA and TYPE. getRScript builds one R function
 * body that reads the current key values in this order: pick columns, coerce, drop non-finite
 * rows, scale, fit hierarchical or k-means, and optionally extract cluster IDs. assignToCluster
 * and getNewRObjects follow the same OUTPUT_CLUSTER, ADD_TO_DATA and OUTPUT conditions, so they
 * agree on which R objects the script creates.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RAnonymousFunction;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RArgsKey;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.AutoValueLink;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKeyTest;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.KeyLink;
import com.cysalix.rflow.core.common.keyvalue.MultipleKeyTest;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.keyvalue.SplitPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.StrKeyTest;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

import java.util.List;

/**
 * Cluster Analysis
 */
public class RCluster extends ROperation {

    /**
     * Values of VARIABLE: numeric keeps only numeric columns, select keeps the columns listed in
     * VARIABLES, and all keeps every column unchanged.
     */
    private static final String VAR_NUMERIC = "numeric";
    private static final String VAR_SELECT = "select";
    private static final String VAR_ALL = "all";

    /**
     * Values of TYPE; any other value falls to the default branches, which treat it as k-means
     * everywhere TYPE is switched on.
     */
    private static final String TYPE_HIERARCHICAL = "hierarchical";
    private static final String TYPE_KMEANS = "kmeans";

    /**
     * Values of SCALE_TYPE; an unrecognised value falls to the default branch and applies no
     * scaling.
     */
    private static final String SCALE_NONE = "none";
    private static final String SCALE_STANDARDIZATION = "standardization";
    private static final String SCALE_NORMALIZATION = "normalization";

    private static final RChoiceKey DATA =
            RChoiceKey.builder("data", "Data")
                    .setCompletionSupport(RChoiceProvider.globalDataFrames())
                    .setRequired(true)
                    .build();
    /**
     * Its auto value is linked to data and type, and getAutoValue fills it with the DATA name plus
     * a .hc or .km suffix; an empty value changes how getRScript and getNewRObjects name the
     * fitted model.
     */
    private static final RStrKey OUTPUT =
            RStrKey.builder("_output", "Output")
                    .setOutput(true)
                    .setAutoValueLink("data", "type")
                    .build();

    private static final ChoiceKey VARIABLE =
            ChoiceKey.builder("variable", "Variable")
                    .setValuesAndLabels(
                            VAR_NUMERIC, "All Numerics",
                            VAR_SELECT, "Select",
                            VAR_ALL, "All Variables"
                    )
                    .build();
    private static final RChoiceKey VAR =
            RChoiceKey.builder("var", "Var")
                    .setChoiceProvider(RChoiceProvider.columns(DATA, false))
                    .build();
    /**
     * Shown only when VARIABLE is select; each row holds a VAR column choice drawn from DATA's
     * columns, and getRScript subsets with only the valid VAR values.
     */
    private static final RTableKey VARIABLES =
            RTableKey.builder("variables", "Variables", VAR)
                    .setUiControls(GeneralTableModel.UI_DEFAULT2)
                    .addVisibleKeyLink(VARIABLE, VAR_SELECT)
                    .setDefaultRowPredicate()
                    .setLabelPosition("none")
                    .setRequired(true)
                    .build();
    /**
     * Visible for select and all only; getRScript also ignores a stored true value when VARIABLE
     * is numeric, since those columns are already numeric.
     */
    private static final BoolKey COERCE_TO_NUMERIC =
            BoolKey.builder("coerce_to_numeric", "Coerce to numeric")
                    .setLabelPosition("none")
                    .addVisibleKeyLink(VARIABLE, VAR_SELECT, VAR_ALL)
                    .build();
    private static final ChoiceKey SCALE_TYPE =
            ChoiceKey.builder("scale_type", "Scaling")
                    .setValuesAndLabels(
                            SCALE_NONE, "None",
                            SCALE_STANDARDIZATION, "Mean 0, Variance 1",
                            SCALE_NORMALIZATION, "Min 0, Max 1"
                    )
                    .build();
    private static final BoolKey OUTPUT_CLUSTER =
            BoolKey.builder("output_cluster", "Output cluster ID")
                    .setLabelPosition("none")
                    .build();

    /**
     * Used as a new column name when ADD_TO_DATA is on, otherwise as the name of a standalone R
     * variable; inside the script it also names the local NA-padded vector.
     */
    private static final RStrKey CLUSTER_OUT_NAME =
            RStrKey.builder("cluster_out_name", "Name")
                    .addVisibleKeyLink(OUTPUT_CLUSTER, true)
                    .setRequired(true)
                    .setDefaultValue("cluster")
                    .build();
    private static final BoolKey ADD_TO_DATA =
            BoolKey.builder("add_to_data", "Add column to input data")
                    .setLabelPosition("none")
                    .setDefaultValue(true)
                    .addVisibleKeyLink(OUTPUT_CLUSTER, true)
                    .build();

    private static final RadioButtonKey TYPE =
            RadioButtonKey.builder("type", "Type")
                    .setValuesAndLabels(
                            TYPE_HIERARCHICAL, "Hierarchical",
                            TYPE_KMEANS, "K-means"
                    )
                    .build();
    /**
     * Values are quoted R strings from sQuote, so they are pasted straight into the dist call as
     * its method argument; P and getRScript compare against the same quoted form.
     */
    private static final RChoiceKey DISTANCE =
            RChoiceKey.builder("distance", "Distance")
                    .addVisibleKeyLink(TYPE, TYPE_HIERARCHICAL)
                    .setChoiceEditable(false)
                    .setValuesAndLabels(
                            sQuote("euclidean"), "Euclidean / L2 Norm",
                            sQuote("maximum"), "Maximum / L\u221E Norm",
                            sQuote("manhattan"), "Manhattan / L1 Norm",
                            sQuote("canberra"), "Canberra",
                            sQuote("binary"), "Binary",
                            sQuote("minkowski"), "Minkowski / Lp Norm"
                    )
                    .build();
    /**
     * Visible only when the Minkowski distance is chosen; getRScript passes p to dist only in that
     * case and passes an empty value otherwise.
     */
    private static final RStrKey P =
            RStrKey.builder("p", "P")
                    .addKeyLink(KeyLink.visible(StrKeyTest.create(DISTANCE, sQuote("minkowski"))))
                    .setDefaultValue("2")
                    .build();
    private static final RChoiceKey METHOD =
            RChoiceKey.builder("method", "Method")
                    .addVisibleKeyLink(TYPE, TYPE_HIERARCHICAL)
                    .setChoiceEditable(false)
                    .setValuesAndLabels(
                            sQuote("ward.D2"), "Ward",
                            sQuote("single"), "Single / Nearest Neighbour",
                            sQuote("complete"), "Complete / Farthest Neighbour",
                            sQuote("average"), "Average / UPGMA",
                            sQuote("mcquitty"), "McQuitty / WPGMA",
                            sQuote("median"), "Median / WPGMC",
                            sQuote("centroid"), "Centroid / UPGMC",
                            sQuote("ward.D"), "Ward [Older Implementation]"
                    )
                    .build();
    /**
     * Visible only for hierarchical clustering with cluster output on, because it is used only as
     * the k argument of cutree.
     */
    private static final RStrKey N_CLUSTER =
            RStrKey.builder("n_cluster", "Number of Clusters")
                    .addKeyLink(KeyLink.visible(
                            MultipleKeyTest.and(
                                    StrKeyTest.create(TYPE, TYPE_HIERARCHICAL),
                                    BoolKeyTest.create(OUTPUT_CLUSTER, true))))
                    .setDefaultValue("3")
                    .build();

    /**
     * Passed to kmeans as the centers argument without change, so it may be a count or an R
     * expression for an initial centers matrix.
     */
    private static final RStrKey CENTERS =
            RStrKey.builder("centers", "Number of Clusters (or Initial Centers Matrix)")
                    .addVisibleKeyLink(TYPE, TYPE_KMEANS)
                    .setDefaultValue("3")
                    .build();
    private static final RStrKey ITER_MAX =
            RStrKey.builder("iter.max", "Maximum Number of Iterations")
                    .addVisibleKeyLink(TYPE, TYPE_KMEANS)
                    .setDefaultValue("10")
                    .build();
    private static final RStrKey NSTART =
            RStrKey.builder("nstart", "Number of Initial Random Clusters")
                    .addVisibleKeyLink(TYPE, TYPE_KMEANS)
                    .setDefaultValue("25")
                    .build();
    private static final RChoiceKey ALGORITHM =
            RChoiceKey.builder("algorithm", "Algorithm")
                    .addVisibleKeyLink(TYPE, TYPE_KMEANS)
                    .setChoiceEditable(false)
                    .setValuesAndLabels(
                            sQuote("Hartigan-Wong"), "Hartigan and Wong",
                            sQuote("Lloyd"), "Lloyd (= Forgy)",
                            sQuote("Forgy"), "Forgy (= Lloyd)",
                            sQuote("MacQueen"), "MacQueen"
                    )
                    .build();
    /**
     * When on, the script keeps the original row count n and the row mask rows so cluster IDs can
     * be spread back to full length with NA for the dropped rows.
     */
    private static final BoolKey EXCLUDE_NON_FINITE =
            BoolKey.builder("exclude_non_finite", "Exclude rows with NA, NaN, Inf or -Inf")
                    .setLabelPosition("none")
                    .setDefaultValue(true)
                    .build();

    /**
     * Picks which extra-arguments editor is shown; its auto value follows TYPE through
     * getAutoValue, which returns the hclust or kmeans function.
     */
    private static final ChoiceKey ARGS_SWITCH =
            argsSwitchKey(
                    "args_switch",
                    new AutoValueLink(true, TYPE),
                    "hclust", "dist", "cutree", "kmeans", "fitted");
    /**
     * ARGS_DIST and ARGS_HCLUST or ARGS_KMEANS add extra arguments to the model calls, while
     * ARGS_CUTREE and ARGS_FITTED add them to the cluster-ID call.
     */
    private static final RArgsKey ARGS_HCLUST =
            argsKey("args_hclust", "hclust", null, ARGS_SWITCH, "d");
    private static final RArgsKey ARGS_DIST =
            argsKey("args_dist", "dist", null, ARGS_SWITCH, "x");
    private static final RArgsKey ARGS_CUTREE =
            argsKey("args_cutree", "cutree", null, ARGS_SWITCH, "tree", "k");
    private static final RArgsKey ARGS_KMEANS =
            argsKey("args_kmeans", "kmeans", null, ARGS_SWITCH, "x");
    private static final RArgsKey ARGS_FITTED =
            argsKey("args_fited", "stats:::fitted.kmeans", "fitted",
                    ARGS_SWITCH, "object");

    @Override
    protected void initKeys() {
        registerKeys(
                DATA, OUTPUT, VARIABLE, VARIABLES, COERCE_TO_NUMERIC, SCALE_TYPE,
                OUTPUT_CLUSTER, ADD_TO_DATA, CLUSTER_OUT_NAME,
                TYPE, DISTANCE, P, METHOD, N_CLUSTER,
                CENTERS, ITER_MAX, NSTART, ALGORITHM, EXCLUDE_NON_FINITE,
                ARGS_SWITCH, ARGS_HCLUST, ARGS_DIST, ARGS_CUTREE, ARGS_KMEANS, ARGS_FITTED
        );
    }

    @Override
    protected String getDefaultTitle() {
        return "Cluster Analysis";
    }

    @Override
    public String getOpClass() {
        return "summary";
    }

    @Override
    protected StrKey getRObjectImportKey() {
        return DATA;
    }

    @Override
    public Object getAutoValue(final Key<?> key) {
        if (OUTPUT.equals(key)) {
            final String ext;
            // For example, DATA iris with TYPE hierarchical gives suffix("iris", ".hc"); kmeans or
            // any unknown type uses ".km".
            switch (getValue(TYPE)) {
                case "hierarchical":
                    ext = ".hc";
                    break;
                case "kmeans":
                default:
                    ext = ".km";
                    break;
            }
            return suffix(getValue(DATA), ext);
        } else if (ARGS_SWITCH.equals(key)) {
            switch (getValue(TYPE)) {
                case "hierarchical":
                    return ARGS_HCLUST.getFunction();
                case "kmeans":
                default:
                    return ARGS_KMEANS.getFunction();
            }
        }
        return super.getAutoValue(key);
    }

    // R expression giving, per row of x, whether all its values are finite
    private String rows(final String x) {
        return "apply(" + x + ", 1, function(x) { all(is.finite(x)) })";
    }

    @Override
    public String getRScript(
            final boolean modify, final boolean exec, final PreviewOption preview) throws Exception {
        // The function's argument x is bound to the data expression for DATA, built with the
        // preview option, so the body below works only on the local x.
        final RAnonymousFunction fn = new RAnonymousFunction();
        fn.addArgs("x", data(getValue(DATA), preview));
        final ScriptBuilder b = scriptBuilder();
        b.appLnInd(fn.getHeadStr());
        // Read before the VARIABLE switch so the numeric branch can override it.
        boolean coerce = getValue(COERCE_TO_NUMERIC);
        switch (getValue(VARIABLE)) {
            case VAR_NUMERIC:
                b.appendLn("if (is.data.frame(x)) {");
                b.indentLn("x <- x[, sapply(x, is.numeric), drop = FALSE]");
                b.unind_Ln("} else {");
                b.indentLn("stopifnot(is.numeric(x))");
                b.unind_Ln("}");
                coerce = false;
                break;
            case VAR_SELECT:
                // Only the table's valid VAR entries are used, combined into an R character vector
                // for the column subset.
                final List<String> validValues = getValue(VARIABLES).getValidValues(VAR);
                b.appendLn("x <- x[, " + RUtility.combineCharacters(validValues) + ", drop = FALSE]");
                break;
            case VAR_ALL:
            default:
                break;
        }
        // Coercion runs before row filtering, so filtering sees the coerced values.
        if (coerce) {
            b.appendLn("x <- if(is.data.frame(x)) {");
            b.indentLn("do.call(cbind, lapply(x, as.numeric))");
            b.unind_Ln("} else {");
            b.indentLn("as.numeric(x)");
            b.unind_Ln("}");
        }
        if (getValue(EXCLUDE_NON_FINITE)) {
            // n is recorded before filtering so the cluster vector built later has the original
            // row count.
            b.appendLn("n <- nrow(x)");
            b.appendLn("rows <- " + rows("x"));
            b.appendLn("x <- x[rows, , drop = FALSE]");
        }
        switch (getValue(SCALE_TYPE)) {
            case SCALE_STANDARDIZATION:
                // Flags columns whose finite range has zero width or is infinite, such as c(5, 5,
                // 5); scale would divide them by a zero standard deviation and give NaN, so they
                // are overwritten with 0, the centred value.
                b.appendLn("allSame <- apply(x, 2, " +
                        "function(x) {" +
                        "r <- range(x, finite = TRUE); " +
                        "any(is.infinite(r)) || diff(r) == 0" +
                        "})");
                b.appendLn("x <- scale(x)");
                b.appendLn("x[, allSame] <- 0");
                break;
            case SCALE_NORMALIZATION:
                b.appendLn("allSame <- apply(x, 2, " +
                        "function(x) {" +
                        "r <- range(x, finite = TRUE); " +
                        "any(is.infinite(r)) || diff(r) == 0" +
                        "})");
                // Maps each column onto 0..1, so c(2, 4, 6) becomes 0, 0.5, 1; constant columns
                // would give 0/0, so the allSame columns are set to the midpoint 0.5.
                b.appendLn("x <- apply(x, 2, function(x){ (x - min(x)) / (max(x) - min(x)) })");
                b.appendLn("x[, allSame] <- 0.5");
                break;
            case SCALE_NONE:
            default:
                break;
        }
        // An empty OUTPUT means the model can only be named inside the function, which changes how
        // the cluster IDs are produced below.
        final boolean hasOutput = !getValue(OUTPUT).isEmpty();
        String model = "";
        // Because && binds tighter than ||, the local name model is used when cluster output and
        // row exclusion are both on, or when OUTPUT is empty.
        if (getValue(OUTPUT_CLUSTER) && getValue(EXCLUDE_NON_FINITE) || !hasOutput) {
            model = "model";
        }
        switch (getValue(TYPE)) {
            case TYPE_HIERARCHICAL:
                // The distance matrix is always stored as d, which the hclust call then reads as
                // its d argument.
                b.appendLn(RUtility.assignFunction("d", "dist", getArgs(ARGS_DIST),
                        "x", "x", "method", getValue(DISTANCE),
                        "p", getValue(DISTANCE).equals(sQuote("minkowski")) ? getValue(P) : ""));
                b.appendLn(RUtility.assignFunction(model, "hclust", getArgs(ARGS_HCLUST),
                        "d", "d", "method", getValue(METHOD)));
                break;
            case TYPE_KMEANS:
            default:
                b.appendLn(RUtility.assignFunction(model, "kmeans", getArgs(ARGS_KMEANS),
                        "x", "x", "centers", getValue(CENTERS), "iter.max", getValue(ITER_MAX),
                        "nstart", getValue(NSTART), "algorithm", getValue(ALGORITHM)));
                break;
        }
        // Without cluster IDs, the fitted model is the function's result and is assigned to
        // OUTPUT.
        if (!getValue(OUTPUT_CLUSTER)) {
            b.unind_Ln(fn.getTailStr());
            return RUtility.assign(getValue(OUTPUT), b.toString());
        }
        // The cluster call refers to the local model when one was named, otherwise to the OUTPUT
        // object assigned outside the function.
        final String model2 = model.isEmpty() ? getValue(OUTPUT) : model;
        final String cl;
        switch (getValue(TYPE)) {
            case TYPE_HIERARCHICAL:
                cl = RUtility.function("cutree", getArgs(ARGS_CUTREE), "tree", model2, "k", getValue(N_CLUSTER));
                break;
            case TYPE_KMEANS:
            default:
                // fitted with method "classes" on a k-means fit gives the cluster number of each
                // row, the counterpart of cutree for hierarchical fits.
                cl = RUtility.function("fitted", getArgs(ARGS_FITTED), "object", model2, "method", sQuote("classes"));
                break;
        }
        // The cluster IDs must be computed inside the function when rows were filtered, since n
        // and rows are local, or when there is no OUTPUT name to refer to afterwards.
        if (getValue(EXCLUDE_NON_FINITE) || !hasOutput) {
            if (hasOutput) {
                // The model is stored under the OUTPUT name in the function's parent frame,
                // because the function's return value is now the cluster vector.
                b.appendLn(RUtility.function("assign", "x", quote(getValue(OUTPUT)), "value", model, "pos", "parent.frame()"));
            }
            if (getValue(EXCLUDE_NON_FINITE)) {
                // For example, with 10 rows where rows 3 and 7 hold NA, the vector starts as ten
                // NAs and the 8 kept positions receive the cluster IDs.
                b.appendLn(RUtility.assign(getValue(CLUSTER_OUT_NAME), "rep(NA, n)"));
                b.appendLn(RUtility.assign(getValue(CLUSTER_OUT_NAME) + "[rows]", cl));
                b.appendLn(getValue(CLUSTER_OUT_NAME));
            } else {
                b.appendLn(cl);
            }
            b.unind_Ln(fn.getTailStr());
            return assignToCluster(preview, b.toString());
        }
        // Otherwise the function returns the model, which is assigned to OUTPUT first, and the
        // cluster call then reads OUTPUT at top level.
        b.unind_Ln(fn.getTailStr());
        final ScriptBuilder b2 = scriptBuilder();
        b2.append(RUtility.assign(getValue(OUTPUT), b.toString()));
        b2.append(assignToCluster(preview, cl));
        return b2.toString();
    }

    /**
     * Writes the cluster vector in one of three ways: in preview, it rebuilds DATA from its
     * preview data with the column added; otherwise it assigns into a DATA column or into a
     * standalone variable, depending on ADD_TO_DATA.
     */
    private String assignToCluster(final PreviewOption preview, final String value) {
        if (preview.isEnabled() && getValue(ADD_TO_DATA)) {
            // The unnamed arguments give `[<-`(data, , "name", value), where the blank row index
            // sets the column on every row.
            return RUtility.assign(getValue(DATA), RUtility.function("`[<-`",
                    "", data(getValue(DATA), preview), "", " ", "",
                    quote(getValue(CLUSTER_OUT_NAME)), "", value));
        } else if (getValue(ADD_TO_DATA)) {
            return RUtility.assign(getValue(DATA) + "[, " + quote(getValue(CLUSTER_OUT_NAME)) + "]", value);
        } else {
            return RUtility.assign(getValue(CLUSTER_OUT_NAME), value);
        }
    }

    @Override
    protected String[] getNewRObjects() {
        if (!getValue(OUTPUT_CLUSTER)) {
            return new String[]{getValue(OUTPUT)};
        }
        // When the IDs are added as a column, the changed object is DATA itself rather than a new
        // variable.
        final String clVecName =
                getValue(ADD_TO_DATA) ? getValue(DATA) : getValue(CLUSTER_OUT_NAME);
        if (getValue(OUTPUT).isEmpty()) {
            return new String[]{clVecName};
        } else {
            return new String[]{getValue(OUTPUT), clVecName};
        }
    }

    @Override
    protected WidgetNode getContentWidgetNode(final ViewOptions options) {
        return new TabPaneWidgetNode()
                .addTab("Main", new SplitPaneWidgetNode(
                        false, 0.5f)
                        .addElements(
                                new PanelWidgetNode()
                                        .addElements(
                                                DATA, OUTPUT, VARIABLE,
                                                VARIABLES, COERCE_TO_NUMERIC, SCALE_TYPE),
                                new PanelWidgetNode()
                                        .addElements(
                                                PanelWidgetNode.noScroll().addKeys(TYPE),
                                                DISTANCE, P, METHOD, CENTERS,
                                                OUTPUT_CLUSTER, PanelWidgetNode.indent().addElements(
                                                        CLUSTER_OUT_NAME, ADD_TO_DATA, N_CLUSTER)))
                )
                .addTab("Options", new PanelWidgetNode()
                        .addElements(EXCLUDE_NON_FINITE, ITER_MAX, NSTART, ALGORITHM))
                .addTabWithElements("Advanced",
                        ARGS_SWITCH, ARGS_HCLUST, ARGS_DIST, ARGS_CUTREE, ARGS_KMEANS, ARGS_FITTED);
    }

    @Override
    public Version getVersion() {
        // Version of this operation's definition.
        return new Version(0, 0, 0, 1);
    }

}
