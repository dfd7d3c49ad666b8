/*
 * Builds the R script for a node that fits predictive models (lm, glm, logit, multinom, rpart,
 * nnet) on a data frame and can also score them on test data. The model is either configured on
 * the node itself or taken from a list of RModel entries. Static key descriptors hold the
 * settings, initKeys registers them, and getContentWidgetNode lays them out in tabs. The public
 * getRScript first derives the data expression from row conditions and column exclusions. It then
 * asks the private getRScript for one fitting statement per model, wrapping the list case in
 * helper functions, and calls evaluation last. Value changes can start an R query that picks the
 * evaluation type, and the "eval" button runs a copy that only evaluates.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RAnonymousFunction;
import com.cysalix.rflow.core.app.r.base.RClient;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTextKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKeyTest;
import com.cysalix.rflow.core.common.keyvalue.ButtonWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.KeyLink;
import com.cysalix.rflow.core.common.keyvalue.KeyWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ListAndDetailsKey;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.keyvalue.SeparatorWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.SplitPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TabWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TitledPanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ValueMapKey;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.keyvalue.XFlowPanelWidgetNode;
import com.cysalix.rflow.core.common.list.ListModel;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.node.OpExecutor;
import com.cysalix.rflow.core.task.NodeModelTask;
import com.cysalix.rflow.core.task.TaskQueue;
import com.cysalix.rflow.core.util.ArgsList;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.node.ui.UINodeModel;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.node.RModelsWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * In the list interface the method and per-method settings come from each RModel entry, while
 * data, output, weights, subset and evaluation settings are always read from this node.
 */
public class RModeling extends ROperation implements RModelInterface {

	// basic
	private static final String SINGLE = "single";
	/**
	 * The two INTERFACE values; getRScript, getAutoValue, getNewRObjects and the widget links all
	 * branch on them.
	 */
	private static final String MULTIPLE_LIST = "multiple_list";

	// formula x
	private static final String X_ALL = "all";
	/**
	 * With X_INCLUDE the FORMULA_LIST columns become the right-hand-side terms; with X_EXCLUDE the
	 * formula keeps "." and getRScript removes the listed columns from the data instead.
	 */
	private static final String X_INCLUDE = "include";
	private static final String X_EXCLUDE = "exclude";

	// values for eval_type
	public static final String EVAL_NUMERIC = "numeric";
	/**
	 * The same strings are emitted by the R classifier in autoDetectType and matched in its
	 * switch, so they must stay identical.
	 */
	public static final String EVAL_BINARY = "binary";
	public static final String EVAL_CATEGORY = "category";

	// basic
	private static final RadioButtonKey INTERFACE = RadioButtonKey.builder("interface", "Model")
			.setValuesAndLabels(SINGLE, "Single", MULTIPLE_LIST, "List")
			.build();
	/**
	 * Also returned by getRObjectImportKey, and the columns offered for the formula keys are read
	 * from the frame it names.
	 */
	private static final RChoiceKey DATA = RChoiceKey.builder("data", "Data")
			.setCompletionSupport(RChoiceProvider.globalDataFrames())
			.setRequired(true)
			.setPreviewFunction(DATA_PREVIEW)
			.build();
	/**
	 * Its value is computed in getAutoValue from DATA, METHOD and INTERFACE, and the auto link
	 * recomputes it whenever one of those three changes.
	 */
	private static final RStrKey OUTPUT = RStrKey.builder("_output", "Output")
			.setAutoValueLink(DATA, METHOD, INTERFACE)
			.setOutput(true)
			.addVisibleKeyLink(INTERFACE, SINGLE, MULTIPLE_LIST)
			.build();

	// Model Formula
	private static final RadioButtonKey FORMULA_TYPE = RadioButtonKey.builder("formula", "Model Formula")
			.setValuesAndLabels("UI", "GUI", "Object", "Formula Object", "Text", "Direct Input")
			.setLabelPosition("none")
			.build();
	/**
	 * Inserted into the R code as typed; responseExpression wraps it in parentheses before calling
	 * update on it.
	 */
	private static final RTextKey FORMULA_TEXT = RTextKey.builder("formula_text", "")
			.setCompletionSupport(RChoiceProvider.columns(DATA, true))
			.addVisibleKeyLink(FORMULA_TYPE, "Text")
			.build();
	private static final RChoiceKey FORMULA_Y = RChoiceKey.builder("formula_y", "Output (Y)")
			.setCompletionSupport(RChoiceProvider.columns(DATA, true))
			.addVisibleKeyLink(FORMULA_TYPE, "UI")
			.build();
	private static final RadioButtonKey FORMULA_X = RadioButtonKey.builder("formula_x", "Input (X)")
			.setValuesAndLabels(X_ALL, "All", X_INCLUDE, "Include", X_EXCLUDE, "Exclude")
			.addVisibleKeyLink(FORMULA_TYPE, "UI")
			.build();
	/**
	 * Column key of the FORMULA_LIST rows, and also the column read from LOWER_X through
	 * getValidValues in getLowerFormula.
	 */
	private static final RChoiceKey FORMULA_COLUMN = RChoiceKey.builder("formula_column", "X")
			.setCompletionSupport(RChoiceProvider.columns(DATA, true))
			.build();
	private static final RTableKey FORMULA_LIST = RTableKey.builder("formula_list", "Input (X)", FORMULA_COLUMN)
			.setUiControls(GeneralTableModel.UI_DEFAULT2)
			.addVisibleKeyLink(FORMULA_X, X_INCLUDE, X_EXCLUDE)
			.setDefaultRowPredicate()
			.setLabelPosition("none")
			.setWidth(500)
			.build();
	/**
	 * Still registered and read only by updateVersion, which turns a false value into
	 * EXCLUDE_INTERCEPT for saves older than 0.3; no widget shows it.
	 */
	@Deprecated
	private static final BoolKey FORMULA_INTERCEPT = BoolKey.builder("formula_intercept", "Intercept")
			.setDefaultValue(true)
			.addVisibleKeyLink(FORMULA_TYPE, "UI")
			.build();
	private static final RChoiceKey FORMULA_OBJECT = RChoiceKey.builder("formula_object", "Object")
			.setCompletionSupport(RChoiceProvider.inherits("formula"))
			.addVisibleKeyLink(FORMULA_TYPE, "Object")
			.build();

	// interface
	private static final BoolKey SKIP_ERROR = BoolKey.builder("skip_error", "Skip error on each model")
			.noLabel()
			.addVisibleKeyLink(INTERFACE, MULTIPLE_LIST)
			.build();
	/**
	 * When true, the list script creates a new list only if OUTPUT does not already hold one;
	 * runSelectionInstance forces it on.
	 */
	private static final BoolKey APPEND = BoolKey.builder("append", "Append to the existing list")
			.noLabel()
			.addVisibleKeyLink(INTERFACE, MULTIPLE_LIST)
			.build();
	/**
	 * Template entry for MODELS; getRScript and setPreviewValues treat the entries as RModel
	 * instances.
	 */
	private static final ValueMapKey MODEL = ValueMapKey.builder("model", "Model", new RModel())
			.setWidth(250)
			.setEditable(false)
			.build();
	private static final ListAndDetailsKey MODELS = ListAndDetailsKey.builderForCatalog("models", "Models", MODEL)
			.setLabelPosition("none")
			.setRequired(true)
			.addEnabledKeyLink(INTERFACE, MULTIPLE_LIST)
			.build();

	private static final BoolKey EVALUATION = BoolKey.builder("eval", "Evaluate Predictive Performance")
			.noLabel()
			.build();
	private static final RChoiceKey EVAL_TEST_DATA = RChoiceKey.builder("test_data", "Test Data")
			.setCompletionSupport(RChoiceProvider.globalDataFrames())
			.setRequired(true)
			.setPreviewFunction(DATA_PREVIEW)
			.addEnabledKeyLink(EVALUATION, true)
			.build();
	/**
	 * Auto value comes from getAutoValue, which applies suffix to the test data name with ".eval".
	 */
	private static final RStrKey EVAL_OUTPUT = RStrKey.builder("eval_output", "Output")
			.setRequired(true)
			.setAutoValueLink(EVAL_TEST_DATA)
			.addEnabledKeyLink(EVALUATION, true)
			.build();
	/**
	 * Overwritten by autoDetectType whenever EVAL_TYPE_AUTO and EVALUATION are both true and a
	 * response-related key changes.
	 */
	private static final ChoiceKey EVAL_TYPE = ChoiceKey.builder("eval_type", "Type")
			.setValuesAndLabels(EVAL_NUMERIC, "Numeric",
					EVAL_BINARY, "Binary",
					EVAL_CATEGORY, "Category")
			.build();
	private static final BoolKey EVAL_TYPE_AUTO = BoolKey.builder("eval_type_auto", "Auto update when target is changed")
			.setLabelPosition("none")
			.setDefaultValue(Boolean.TRUE)
			.build();
	private static final BoolKey EVAL_SORT_RESULT = BoolKey.builder("eval_sort_result", "Sort Result")
	        .setDefaultValue(Boolean.TRUE)
	        .noLabel().build();
	/**
	 * Shown only for numeric evaluation and enabled only when sorting is on; the values name
	 * columns of the numeric result.
	 */
	private static final ChoiceKey EVAL_SORT_COLUMN = ChoiceKey.builder("eval_sort_column", "")
			.setValues("Mean.Squared.Error", "Mean.Absolute.Error", "Bias")
			.addVisibleKeyLink(EVAL_TYPE, EVAL_NUMERIC)
			.addEnabledKeyLink(EVAL_SORT_RESULT, true)
			.build();	
	/**
	 * Shown only for binary and category evaluation.
	 */
	private static final BoolKey EVAL_CONF_MATRIX = BoolKey.builder("eval_conf_matrix", "Output confusion matrix")
			.noLabel()
			.addVisibleKeyLink(EVAL_TYPE, EVAL_BINARY, EVAL_CATEGORY)
			.build();
	private static final BoolKey EVAL_CHART = BoolKey.builder("eval_chart", "Draw chart")
			.noLabel()
			.build();
	/**
	 * Never saved; set true only on the copy made by doAction. Only the list branch of getRScript
	 * reads it, and there it skips the whole model-fitting block.
	 */
	private static final BoolKey EVAL_RUN = BoolKey.builder("eval_run", "").setNoSave(true).build();

	@Override
	public Version getVersion() {
		// Compared with the saved version passed to updateVersion; raise it when a new migration
		// step is added there.
		return new Version(0, 5, 0, 1);
	}

	@Override
	public void updateVersion(Version previousVersion) {
		// The blocks run in ascending order and are not exclusive, so a very old save passes
		// through all four. For GUI formulas older than 0.1, an empty column list becomes "all"
		// and a non-empty one becomes "include".
		if (previousVersion.isOlderThan("0.1")) {
			if (getValue(FORMULA_TYPE).equals("UI")) {
				List<String> values = getValue(FORMULA_LIST).getValues(FORMULA_COLUMN);
				if (values.isEmpty()) {
					putValue(FORMULA_X, X_ALL);
				} else {
					putValue(FORMULA_X, X_INCLUDE);
				}
			}
		}

		if (previousVersion.isOlderThan("0.3")) {
			// A GUI formula saved with the intercept turned off is carried over to
			// EXCLUDE_INTERCEPT, and older rpart nodes get manual pruning.
			if (getValue(FORMULA_TYPE).equals("UI") && !getValue(FORMULA_INTERCEPT).booleanValue()) {
				putValue(EXCLUDE_INTERCEPT, Boolean.TRUE);
			}
			if (getValue(METHOD).equals("rpart")) {
				putValue(RPART_PRUNING, "manual");
			}
		}

		if (previousVersion.isOlderThan("0.3.1")) {
			// Converts the pruning choice into the RPART_AUTO_PRUNING boolean plus one RPART_CP,
			// taken from the auto or manual cp. It is applied to this node and to every list
			// entry, since both hold rpart settings.
			Consumer<ValueMap> updateRPartPruning = map -> {
				if (map.getValue(METHOD).equals("rpart")) {
					boolean pruning = map.getValue(RPART_PRUNING).equals("auto");
					map.putValue(RPART_AUTO_PRUNING, pruning);
					map.putValue(RPART_CP, pruning ? map.getValue(RPART_AUTO_CP) : map.getValue(RPART_MANUAL_CP));
				}
			};
			updateRPartPruning.accept(this);
			getValue(MODELS).getValues(MODEL).stream().forEach(updateRPartPruning);
		}

		if (previousVersion.isOlderThan("0.5.0")) {
			// Saves older than 0.5.0 get EXCLUDE_WEIGHT set to false.
			putValue(EXCLUDE_WEIGHT, Boolean.FALSE);
		}

	}

	@Override
	protected void initKeys() {
		// Keys not declared in this class (METHOD, FAMILY, STEPWISE, the RPART_, NNET_ and ARGS_
		// keys, subset and weight keys) are inherited from ROperation or RModelInterface.
		registerKeys(new Key<?>[] { INTERFACE, DATA, OUTPUT, FORMULA_TYPE,
				FORMULA_TEXT, FORMULA_OBJECT, FORMULA_Y, FORMULA_X, FORMULA_LIST,
				FORMULA_INTERCEPT, MODELS,
				METHOD, FAMILY, EXCLUDE_INTERCEPT,
				STEPWISE, STEPWISE_DIRECTION, USE_LOWER, LOWER_FORMULA_TYPE,
				LOWER_X, LOWER_FORMULA_OBJECT, LOWER_FORMULA_TEXT,
				RPART_METHOD, RPART_AUTO_PRUNING, RPART_CP, RPART_XVAL,
				RPART_MINSPLIT, RPART_MINBUCKET, RPART_MAX_DEPTH, RPART_PRUNING,
				RPART_AUTO_CP, RPART_MANUAL_CP,
				NNET_SIZE, NNET_DECAY, NNET_MAXIT,
				APPEND, SKIP_ERROR,
				SUBSET_TYPE, SUBSET_LOGICAL, SUBSET_CONDITIONS,
				WEIGHTS, EXCLUDE_WEIGHT,
				ARGS_SWITCH, ARGS_LM,
				EVALUATION, EVAL_TEST_DATA, EVAL_OUTPUT,
				EVAL_TYPE, EVAL_TYPE_AUTO, EVAL_SORT_RESULT, EVAL_SORT_COLUMN, EVAL_CONF_MATRIX, EVAL_CHART,
				ARGS_GLM, ARGS_MULTINOM,
				ARGS_RPART, ARGS_RPART_CONTROL, ARGS_NNET, ARGS_STEP });
	}

	@Override
	protected String getDefaultTitle() {
		return "Build Predictive Model";
	}

	@Override
	public String getOpClass() {
		return "model";
	}

	@Override
	public Object getAutoValue(Key<?> key) {
		// In the list interface the output suffix is ".models" for any method. In the single
		// interface it follows METHOD: for example DATA "cars" with method "rpart" gives
		// suffix("cars", ".rpart"), and an unknown method gives ".model".
		if (OUTPUT.equals(key)) {
			String dest = null;
			if (getValue(INTERFACE).equals(MULTIPLE_LIST)) {
				dest = ".models";
			} else {
				switch (getValue(METHOD)) {
					case "lm":
						dest = ".lm";
						break;
					case "logit":
						dest = ".logit";
						break;
					case "multinom":
						dest = ".multinom";
						break;
					case "glm":
						dest = ".glm";
						break;
					case "rpart":
						dest = ".rpart";
						break;
					case "nnet":
						dest = ".nnet";
						break;
					default:
						dest = ".model";
						break;
				}
			}
			return suffix(getValue(DATA), dest);

		} else if (ARGS_SWITCH.equals(key)) {
			// Returns the label of the args key matching METHOD. logit shares ARGS_GLM because the
			// private getRScript emits logit as a glm call. A method not listed falls through to
			// super.getAutoValue.
			switch (getValue(METHOD)) {
				case "lm":
					return ARGS_LM.getFunctionLabel();
				case "logit":
				case "glm":
					return ARGS_GLM.getFunctionLabel();
				case "rpart":
					return ARGS_RPART.getFunctionLabel();
				case "nnet":
					return ARGS_NNET.getFunctionLabel();
				case "multinom":
					return ARGS_MULTINOM.getFunctionLabel();
			}
		} else if (EVAL_OUTPUT.equals(key)) {
			return suffix(getValue(EVAL_TEST_DATA), ".eval");
		}
		return super.getAutoValue(key);
	}

	@Override
	protected StrKey getRObjectImportKey() {
		return DATA;
	}

	@Override
	public void setPreviewValues(PreviewOption option) {
		// Single mode fills preview values on this node; list mode fills each entry that is an
		// RModel and skips the rest.
		if (getValue(INTERFACE).equals(SINGLE)) {
			setPreviewValues(this, option);
		} else {
			for (ValueMap map : getValue(MODELS).getValues(MODEL)) {
				if (map instanceof RModel) {
					setPreviewValues((RModel) map, option);
				}
			}
		}
	}

	@Override
	protected WidgetNode getContentWidgetNode(ViewOptions vo) {
		// FORMULA_INTERCEPT is left out of the formula panel; the intercept choice is made through
		// EXCLUDE_INTERCEPT instead.
		WidgetNode formulaPanel = new TitledPanelWidgetNode("Model Formula", true).addElements(FORMULA_TYPE,
				FORMULA_TEXT, FORMULA_OBJECT,
				FORMULA_Y, FORMULA_X, FORMULA_LIST);
		WidgetNode modelPanel = new TitledPanelWidgetNode("Model Settings", true).addVisibleKeyLink(INTERFACE, SINGLE)
				.addElements(PanelWidgetNode.noScroll().addElements(METHOD), getModelWidgetNode());
		WidgetNode controlPanel = PanelWidgetNode.noScroll().addElements(modelPanel, SKIP_ERROR, APPEND);

		// The button's "eval" command is handled by doAction, and the whole panel is enabled only
		// while EVALUATION is true.
		WidgetNode evalPanel = PanelWidgetNode.noScroll().addElements(EVAL_TEST_DATA, EVAL_OUTPUT,
				new XFlowPanelWidgetNode().addElements(EVAL_TYPE, EVAL_TYPE_AUTO),
				new XFlowPanelWidgetNode().addElements(EVAL_SORT_RESULT, EVAL_SORT_COLUMN),
				EVAL_CONF_MATRIX, EVAL_CHART,
				new ButtonWidgetNode("Run Evaluation Only", "eval").setIconPath("16/bullet_arrow_right.png")
				).addKeyLink(KeyLink.enabled(BoolKeyTest.create(EVALUATION, true)));

		// The Models tab appears only for the list interface and the Advanced tab only for the
		// single one, matching where each interface reads its method settings.
		return new TabPaneWidgetNode()
				.addTabWithElements("Main",
						new SplitPaneWidgetNode(false, 0.5f).setGrowY(true)
								.addElements(new PanelWidgetNode().addElements(
										PanelWidgetNode.noScroll().addKeys(INTERFACE), DATA, OUTPUT,
										formulaPanel),
										controlPanel))
				.addTab((TabWidgetNode) new TabWidgetNode("Models").addVisibleKeyLink(INTERFACE, MULTIPLE_LIST)
						.addElements(new KeyWidgetNode(MODELS, RModelsWidget.class)))
				.addTabWithElements("Options",
						new XFlowPanelWidgetNode().addElements(WEIGHTS, EXCLUDE_WEIGHT),
						new SeparatorWidgetNode("Select Rows", true),
						SUBSET_TYPE, SUBSET_LOGICAL, SUBSET_CONDITIONS)
				.addTab((TabWidgetNode) new TabWidgetNode("Evaluation").addElements(EVALUATION, evalPanel))
				.addTab((TabWidgetNode) new TabWidgetNode("Advanced").addVisibleKeyLink(INTERFACE, SINGLE)
						.addElements(ARGS_SWITCH, ARGS_LM, ARGS_GLM, ARGS_MULTINOM,
								ARGS_RPART, ARGS_RPART_CONTROL, ARGS_NNET, ARGS_STEP));

	}

	@Override
	protected int getSplitHeight() {
		return 330;
	}

	@Override
	public String getRScript(boolean exportMode, boolean localExportMode, PreviewOption option) throws Exception {
		// data becomes the expression passed as data= (possibly a subset call). updatedData keeps
		// the plain name and is used inside terms() so that "." can be expanded against real
		// columns.
		String data = getValue(DATA);
		String updatedData = data;
		String subset = getSubset(this);
		if (!subset.isEmpty()) {
			// When row conditions exist, data turns into a call such as subset(x = <DATA>, subset
			// = <conditions>).
			data = RUtility.function("subset", "x", data, "subset", subset);
		}

		// In exclude mode the listed columns are dropped by indexing both data expressions, so the
		// "." in getUpperFormula no longer covers them. For example, Y "Species" and list
		// [Species, Petal.Width] exclude only Petal.Width.
		if (getValue(FORMULA_TYPE).equals("UI") && getValue(FORMULA_X).equals(X_EXCLUDE)) {
			String y = getValue(FORMULA_Y);
			List<String> list = new ArrayList<>();
			list.addAll(getValue(FORMULA_LIST).getValues(FORMULA_COLUMN));
			List<String> newList = new ArrayList<>();
			list.forEach(column -> {
				// The response is never excluded, and backticks are stripped because names()
				// compares plain strings.
				if (!column.equals(y)) {
					newList.add(RUtility.removeBackticks(column));
				}
			});
			String weight = getValue(WEIGHTS);
			if (!weight.isEmpty()) {
				// The weights column is kept in the data because weights= refers to it by name.
				newList.remove(weight);
			}
			if (!newList.isEmpty()) {
				String exclude = "[, !(names(" + getValue(DATA) + ") %in% " + RUtility.combineCharacters(newList) + ")]";
				data += exclude;
				updatedData += exclude;
			}
		}

		// Single interface: one assignment to OUTPUT, with any pruning done inline, followed by
		// optional evaluation in its own anonymous function.
		if (getValue(INTERFACE).equals(SINGLE)) {
			ScriptBuilder str = scriptBuilder();
			getRScript(str, this, null, data, updatedData, getValue(OUTPUT), null);
			if (getValue(EVALUATION).booleanValue()) {
				evaluation(str, true, exportMode, localExportMode, option);
			}
			return str.toString();
		} else {
			boolean isList = getValue(INTERFACE).equals(MULTIPLE_LIST);
			boolean append = isList && getValue(APPEND);

			List<RModel> models = getValue(MODELS).getValues(MODEL).stream()
					.map(map -> (RModel) map)
					.collect(Collectors.toList());

			// The nnet_ and prune_ helpers are emitted only when at least one list entry needs
			// them.
			boolean nnet = models.stream().anyMatch(m -> m.getValue(METHOD).equals("nnet"));
			boolean prune = models.stream().anyMatch(m -> m.getValue(METHOD).equals("rpart")
					&& m.getValue(RPART_AUTO_PRUNING));

			ScriptBuilder str = scriptBuilder();
			// Everything runs inside an anonymous function, so try_, prune_, nnet_ and the
			// evaluation temporaries stay local to it.
			str.appLnInd(RAnonymousFunction.getEmptyHeadStr());
			tryFunc(str, getValue(SKIP_ERROR));
			if (!getValue(EVAL_RUN).booleanValue()) {
				if (prune) {
					rpartPrune(str, "model", true);
				}

				if (nnet) {
					nnetFunc(str);
				}

				// The model calls run through eval.parent so that their assignments land in the
				// caller's environment. bquote splices the local helper functions in wherever
				// .(try_), .(prune_) or .(nnet_) appear.
				str.appLnInd("eval.parent(bquote({");

				if (isList) {
					String assignment = getValue(OUTPUT) + " <- list()";
					if (append) {
						// In append mode the list is reset only when OUTPUT is not a list;
						// tryCatch turns a missing object into TRUE, so a first run creates it.
						str.appLnInd("if (tryCatch(!is.list(" + getValue(OUTPUT)
								+ "), error = function(e) TRUE)) {");
						str.appendLn(assignment);
						str.unind_Ln("}");
					} else {
						str.appendLn(assignment);
					}
				}

				for (RModel m : models) {
					// Each model is stored as OUTPUT[["name"]] in list mode, and its RModel name
					// is also passed to try_ for error messages.
					getRScript(str, m, this, data, updatedData,
							isList ? getValue(OUTPUT) + "[[" + quote(m.getName()) + "]]" : m.getName(), m.getName());
				}
				str.unind_Ln("}))");
			}
			if (getValue(EVALUATION).booleanValue()) {
				evaluation(str, false, exportMode, localExportMode, option);
			}
			str.unind_Ln(RAnonymousFunction.getEmptyTailStr());
			return str.toString();
		}
	}

	/**
	 * Builds the smallest model for stepwise search, which is also the starting formula for
	 * forward directions. Without USE_LOWER and with a GUI formula, Y "mpg" gives "mpg ~ 1", or
	 * "mpg ~ - 1" when the intercept is excluded. Combinations not handled return "".
	 */
	private String getLowerFormula(ROperation o) {
		String y = getValue(FORMULA_Y);
		boolean exclude = excludeIntercept(o);
		String lowerType = o.getValue(LOWER_FORMULA_TYPE);
		String formulaType = o.getValue(FORMULA_TYPE);

		if (o.getValue(USE_LOWER)) {
			if (lowerType.equals("UI")) {
				String x = StringUtils.join(o.getValue(LOWER_X).getValidValues(FORMULA_COLUMN), " + ");
				// A leading space lets "y ~" + x read as "y ~ a + b" and keeps x empty when no
				// columns are chosen.
				if (!x.isEmpty()) {
					x = " " + x;
				}
				if (formulaType.equals("UI")) {
					if (exclude) {
						return y + " ~" + x + " - 1";
					} else {
						return y + " ~" + (x.isEmpty() ? " 1" : x);
					}
				} else if (formulaType.equals("Text") || formulaType.equals("Object")) {
					String text = formulaType.equals("Text") ? getValue(FORMULA_TEXT)
							: getValue(FORMULA_OBJECT);
					if (exclude) {
						return "update(terms(" + text + ", data = " + getValue(DATA) + "), ~" + x + " - 1)";
					} else {
						// For text or object formulas the intercept is decided in R at run time:
						// the emitted if/else checks the intercept attribute of the full formula's
						// terms and keeps or drops it to match.
						ScriptBuilder b = scriptBuilder();
						b.appendLn("if(attr(terms(" + text + ", data = " + getValue(DATA) + "), \"intercept\") == 1)");
						if (x.isEmpty()) {
							b.appendLn("\tupdate(" + text + ",. ~ 1)");
						} else {
							b.appendLn("\tupdate(" + text + ",. ~" + x + ")");
						}
						b.appendLn("else");
						b.appendLn("\tupdate(" + text + ",. ~" + x + " - 1)");
						return b.toString();
					}
				}
			} else if (lowerType.equals("Text") || lowerType.equals("Object")) {
				// A lower formula given as text or object is returned as written, whatever the
				// intercept setting.
				String text = lowerType.equals("Text") ? getValue(LOWER_FORMULA_TEXT)
						: getValue(LOWER_FORMULA_OBJECT);
				return text;
			}
		} else {
			if (formulaType.equals("UI")) {
				if (exclude) {
					return y + " ~ - 1";
				} else {
					return y + " ~ 1";
				}
			} else if (formulaType.equals("Text") || formulaType.equals("Object")) {
				String text = formulaType.equals("Text") ? getValue(FORMULA_TEXT) : getValue(FORMULA_OBJECT);
				if (exclude) {
					return "update(terms(" + text + ", data = " + getValue(DATA) + "), ~ - 1)";
				} else {
					ScriptBuilder b = scriptBuilder();
					b.appendLn("if(attr(terms(" + text + ", data = " + getValue(DATA) + "), \"intercept\") == 1)");
					b.appendLn("\tupdate(" + text + ", ~ 1)");
					b.appendLn("else");
					b.appendLn("\tupdate(" + text + ", ~ - 1)");
					return b.toString();
				}
			}
		}
		return "";
	}

	/**
	 * Builds the full model formula. additional collects " - weight" and " - 1"; for example X
	 * "all", weights "w" with EXCLUDE_WEIGHT on, and the intercept excluded give "y ~ . - w - 1".
	 */
	private String getUpperFormula(ROperation o) {
		String y = getValue(FORMULA_Y);
		boolean exclude = excludeIntercept(o);

		String weight = getValue(WEIGHTS);
		boolean exclWeight = weight.length() > 0 && getValue(EXCLUDE_WEIGHT);

		String additional = "";
		if (exclWeight) {
			additional += " - " + weight;
		}
		if (exclude) {
			additional += " - 1";
		}
		
		String formulaType = o.getValue(FORMULA_TYPE);
		if (formulaType.equals("UI")) {
			String x = getValue(FORMULA_X);
			if (x.equals(X_ALL)) {
				return y + " ~ ." + additional;
			} else if (x.equals(X_INCLUDE)) {
				// The weight column is removed from the included terms when it is excluded, and an
				// empty list leaves an intercept-only formula.
				List<String> list = new ArrayList<String>(getValue(FORMULA_LIST).getValues(FORMULA_COLUMN));
				if (exclWeight) {
					list.remove(weight);
				}
				String body = StringUtils.join(list, " + ");
				if (list.isEmpty()) {
					if (excludeIntercept(o)) {
						return y + " ~ - 1";
					} else {
						return y + " ~ 1";
					}					
				}
				if (excludeIntercept(o)) {
					return y + " ~ " + body + "- 1";
				} else {
					return y + " ~ " + body;
				}
			} else if (x.equals(X_EXCLUDE)) {
				// The listed columns are already removed from the data by getRScript, so only "."
				// remains. The weight is subtracted when it is excluded or listed, because
				// getRScript keeps the weights column in the data.
				List<String> list = new ArrayList<String>(getValue(FORMULA_LIST).getValues(FORMULA_COLUMN));
				String add2 = "";
				if (exclWeight || list.contains(weight)) {
					add2 += " - " + weight;
				}
				if (exclude) {
					add2 += " - 1";
				}
				return y + " ~ ." + add2;
			}
		} else if (formulaType.equals("Text") || formulaType.equals("Object")) {
			String text = formulaType.equals("Text") ? getValue(FORMULA_TEXT) : getValue(FORMULA_OBJECT);
			if (additional.isEmpty()) {
				return text;
			} else {
				// Text and object formulas are changed only when something must be removed,
				// through update on their terms so that "." expands against DATA.
				return "update(terms(" + text + ", data = " + o.getValue(DATA) + "), . ~ ." + additional + ")";
			}
		}
		return "";
	}

	/**
	 * Returns an R expression for the response vector of the given data. The right-hand side is
	 * reduced to 1 so only the response is evaluated, and na.pass keeps rows with NA so the vector
	 * lines up with the data rows.
	 */
	private String responseExpression(String data) {
		String type = getValue(FORMULA_TYPE);
		String formula = "";

		if (type.equals("Text") || type.equals("Object")) {
			String text = type.equals("Text") ? ("(" + getValue(FORMULA_TEXT) + ")") : getValue(FORMULA_OBJECT);
			formula = "update(" + text + ", . ~ 1)";
		} else {
			formula = getValue(FORMULA_Y) + " ~ 1";
		}

		return "model.response(model.frame(" + formula + ", data = " + data + ", na.action = na.pass))";
	}

	/**
	 * Defines try_(expr, modelName). bquote writes the model name into the handler. With skip on,
	 * a failing model gives an immediate warning and the next model still runs; with skip off, the
	 * error is raised again prefixed with the model name.
	 */
	private void tryFunc(ScriptBuilder b, boolean skip) {
		b.appLnInd("try_ <- function(expr, modelName) {");
		b.appLnInd("eval(bquote(tryCatch(expr, error = function(e) {");
		b.appendLn("cl <- conditionCall(e)");
		b.appendLn("cl <- if (is.null(cl)) \"\" else deparse(cl, nlines = 1)");
		if (skip) {
			b.appendLn("warning(\"Error in \", .(modelName), \" \", cl, \": \", conditionMessage(e), immediate. = TRUE, call. = FALSE)");
			b.appendLn("flush.console()");
		} else {
			b.appendLn("stop(.(modelName), \" \", cl, \": \", conditionMessage(e), call. = FALSE)");
		}
		b.unind_Ln("})))");
		b.unind_Ln("}");
	}

	/**
	 * Defines nnet_ for the list interface. It rebuilds its own call as stats::model.frame with
	 * the right-hand side reduced to 1 to get the response, then re-targets the call to
	 * nnet::nnet. A character response is wrapped in as.factor; a logical or non-factor 0/1
	 * response sets entropy, and a numeric response outside [0, 1] sets linout, each only when the
	 * caller did not give it.
	 */
	private void nnetFunc(ScriptBuilder b) {
		b.appLnInd("nnet_ <- function(formula, data, subset = NULL, na.action, ...) {");
		b.appendLn("mf <- match.call(expand.dots = FALSE)");
		b.appendLn("mf[[1]] <- quote(stats::model.frame)");
		b.appendLn("mf$formula <- update(terms(formula, data = data), . ~ 1)");
		b.appendLn("mf$... <- NULL");
		b.appendLn("y <- model.response(eval(mf))");
		b.appendLn("cl <- match.call()");
		b.appendLn("cl[[1]] <- quote(nnet::nnet)");
		b.appLnInd("if (is.character(y)) {");
		b.appendLn("cl$formula <- update(terms(formula, data = data), as.factor(.) ~ .)");
		b.unLn_Ind("} else if (is.logical(y) || (!is.factor(y) && all(y %in% c(0, 1)))) {");
		b.appendLn("if (!(\"entropy\" %in% names(cl))) cl$entropy <- TRUE");
		b.unLn_Ind("} else if (is.numeric(y) && any(y > 1 | y < 0)) {");
		b.appendLn("if (!(\"linout\" %in% names(cl))) cl$linout <- TRUE");
		b.unind_Ln("}");
		b.appendLn("eval(cl)");
		b.unind_Ln("}");
	}

	/**
	 * Single-interface counterpart of nnet_, emitted inline around the finished call. args is read
	 * as alternating name and value entries, and only data, subset and na.action are reused to
	 * build the model frame for the response. The quoted call is adjusted the same way as in nnet_
	 * and then evaluated with eval.parent.
	 */
	private String nnetAnonymousFunction(String call, ArgsList args, String formula,
			String data, String updatedData) {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < args.size(); i += 2) {
			map.put(args.get(i), args.get(i + 1));
		}

		ArgsList list = new ArgsList();
		list.add("formula", "update(terms(" + formula + ", data = " + updatedData + "), . ~ 1)");
		list.add("data", map.get("data"));
		list.add("subset", map.get("subset"));
		list.add("na.action", map.get("na.action"));

		RAnonymousFunction function = new RAnonymousFunction();
		ScriptBuilder b = new ScriptBuilder();
		b.appLnInd(function.getHeadStr());
		b.appendLn("y <- model.response(" + RUtility.function("model.frame", list) + ")");
		b.appendLn("cl <- quote(" + call + ")");
		b.appLnInd("if (is.character(y)) {");
		b.appendLn("cl$formula <- evalq(update(terms(" + formula + ", data = " + updatedData + "), as.factor(.) ~ .), envir = parent.frame())");
		b.unLn_Ind("} else if (is.logical(y) || all(y %in% c(0, 1))) {");
		b.appendLn("if (!(\"entropy\" %in% names(cl))) cl$entropy <- TRUE");
		b.unLn_Ind("} else if (is.numeric(y) && any(y > 1 | y < 0)) {");
		b.appendLn("if (!(\"linout\" %in% names(cl))) cl$linout <- TRUE");
		b.unind_Ln("}");
		b.appendLn("eval.parent(cl)");
		b.unind_Ln(function.getTailStr());
		return b.toString();
	}

	/**
	 * With f true it defines prune_(output), which returns the pruned tree or, after a warning,
	 * the unpruned one. With f false it prunes output in place after the assignment. Pruning uses
	 * the CP of the cptable row with the smallest xerror + xstd; without those cross-validation
	 * columns it only warns.
	 */
	private void rpartPrune(ScriptBuilder b, String output, boolean f) {
		String cptable = output + "$cptable";

		if (f) {
			b.appLnInd("prune_ <- function(" + output + ") {");
		}

		b.appLnInd("if (all(c(\"xerror\", \"xstd\") %in% colnames(" + cptable + "))) {");

		if (!f) {
			b.append(output + " <- ");
		}

		b.appendLn("rpart::prune(" + output + ", cp = " + cptable
				+ "[which.min(" + cptable + "[, \"xerror\"] + " + cptable
				+ "[, \"xstd\"]), \"CP\"])");

		b.unind_Ln("} else {");
		b.indentLn("warning(\"Could not prune the tree without cross validation result\")");
		if (f) {
			b.appendLn(output);
		}
		b.unind_Ln("}");

		if (f) {
			b.unind_Ln("}");
		}
	}

	/**
	 * f selects the single layout or the list layout. Single: EVAL_OUTPUT is assigned the value of
	 * a new anonymous function that reads the model with evalq. List: the code continues inside
	 * the existing wrapper and finally assigns eval_ into the parent frame under the EVAL_OUTPUT
	 * name. In both cases it loads the test data, extracts y_, builds predictions with RPredict
	 * and scores them with REvaluate.
	 */
	private void evaluation(ScriptBuilder b, boolean f, boolean out, boolean local, PreviewOption option) {
		if (f) {
			b.appLnInd(RUtility.assign(getValue(EVAL_OUTPUT), RAnonymousFunction.getEmptyHeadStr()));
			b.appendLn("model_ <- " + RUtility.evalq(getValue(OUTPUT)));
		} else {
			b.appendLn();
			b.appendLn("models_ <- " + RUtility.evalq(getValue(OUTPUT)));
		}

		b.appendLn("testData_ <- " + RUtility.evalq(getValue(EVAL_TEST_DATA)));
		// The response is taken from the test data with the same formula settings as the fit, so
		// y_ lines up with the predictions.
		b.appendLn("y_ <- " + responseExpression("testData_"));
		b.appendLn();

		RPredict predict;
		if (f) {
			predict = RPredict.singlePredictForEvaluation("model_", "testData_", "predicts_", getValue(OUTPUT));
		} else {
			predict = RPredict.modelListPredictForEvaluation("models_", "testData_", "predicts_", "try_");
		}
		predict.getRScript(b, out, local, option);

		b.appendLn();
		// The list layout passes "eval_", the name that the final assign reads; the single layout
		// passes an empty string, and the anonymous function's value becomes EVAL_OUTPUT.
		REvaluate evaluate = REvaluate.instance("testData_", "y_", "predicts_", f ? "" : "eval_", getValue(EVAL_TYPE),
				getValue(EVAL_SORT_RESULT), getValue(EVAL_SORT_COLUMN), getValue(EVAL_CONF_MATRIX),
				getValue(EVAL_CHART), f);
		evaluate.getRScript(b, out, local, option);

		if (f) {
			b.unind_Ln(RAnonymousFunction.getEmptyTailStr());
		} else {
			b.appendLn("assign(" + quote(getValue(EVAL_OUTPUT)) + ", eval_, envir = parent.frame())");
		}
	}

	/**
	 * Appends one fitting statement. o holds the method settings (this node or an RModel entry),
	 * and wrap is the node when o is an entry; weights are read from wrap in that case. output is
	 * the assignment target, and name labels the model for try_.
	 */
	private void getRScript(ScriptBuilder str, ROperation o, ROperation wrap, String data, String updatedData,
			String output, String name) {
		boolean f = getValue(INTERFACE).equals(SINGLE);
		String upperFormula = getUpperFormula(o);
		String lowerFormula = getLowerFormula(o);
		ArgsList args = new ArgsList();
		String method = o.getValue(METHOD);

		boolean stepwise = o.getValue(STEPWISE);
		boolean stepwise_available = false;
		// Stepwise search applies only to lm, logit, glm and multinom; rpart and nnet ignore
		// STEPWISE.
		if (stepwise) {
			switch (method) {
			case "lm":
			case "logit":
			case "glm":
			case "multinom":
				stepwise_available = true;
				break;
			}
		}

		// Forward and forward_both start from the lower formula and let step add terms up to the
		// upper scope.
		boolean forward = stepwise_available && (o.getValue(STEPWISE_DIRECTION).equals("forward")
				|| o.getValue(STEPWISE_DIRECTION).equals("forward_both"));
		args.add("formula", forward ? lowerFormula : upperFormula);
		args.add("data", data);
		String weight = (wrap == null ? o : wrap).getValue(WEIGHTS);
		args.add("weights", weight);

		// An unknown method keeps its own name as the R function name and gets only formula, data
		// and weights.
		String fun = method;
		switch (method) {
			case "lm":
				fun = "lm";
				args.add("model", "FALSE");
				args.addAll(o.getArgs(ARGS_LM));
				break;
			case "glm":
				fun = "glm";
				args.add("family", o.getValue(FAMILY));
				args.add("model", "FALSE");
				args.addAll(o.getArgs(ARGS_GLM));
				break;
			case "logit":
				fun = "glm";
				args.add("family", "binomial(logit)");
				args.add("model", "FALSE");
				args.addAll(o.getArgs(ARGS_GLM));
				break;
			case "multinom":
				fun = "nnet::multinom";
				args.addAll(o.getArgs(ARGS_MULTINOM));
				break;
			case "rpart":
				fun = "rpart::rpart";
				args.add("method", o.getValue(RPART_METHOD));
				String control = RUtility.function("rpart::rpart.control", o.getArgs(ARGS_RPART_CONTROL),
						"minsplit", o.getValue(RPART_MINSPLIT),
						"minbucket", o.getValue(RPART_MINBUCKET),
						"cp", o.getValue(RPART_CP),
						"xval", o.getValue(RPART_XVAL),
						"maxdepth", o.getValue(RPART_MAX_DEPTH));
				// When RUtility.function yields the bare call with no arguments, the control
				// argument is left out.
				if (!control.equals("rpart::rpart.control()")) {
					args.add("control", control);
				}
				args.addAll(o.getArgs(ARGS_RPART));
				break;
			case "nnet":
				// In list mode .(nnet_) is spliced by bquote; in single mode the plain nnet::nnet
				// call is wrapped later by nnetAnonymousFunction.
				fun = f ? "nnet::nnet" : ".(nnet_)";
				args.add("size", o.getValue(NNET_SIZE));
				args.add("decay", o.getValue(NNET_DECAY));
				args.add("maxit", o.getValue(NNET_MAXIT));
				args.addAll(o.getArgs(ARGS_NNET));
				break;

		}

		String r = RUtility.function(fun, args);

		boolean prune = o.getValue(METHOD).equals("rpart")
				&& (o.getValue(RPART_AUTO_PRUNING));
		// List mode prunes by wrapping the call in prune_; single mode prunes after the assignment
		// through the inline rpartPrune below.
		if (!f && prune) {
			r = ".(prune_)(" + r + ")";
		}

		if (f && method.equals("nnet")) {
			r = nnetAnonymousFunction(r, args, upperFormula, data, updatedData);
		}

		// step wraps the fitting call. The scope is a lower/upper list only for backward
		// directions with USE_LOWER, and otherwise the upper terms. For example, forward_both fits
		// the lower formula and steps with direction "both" and scope terms(upper).
		if (stepwise_available) {
			String scope;
			String step_data = null;
			String l = "terms(" + lowerFormula + ", data = " + updatedData + ")";
			String u = "terms(" + upperFormula + ", data = " + updatedData + ")";
			if (forward) {
				scope = u;
			} else {
				if (o.getValue(USE_LOWER)) {
					scope = RUtility.function("list", "lower", l, "upper", u);
				} else {
					scope = u;
				}
			}

			String direction = o.getValue(STEPWISE_DIRECTION);
			if (direction.equals("backward_both") || direction.equals("forward_both")) {
				direction = "both";
			}

			r = RUtility.function("step", o.getArgs(ARGS_STEP), "", r, "direction", RUtility.quote(direction), "scope", scope);
		}

		r = RUtility.assign(output, r);
		// In list mode the assignment itself runs inside try_, so a skipped failure leaves that
		// list element unassigned.
		if (!f) {
			r = ".(try_)(" + r + ", " + quote(name) + ")";
		}
		str.appendLn(r);

		if (f && prune) {
			rpartPrune(str, output, false);
		}
	}

	/**
	 * Joins the valid row conditions with " & " or " | ", wrapping each one in parentheses only
	 * when there are several. For example, conditions A and B with OR and exclude give "!((A) |
	 * (B))", and a single condition A gives "A". No valid conditions give "", which tells
	 * getRScript to leave the data unchanged.
	 */
	private String getSubset(ROperation o) {
		ListModel list = o.getValue(SUBSET_CONDITIONS);
		List<ValueMap> maps = SUBSET_CONDITIONS.validElements(list);
		if (maps.isEmpty()) {
			return "";
		}
		boolean exclude = o.getValue(SUBSET_TYPE).equals("exclude");
		boolean or = o.getValue(SUBSET_LOGICAL).equals("OR");
		int size = maps.size();
		StringBuilder sb = new StringBuilder();
		if (exclude) {
			sb.append("!(");
		}

		for (int i = 0; i < maps.size(); i++) {
			ValueMap map = maps.get(i);
			if (size > 1) {
				sb.append("(");
			}
			if (map instanceof RFormRowSelector) {
				sb.append(((RFormRowSelector) map).getExpression());
			} else if (map instanceof RSimpleRowSelector) {
				sb.append(((RSimpleRowSelector) map).getExpression());
			}
			if (size > 1) {
				sb.append(")");
			}
			if (i != maps.size() - 1) {
				if (or) {
					sb.append(" | ");
				} else {
					sb.append(" & ");
				}
			}
		}
		if (exclude) {
			sb.append(")");
		}
		return sb.toString();
	}

	@Override
	public boolean showPreviewInBrowser() {
		return getValue(INTERFACE).equals(MULTIPLE_LIST);
	}

	@Override
	protected String[] getNewRObjects() {
		// The evaluation output is declared as a new object only while EVALUATION is true.
		switch (getValue(INTERFACE)) {
			case SINGLE:
			case MULTIPLE_LIST:
				if (getValue(EVALUATION, false)) {
					return new String[] { getValue(OUTPUT), getValue(EVAL_OUTPUT) };
				}
				return new String[] { getValue(OUTPUT) };
			default:
				return super.getNewRObjects();
		}
	}

	/**
	 * Returns a copy that holds only the selected list entries, with APPEND forced on so running
	 * it adds to the existing list. The indices refer to MODELS as it was before its rows are
	 * cleared; for example {2, 0, 9} with three models adds rows 2 then 0 and skips 9. Duplicates
	 * are added twice.
	 */
	public RModeling runSelectionInstance(int[] indices) {
		RModeling op = (RModeling) copy();
		op.putValue(APPEND, Boolean.TRUE);

		KeysTableModel model = op.getValue(MODELS);
		List<ValueMap> maps = model.getValues(MODEL);
		// The finally block ends the value change even if adding a row fails.
		model.beginValueChange();
		try {
			model.removeAllRows();
			for (int i = 0; i < indices.length; i++) {	
				int index = indices[i];
				if (index >= 0 && index < maps.size()) {
					model.addNewRow(maps.get(index));
				}
			}
		} finally {
			model.endValueChange();
		}
		return op;
	}

	@Override
	protected void processValueChanged(ValueChangeEvent event) {
		// EVAL_TYPE is re-detected only while evaluation and auto-update are both on, and only for
		// keys that change the data or the response.
		super.processValueChanged(event);
		Key<?> key = event.getKey();
		if (getValue(EVALUATION).booleanValue() && getValue(EVAL_TYPE_AUTO).booleanValue()) {
			if (EVALUATION == key
					|| DATA == key
					|| FORMULA_TYPE == key
					|| FORMULA_Y == key
					|| FORMULA_TEXT == key
					|| FORMULA_OBJECT == key) {
				autoDetectType();
			}
		}
	}

	/**
	 * Sends an R classifier on the DATA response to R.queryQueue(). A try-error or an unmatched
	 * class yields "", which the switch ignores, leaving EVAL_TYPE unchanged. Factors and
	 * characters are checked first; a numeric response whose first 1000 values are all 0 or 1
	 * counts as binary, and any other numeric response as numeric.
	 */
	private void autoDetectType() {
		if (getValue(DATA).isEmpty()) {
			return;
		}

		String r = scriptBuilder()
				.appendLn("(function(y) {")
				.appendLn("if (inherits(y, \"try-error\")) { \"\" ")
				.appendLn("} else if (is.factor(y) || is.character(y)) { \"" + EVAL_CATEGORY + "\" ")
				.appendLn("} else if (is.logical(y)) { \"" + EVAL_BINARY + "\" ")
				.appendLn("} else if (is.numeric(y) && all(head(y, 1000) %in% c(0, 1))) { \"" + EVAL_BINARY + "\" ")
				.appendLn("} else if (is.numeric(y)) { \"" + EVAL_NUMERIC + "\" ")
				.appendLn("} else { \"\" }")
				.appendLn("})(y = try(" + responseExpression(getValue(DATA)) + ", silent = TRUE))")
				.toString();
		R.queryQueue().addQuery(() -> {
			String type = RClient.rexpToString(R.client().silentTimeoutEvalGet(r), "");
			switch (type) {
				case EVAL_CATEGORY:
					putValue(EVAL_TYPE, EVAL_CATEGORY);
					break;
				case EVAL_BINARY:
					putValue(EVAL_TYPE, EVAL_BINARY);
					break;
				case EVAL_NUMERIC:
					putValue(EVAL_TYPE, EVAL_NUMERIC);
					break;
			}
		});
	}

	@Override
	public void doAction(WidgetNode sender, String command) {
		// The "eval" button runs a copy with EVAL_RUN set, so the node's own values are untouched.
		// It uses the executor stored on the widget root when one is present, and otherwise the
		// global TaskQueue.
		if ("eval".equals(command)) {
			RModeling op = (RModeling) copy();
			op.putValue(EVAL_RUN, Boolean.TRUE);
			FlowRunOption option = FlowRunOption.createRunImmediatelyOption().setFocusResult(true);
			NodeModelTask task = new NodeModelTask(option, new UINodeModel(op));
			OpExecutor executor = (OpExecutor) sender.getRoot().getProperty(OpExecutor.PROPERTY_EXECUTOR);
			if (executor != null) {
				executor.run(task);
			} else {
				TaskQueue.getInstance().addTask(task);
			}
		}
	}
}
