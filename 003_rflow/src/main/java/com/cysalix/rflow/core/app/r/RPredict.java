/*
 * Generates an R script that runs predict on one model, on a table of models, or on every model in
 * an R list, and stores each prediction as a column of a data frame or as a standalone object. The
 * static keys define the form: INTERFACE picks which model and output keys are visible, and values
 * come from the form, from drag-and-drop import or from the two factory methods. getRScript reads
 * these values, wraps the work in an anonymous R function and calls appendPredictFunction once for
 * the model being predicted. getNewRObjects repeats the same output-naming rules to report the
 * objects the script creates, and a validator rejects output written onto the input data.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RAnonymousFunction;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.BasicValueError;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TableKey;
import com.cysalix.rflow.core.common.keyvalue.ValidationContext;
import com.cysalix.rflow.core.common.keyvalue.Validator;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.object.RObjectFlavor;
import com.google.common.collect.Sets;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RPredict extends ROperation {

	/**
	 * Class names used to filter completion candidates for MODEL_OBJECT and COL_MODEL_OBJECT, and
	 * to check the first element of a MODELS_LIST candidate.
	 */
	private static final String[] MODEL_CLASSES = { "lm", "glm", "rpart", "nnet", "prcomp" };

	private static final String SINGLE = "single", MULTIPLE = "multiple", MULTIPLE_LIST = "multiple_list";
	private static final String OUTPUT_TYPE_SELECT = "select", OUTPUT_TYPE_INPUT = "input";
	private static final String TYPE_PROB = "prob", TYPE_CLASS = "class";

	private static final RadioButtonKey INTERFACE = RadioButtonKey.builder("interface", "Model")
			.setValuesAndLabels(SINGLE, "Single", MULTIPLE_LIST, "List", MULTIPLE, "Multiple").build();

	private static final RChoiceKey MODEL_OBJECT = RChoiceKey.builder("model_object", "Model")
			.setCompletionSupport(RChoiceProvider.inherits(1, MODEL_CLASSES))
			.addVisibleKeyLink(INTERFACE, SINGLE)
			.build();

	private static final RChoiceKey DATA = RChoiceKey.builder("data", "Data")
			.setCompletionSupport(RChoiceProvider.globalDataFrames())
			.build();

	private static final RadioButtonKey OUTPUT_TYPE = RadioButtonKey.builder("output_type", "Output")
			.setValuesAndLabels(OUTPUT_TYPE_SELECT, "Specify object", OUTPUT_TYPE_INPUT, "Append column to input data")
			.build();

	/**
	 * With OUTPUT_TYPE set to select, the value defaults through getAutoValue to DATA with a
	 * ".predict" suffix.
	 */
	private static final RStrKey OUTPUT_PARENT = RStrKey.builder("output_parent", "Output Data")
			.setAutoValueLink(DATA, OUTPUT_TYPE)
			.addVisibleKeyLink(OUTPUT_TYPE, OUTPUT_TYPE_SELECT)
			.build();

	private static final BoolKey APPEND = BoolKey.builder("append", "Append if the object exists")
			.noLabel()
			.addVisibleKeyLink(OUTPUT_TYPE, OUTPUT_TYPE_SELECT)
			.build();

	private static final RStrKey OUTPUT = RStrKey.builder("output", "Output Name")
			.setRequired(true)
			.setAutoValueLink(MODEL_OBJECT)
			.addVisibleKeyLink(INTERFACE, SINGLE)
			.build();

	/**
	 * Shares the saved names "model_object" and "output" with MODEL_OBJECT and OUTPUT, but lives
	 * as a column of the MODELS table.
	 */
	private static final RChoiceKey COL_MODEL_OBJECT = RChoiceKey.builder("model_object", "Model")
			.setCompletionSupport(RChoiceProvider.inherits(1, MODEL_CLASSES))
			.setRequired(true)
			.addVisibleKeyLink(INTERFACE, MULTIPLE)
			.build();

	private static final RStrKey COL_OUTPUT = RStrKey.builder("output", "Output Name")
			.setDynamicDefault(true)
			.build();

	private static final RTableKey MODELS = RTableKey.builder("models", "Models", COL_MODEL_OBJECT, COL_OUTPUT)
			.addVisibleKeyLink(INTERFACE, MULTIPLE)
			.setDefaultRowPredicate()
			.setUiControls(GeneralTableModel.UI_DEFAULT2)
			.addVisibleKeyLink(INTERFACE, MULTIPLE).build();

	/**
	 * Offers only R lists whose first child inherits one of MODEL_CLASSES; lists with null or no
	 * children are excluded, and later elements are not checked.
	 */
	private static final RChoiceKey MODELS_LIST = RChoiceKey.builder("models_list", "Model List")
			.setCompletionSupport(RChoiceProvider.objects(object -> {
				List<? extends RObject> children = object.getChildren();
				return object.inherits("list") && children != null && !children.isEmpty()
						&& children.get(0).inherits(Sets.newHashSet(MODEL_CLASSES));
			}, 1))
			.addVisibleKeyLink(INTERFACE, MULTIPLE_LIST)
			.build();

	private static final RStrKey OUTPUT_PREFIX = RStrKey.builder("output_prefix", "Output Name Prefix")
			.setDefaultValue("Predict_")
			.addVisibleKeyLink(INTERFACE, MULTIPLE_LIST)
			.build();

	private static final RadioButtonKey TYPE = RadioButtonKey.builder("type", "Prediction of Categories")
			.setValuesAndLabels(TYPE_CLASS, "Class", TYPE_PROB, "Probabilities")
			.build();

	private static final RTableKey ADVANCED = argsKey("predict");
	/**
	 * Not saved with the operation; when non-empty it holds an R expression for a wrapper that
	 * each list or table prediction runs inside, labelled with its output name.
	 */
	private static final StrKey TRY = StrKey.builder("try", "").setNoSave(true).build();

	/**
	 * Single-model, probability-type setup writing column outName into outData; APPEND false makes
	 * the script recreate outData as an empty frame instead of reusing an existing one.
	 */
	public static RPredict singlePredictForEvaluation(String modelName, String dataName, String outData, String outName) {
		final RPredict predict = new RPredict();
		predict.putValue(INTERFACE, SINGLE);
		predict.putValue(MODEL_OBJECT, modelName);
		predict.putValue(DATA, dataName);
		predict.putValue(OUTPUT_TYPE, OUTPUT_TYPE_SELECT);
		predict.putValue(OUTPUT_PARENT, outData);
		predict.putValue(APPEND, false);
		predict.putValue(OUTPUT, outName);
		predict.putValue(TYPE, TYPE_PROB);
		return predict;
	}

	/**
	 * The empty prefix leaves output names as the list's element names, or their positions for
	 * unnamed elements.
	 */
	public static RPredict modelListPredictForEvaluation(String modelListName, String dataName, String outData, String tryFunc) {
		final RPredict predict = new RPredict();
		predict.putValue(INTERFACE, MULTIPLE_LIST);
		predict.putValue(MODELS_LIST, modelListName);
		predict.putValue(DATA, dataName);
		predict.putValue(OUTPUT_TYPE, OUTPUT_TYPE_SELECT);
		predict.putValue(OUTPUT_PARENT, outData);
		predict.putValue(APPEND, false);
		predict.putValue(OUTPUT_PREFIX, "");
		predict.putValue(TYPE, TYPE_PROB);
		predict.putValue(TRY, tryFunc);
		return predict;
	}

	@Override
	public Version getVersion() {
		return new Version(0, 3, 0, 1);
	}

	/**
	 * Saves from before 0.1 have the auto-value link of OUTPUT turned off. Saves from before 0.3
	 * get APPEND on, and if the output frame equals the input they switch to appending to the
	 * input, a setup the validator would otherwise reject.
	 */
	@Override
	public void updateVersion(Version oldVersion) {
		if (oldVersion.isOlderThan("0.1")) {
			putValue(OUTPUT.getAutoValueLinkKey(), false);
		}

		if (oldVersion.isOlderThan("0.3")) {
			putValue(APPEND, true);
			if (getValue(DATA).equals(getValue(OUTPUT_PARENT))) {
				putValue(OUTPUT_TYPE, OUTPUT_TYPE_INPUT);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void initKeys() {
		registerKeys(
				INTERFACE,
				MODEL_OBJECT,
				DATA,
				OUTPUT_TYPE,
				OUTPUT_PARENT,
				APPEND,
				OUTPUT,
				MODELS,
				MODELS_LIST,
				OUTPUT_PREFIX,
				TYPE,
				ADVANCED,
				TRY
		);
	}

	@Override
	public String getDefaultTitle() {
		return "Predict";
	}

	@Override
	public String getOpClass() {
		return "model";
	}

	@Override
	public Object getAutoValue(Key<?> key) {
		if (OUTPUT_PARENT.equals(key)) {
			return suffix(getValue(DATA), ".predict");
		} else if (OUTPUT.equals(key)) {
			return "predict." + RUtility.extractName(getValue(MODEL_OBJECT));
		}

		return super.getAutoValue(key);
	}

	@Override
	public Object getDynamicDefaultValue(KeysTableModel table, int row, Key<?> key) {
		// Default output name for a table row, built from its model: a model whose name extracts
		// to "fit" gives "Predict_fit".
		if (key.equals(COL_OUTPUT)) {
			String modelName = RUtility.extractName(table.getRow(row).getValue(COL_MODEL_OBJECT));
			return "Predict_" + modelName;
		}

		return super.getDynamicDefaultValue(table, row, key);
	}

	@Override
	public String getRScript(boolean returnDataFrame, boolean graph, PreviewOption preview) throws Exception {
		ScriptBuilder sb = scriptBuilder();
		getRScript(sb, returnDataFrame, graph, preview);
		return sb.toString();
	}

	/**
	 * isAppend means writing columns into the DATA frame itself, so no new frame is made.
	 * isSafeOutData means a separate output frame is only created when it is not already a data
	 * frame; tryCatch treats an undefined name as "not a data frame".
	 */
	public void getRScript(ScriptBuilder sb, boolean returnDataFrame, boolean graph, PreviewOption preview) {
		String outData = getValue(OUTPUT_PARENT);
		boolean isAppend = getValue(OUTPUT_TYPE).equals(OUTPUT_TYPE_INPUT);
		if (isAppend) {
			outData = getValue(DATA);
		}
		final boolean isSafeOutData = getValue(OUTPUT_TYPE).equals(OUTPUT_TYPE_SELECT) && getValue(APPEND);
		// All predictions use this data expression, which data() adjusts for the preview option.
		final String newdata = data(getValue(DATA), preview);
		if (getValue(INTERFACE).equals(SINGLE)) {
			if (!isAppend && !outData.isEmpty()) {
				if (isSafeOutData) {
					sb.appLnInd("if (tryCatch(!is.data.frame(" + outData + "), error = function(e) TRUE)) {");
				}
				// The new frame copies the row names of the prediction data, so the prediction
				// columns added later line up with its rows.
				sb.appendLn(outData + " <- data.frame(row.names = row.names(" + newdata + "))");
				if (isSafeOutData) {
					sb.unind_Ln("}");
				}
			}
			String outName = getValue(OUTPUT);
			// In preview mode the column is set through a `$<-` call on the preview form of
			// outData; the call is closed by the ")" appended after the anonymous function.
			if (preview.isEnabled() && !outData.isEmpty()) {
				sb.append(outData + " <- `$<-`(" + data(outData, preview) + ", " + quote(outName) + ", ");
			} else {
				// Otherwise the result goes to outData[["name"]], or to a plain object when no
				// output frame is set.
				if (!outData.isEmpty()) {
					outName = outData + "[[" + quote(outName) + "]]";
				}
				sb.append(RUtility.assign(outName, ""));
			}
			// Binding the model to the argument `object` lets the R code from
			// appendPredictFunction refer to it by that fixed name, and returnResult true makes
			// the function's last value the prediction.
			RAnonymousFunction anonymous = new RAnonymousFunction();
			anonymous.addArgs("object", getValue(MODEL_OBJECT));
			sb.appLnInd(anonymous.getHeadStr());
			appendPredictFunction(sb, true, newdata);
			sb.unind_Ln(anonymous.getTailStr());
			if (preview.isEnabled() && !outData.isEmpty()) {
				sb.appendLn(")");
			}
		} else {
			RAnonymousFunction anonymous = new RAnonymousFunction();
			if (getValue(INTERFACE).equals(MULTIPLE)) {
				// For the table mode only the valid model cells are joined into an R list call.
				anonymous.addArgs("models", "list(" + StringUtils.join(getValue(MODELS).getValidValues(COL_MODEL_OBJECT), ", ") + ")");
			} else {
				anonymous.addArgs("models", getValue(MODELS_LIST));
			}
			sb.appLnInd(anonymous.getHeadStr());
			if (!isAppend && !outData.isEmpty()) {
				// The script runs inside the anonymous function, so evalq with parent.frame is
				// needed to create the frame in the caller's environment rather than as a local.
				final String cl = "evalq(" + outData + " <- data.frame(row.names = row.names(" + newdata + ")), envir = parent.frame())";
				if (isSafeOutData) {
					sb.appLnInd("if (tryCatch(!is.data.frame(" + outData + "), error = function(e) TRUE)) {");
					sb.appendLn(cl);
					sb.unind_Ln("}");
				} else {
					sb.appendLn(cl);
				}
			}
			if (getValue(INTERFACE).equals(MULTIPLE)) {
				// Blank output cells fall back to their defaults so the names match the models
				// list built above.
				List<String> outputs = getValue(MODELS).getValidValuesOrDefault(this, COL_OUTPUT, TableKey.DEFAULT_VALID_ROW_PREDICATE);
				sb.appendLn("outputNames <- " + RUtility.combineCharacters(outputs));
			} else {
				// Unnamed elements take their position, then make.unique resolves clashes: names
				// c("a", "", "a") become "a", "2", "a.1".
				sb.appendLn("mn <- if (is.null(names(models))) rep(\"\", length(models)) else names(models)");
				sb.appendLn("outputNames <- make.unique(ifelse(mn == \"\", as.character(seq_along(mn)), mn), sep = \".\")");
				if (!getValue(OUTPUT_PREFIX).isEmpty()) {
					sb.appendLn("outputNames <- paste(" + quote(getValue(OUTPUT_PREFIX)) + ", outputNames, sep = \"\")");
				}
			}
			sb.appLnInd("for (i in seq_along(models)) {");
			sb.appendLn("object <- models[[i]]");
			sb.appendLn("outputName <- outputNames[[i]]");

			final String tryStr = getValue(TRY);
			if (!tryStr.isEmpty()) {
				// The wrapper is called with the prediction block and a label such as "Predicting
				// a.1".
				sb.appendLn("tryFunc <- " + RUtility.evalq(tryStr));
				sb.appLnInd("tryFunc({");
			}

			appendPredictFunction(sb, false, newdata);

			// Without an output frame each prediction becomes its own object in the caller's
			// environment.
			if (outData.isEmpty()) {
				sb.appendLn("assign(x = outputName, value = pred, pos = parent.frame())");
			} else {
				if (preview.isEnabled()) {
					// bquote splices the current outputName and pred values into the expression
					// before eval.parent runs it in the caller's environment; the preview form
					// assigns through `[[<-` on the preview data.
					sb.appendLn("eval.parent(bquote(" + outData + " <- `[[<-`(" + data(outData, preview) + ", .(outputName), value=.(pred))))");
				} else {
					sb.appendLn("eval.parent(bquote(" + outData + "[[.(outputName)]] <- .(pred)))");
				}
			}

			if (!tryStr.isEmpty()) {
				sb.unind_Ln("}, paste(\"Predicting \", outputName, sep=\"\"))");
			}

			sb.unind_Ln("}");
			sb.unind_Ln(anonymous.getTailStr());
		}
	}

	/**
	 * Emits R code that expects `object` to be bound and leaves the result in `pred`. The user's
	 * ADVANCED arguments are spliced into the predict call, and a type is chosen per model class
	 * only when the user gave none. glm gets "response". multinom and nnet with levels go through
	 * classIfNotBinary. rpart with yval2 follows the TYPE option.
	 */
	private void appendPredictFunction(ScriptBuilder sb, boolean returnResult, String dataName) {
		final boolean prob = getValue(TYPE).equals(TYPE_PROB);
		sb.appLnInd("if (inherits(object, \"nnet\")) {");
		// Loads the nnet namespace when the model is an nnet object, before predict is called on
		// it.
		sb.appendLn("requireNamespace(\"nnet\")");
		sb.unind_Ln("}");
		sb.appLnInd("if (inherits(object, \"rpart\") && object$method == \"class\" && !is.null(attr(object, \"ylevels\"))) {");
		// Keeps only the first numresp-2 entries of the stored levels on classification rpart
		// models.
		sb.appendLn("attr(object, \"ylevels\") <- attr(object, \"ylevels\")[seq_len(object$numresp-2)]");
		sb.unind_Ln("}");
		final String predictFunc = RUtility.function("predict", getArgs(ADVANCED), "object", ".(object)", "newdata", dataName);
		sb.appendLn("cl <- bquote(" + predictFunc + ")");
		sb.appLnInd("if (!(\"type\" %in% names(cl))) {");
		sb.appendLn("if (inherits(object, \"glm\")) {");
		sb.appendLn("\tcl$type <- \"response\"");
		sb.appendLn("} else if (inherits(object, \"multinom\")) {");
		classIfNotBinary(sb, prob, sQuote("probs"));
		sb.appendLn("} else if (inherits(object, \"rpart\") && !is.null(object$frame$yval2)) {");
		sb.appendLn("\tcl$type <- " + (prob ? "\"prob\"" : "\"class\""));
		sb.appendLn("} else if (inherits(object, \"nnet\") && !is.null(object$lev)) {");
		classIfNotBinary(sb, prob, sQuote("raw"));
		sb.appendLn("}");
		sb.unind_Ln("}");
		sb.appendLn("pred <- eval.parent(cl)");
		// A two-level nnet whose levels are not "0" and "1" and that returns numbers gets a second
		// column: pred becomes cbind(1 - pred, pred), named by the levels.
		sb.appLnInd("if (inherits(object, \"nnet\") && length(object$lev) == 2 && !all(object$lev == c(\"0\", \"1\")) && is.numeric(pred)) {");
		sb.appendLn("pred <- cbind(1 - pred, pred)");
		sb.appendLn("colnames(pred) <- object$lev");
		sb.unind_Ln("}");
		// A one-column matrix is reduced to a vector so it can be stored as a single column.
		sb.appLnInd("if (is.matrix(pred) && ncol(pred) == 1) {");
		sb.appendLn("pred <- as.vector(pred)");
		sb.unind_Ln("}");
		if (returnResult) {
			sb.appendLn("pred");
		}
	}

	/**
	 * With probabilities wanted, the type is always probOrRaw. Otherwise models with exactly the
	 * levels "0" and "1" still get probOrRaw and all others get "class". Indents and unindents
	 * balance so the enclosing indentation is restored.
	 */
	private void classIfNotBinary(ScriptBuilder sb, boolean prob, String probOrRaw) {
		sb.indent();
		if (prob) {
			sb.appendLn("cl$type <- " + probOrRaw);
		} else {
			sb.appLnInd("cl$type <- if (length(object$lev) == 2 && all(object$lev == c(\"0\", \"1\")))");
			sb.appendLn(probOrRaw);
			sb.unLn_Ind("else");
			sb.appendLn("\"class\"");
			sb.unindent();
		}
		sb.unindent();
	}

	@Override
	public WidgetNode getContentWidgetNode(ViewOptions options) {
		return new TabPaneWidgetNode()
				.addTabWithElements("Main",
						PanelWidgetNode.noScroll().addKeys(INTERFACE),
						MODEL_OBJECT,
						MODELS_LIST,
						DATA,
						OUTPUT_TYPE,
						OUTPUT_PARENT,
						APPEND,
						OUTPUT,
						OUTPUT_PREFIX,
						MODELS)
				.addTabWithKeys("Options",
						TYPE)
				.addTabWithKeys("Advanced", ADVANCED);
	}

	/**
	 * Accepts a drop holding at most one model and at most one data frame, and at least one of the
	 * two; a second model or second data frame rejects it, and objects matching neither key are
	 * ignored.
	 */
	@Override
	public boolean canImport(Transferable tr) {
		List<RObject> flavor = RObjectFlavor.get(tr);
		if (flavor != null && !flavor.isEmpty()) {
			boolean modelSet = false;
			boolean dataSet = false;
			for (RObject object : flavor) {
				if (test(MODEL_OBJECT, object)) {
					if (modelSet) {
						return false;
					}
					modelSet = true;
				} else if (test(DATA, object)) {
					if (dataSet) {
						return false;
					}
					dataSet = true;
				}
			}
			return modelSet | dataSet;
		}
		return false;
	}

	/**
	 * Only the single-model key receives a dropped model; the table and list interfaces are left
	 * unchanged.
	 */
	@Override
	protected void importValues(Transferable tr) {
		List<RObject> flavor = RObjectFlavor.get(tr);
		if (flavor == null || flavor.isEmpty()) {
			return;
		}
		for (RObject object : flavor) {
			if (test(MODEL_OBJECT, object)) {
				putValue(MODEL_OBJECT, object.getFullName());
			} else if (test(DATA, object)) {
				putValue(DATA, object.getFullName());
			}
		}
	}

	/**
	 * Reports output names in outData$name form. For the list interface only the frame is known
	 * here, because column names depend on the list's names at run time; with no frame it reports
	 * nothing.
	 */
	@Override
	protected String[] getNewRObjects() {
		String outData = getValue(OUTPUT_PARENT);
		if (getValue(OUTPUT_TYPE).equals(OUTPUT_TYPE_INPUT)) {
			outData = getValue(DATA);
		}
		if (getValue(INTERFACE).equals(SINGLE)) {
			String outName = getValue(OUTPUT);
			if (!outData.isEmpty()) {
				outName = outData + "$" + outName;
			}
			return new String[] { outName };
		} else if (getValue(INTERFACE).equals(MULTIPLE)) {
			List<String> objNames = new ArrayList<>();
			KeysTableModel models = getValue(MODELS);
			for (int i = 0; i < models.getRowCount(); ++i) {
				KeysTableRow row = models.getRow(i);
				if (TableKey.DEFAULT_VALID_ROW_PREDICATE.test(row)) {
					String output = row.getValue(COL_OUTPUT);
					if (output.isEmpty()) {
						// A blank cell falls back to its dynamic default, e.g. "Predict_fit".
						output = getDynamicDefaultValue(models, i, COL_OUTPUT).toString();
					}
					if (!outData.isEmpty()) {
						output = outData + "$" + output;
					}
					objNames.add(output);
				}
			}
			return objNames.toArray(new String[objNames.size()]);
		} else {
			if (!outData.isEmpty()) {
				return new String[] { outData };
			} else {
				return new String[0];
			}
		}
	}

	@Override
	protected void configureValidationContext(ValidationContext context) {
		// One validator instance is attached to all three keys, so changing any of them re-checks
		// that a separately selected output frame is not the input frame; an empty DATA never
		// triggers it.
		Validator sameNamesValidator = new Validator() {

			@Override
			public void validate(Key<?> key, Object value, ValidationContext c) {
				if (getValue(OUTPUT_TYPE).equals(OUTPUT_TYPE_SELECT) && !getValue(DATA).isEmpty() && getValue(DATA).equals(getValue(OUTPUT_PARENT))) {
					c.addError(this, new BasicValueError(4, "Output can not be same as input.", key));
				}
			}
		};
		context.addValidator(OUTPUT_TYPE, sameNamesValidator);
		context.addValidator(DATA, sameNamesValidator);
		context.addValidator(OUTPUT_PARENT, sameNamesValidator);
	}

}
