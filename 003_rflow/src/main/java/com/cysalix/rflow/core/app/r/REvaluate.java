/*
 * Generates an R script that scores one or more prediction columns against a target variable as
 * numeric, binary or categorical predictions, and returns the metrics with optional confusion
 * matrices and lattice charts. getRScript wraps everything in an anonymous R function taking data,
 * y and pred. It then emits the body for the chosen type, which defines evl and, when requested,
 * cf and charts. result emits the value the function returns. When the target column changes,
 * autoDetectType queues an R query and writes the detected kind back into TYPE, unless auto
 * detection is switched off.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RAnonymousFunction;
import com.cysalix.rflow.core.app.r.base.RClient;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.SplitPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.keyvalue.XFlowPanelWidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.util.ArgsList;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

public class REvaluate extends ROperation {

	/**
	 * These three strings are the stored values of TYPE and also the exact words the detection
	 * script in autoDetectType returns, so they must stay in step with both switches.
	 */
	public static final String TYPE_NUMERIC = "numeric";
	public static final String TYPE_BINARY = "binary";
	public static final String TYPE_CATEGORY = "category";

	/**
	 * The selected data frame name becomes the data argument of the generated function and the
	 * base of the automatic output name.
	 */
	private static final RChoiceKey TARGET_DATA = RChoiceKey
			.builder("target_data", "Input Data")
			.setChoiceProvider(RChoiceProvider.globalDataFrames())
			.setPreviewFunction(DATA_PREVIEW)
			.setRequired(true)
			.build();

	/**
	 * When non-empty, the whole evaluation result is assigned to this R name; its automatic value
	 * is derived from TARGET_DATA in getAutoValue.
	 */
	private static final RStrKey OUTPUT = RStrKey
			.builder("_output", "Output")
			.setAutoValueLink(TARGET_DATA)
			.setRequired(true)
			.setOutput(true)
			.build();

	private static final RChoiceKey TARGET = RChoiceKey
			.builder("target", "Target Variable")
			.setChoiceProvider(RChoiceProvider.columns(TARGET_DATA, true))
			.setRequired(true)
			.build();

	/**
	 * When true, TARGET is used verbatim as the R expression for y; otherwise targetExpression
	 * evaluates it inside the input data with with().
	 */
	private static final BoolKey ACTUAL_TARGET = BoolKey
			.builder("actual_target", "")
			.setNoSave(true)
			.build();

	/**
	 * Read only when ALL_COLUMNS is true, in which case every column of this data frame is treated
	 * as one prediction.
	 */
	private static final RChoiceKey PREDICT_DATA = RChoiceKey
			.builder("predict_data", "Prediction Data")
			.setChoiceProvider(RChoiceProvider.globalDataFrames())
			.setPreviewFunction(DATA_PREVIEW)
			.setNoSave(true)
			.build();

	private static final BoolKey ALL_COLUMNS = BoolKey
			.builder("all_columns", "")
			.setNoSave(true)
			.build();

	private static final ChoiceKey PREDICT = ChoiceKey
			.builder("predict", "Prediction")
			.setChoiceEditable(true)
			.setChoiceProvider(RChoiceProvider.columns(TARGET_DATA, false))
			.build();

	/**
	 * The valid PREDICT values of these rows are combined into an R character vector that selects
	 * prediction columns from the input data when ALL_COLUMNS is false.
	 */
	private static final RTableKey PREDICTS = RTableKey
			.builder("predicts", "Prediction", PREDICT)
			.setUiControls(GeneralTableModel.UI_DEFAULT2)
			.setDefaultRowPredicate()
			.setRequired(true)
			.build();

	private static final ChoiceKey TYPE = ChoiceKey
			.builder("type", "Type")
			.setValuesAndLabels(TYPE_NUMERIC, "Numeric", TYPE_BINARY, "Binary", TYPE_CATEGORY, "Category")
			.build();
	/**
	 * Gates autoDetectType; instance sets it to false so a type given by the caller is not
	 * replaced when the target is set.
	 */
	private static final BoolKey TYPE_AUTO = BoolKey
			.builder("type_auto", "Auto update when target is changed")
			.setLabelPosition("none")
			.setDefaultValue(Boolean.TRUE)
			.build();
	private static final BoolKey SORT_RESULT = BoolKey
			.builder("sort_result", "Sort Result")
			.setDefaultValue(Boolean.TRUE)
			.noLabel()
			.build();
	/**
	 * The choices match the evl column names built by numeric, which pastes this value directly
	 * after "evl$".
	 */
	private static final ChoiceKey SORT_COLUMN = ChoiceKey
			.builder("sort_column", "")
			.setValues("Mean.Squared.Error", "Mean.Absolute.Error", "Bias")
			.addVisibleKeyLink(TYPE, TYPE_NUMERIC)
			.addEnabledKeyLink(SORT_RESULT, true)
			.build();
	/**
	 * Has effect only for binary and category types, which both emit the cf table;
	 * showPreviewInBrowser and result also ignore it for numeric.
	 */
	private static final BoolKey CONF_MATRIX = BoolKey
			.builder("conf_matrix", "Output confusion matrix")
			.noLabel()
			.addVisibleKeyLink(TYPE, TYPE_BINARY, TYPE_CATEGORY)
			.build();
	private static final BoolKey CHART = BoolKey
			.builder("chart", "Draw chart")
			.noLabel()
			.build();
	/**
	 * Switches the confusion matrix to one table for the first prediction instead of a list per
	 * column, and drops the chart legend.
	 */
	private static final BoolKey SINGLE = BoolKey
			.builder("single", "")
			.setNoSave(true)
			.build();

	/**
	 * Builds a fully configured evaluation for programmatic use; for example instance("df", "y",
	 * "preds", "out", TYPE_BINARY, true, null, true, false, true) evaluates every column of preds
	 * against y and returns one confusion matrix.
	 */
	public static REvaluate instance(String targetData, String target, String predictData, String output, String type, Boolean sortResult, String sortColumn, Boolean confMatrix, Boolean chart, boolean single) {
		REvaluate r = new REvaluate();
		r.putValue(ACTUAL_TARGET, Boolean.TRUE);
		r.putValue(ALL_COLUMNS, Boolean.TRUE);
		r.putValue(SINGLE, single);
		r.putValue(TARGET_DATA, targetData);
		r.putValue(TARGET, target);
		r.putValue(PREDICT_DATA, predictData);
		r.putValue(OUTPUT, output);
		r.putValue(TYPE_AUTO, Boolean.FALSE);
		r.putValue(TYPE, type);
		r.putValue(SORT_RESULT, sortResult);
		r.putValue(SORT_COLUMN, sortColumn);
		r.putValue(CONF_MATRIX, confMatrix);
		r.putValue(CHART, chart);
		return r;
	}

	@Override
	public Version getVersion() {
		return new Version(0, 0, 1, 5);
	}

	@Override
	protected void initKeys() {
		registerKeys(TARGET_DATA, TARGET, ACTUAL_TARGET, PREDICT_DATA, PREDICTS, ALL_COLUMNS, OUTPUT, TYPE, TYPE_AUTO, SORT_RESULT, SORT_COLUMN, CONF_MATRIX, CHART);
	}

	@Override
	protected String getDefaultTitle() {
		return "Evaluation";
	}

	@Override
	public String getOpClass() {
		return "model";
	}

	@Override
	protected StrKey getRObjectImportKey() {
		return TARGET_DATA;
	}

	@Override
	public boolean showPreviewInBrowser() {
		// Uses the same test as result, so the preview goes to the browser exactly when the script
		// returns a list with a confusion matrix or charts rather than the bare evl table.
		return (isEnabled(CONF_MATRIX) && getValue(CONF_MATRIX) && !TYPE_NUMERIC.equals(getValue(TYPE))) || getValue(CHART);
	}

	@Override
	public Object getAutoValue(Key<?> key) {
		if (OUTPUT.equals(key)) {
			return suffix(getValue(TARGET_DATA), ".eval");
		}
		return super.getAutoValue(key);
	}

	@Override
	public String getRScript(boolean idPrev, boolean idRet, PreviewOption prevOpts) throws Exception {
		ScriptBuilder r = scriptBuilder();
		getRScript(r, idPrev, idRet, prevOpts);
		return r.toString();
	}

	/**
	 * Writes the optional assignment, then the function header, the type-specific body, the return
	 * expression from result and the tail. The switch has no default, so a type outside the three
	 * constants emits only the header, result and tail.
	 */
	public void getRScript(ScriptBuilder r, boolean idPrev, boolean idRet, PreviewOption prevOpts) {
		if (!getValue(OUTPUT).isEmpty()) {
			r.append(getValue(OUTPUT) + " <- ");
		}
		RAnonymousFunction fun = new RAnonymousFunction();
		fun.addArgs("data", getValue(TARGET_DATA));
		fun.addArgs("y", targetExpression());
		String pred;
		// pred is either a data frame name, taken whole by the generated is.data.frame(pred) test,
		// or a character vector of column names used to subset data.
		if(getValue(ALL_COLUMNS)) {
			pred = getValue(PREDICT_DATA);
		}
		else {
			pred = RUtility.combineCharacters(getValue(PREDICTS).getValidValues(PREDICT));
		}
		if(pred.isEmpty()) {
			pred = "";
		}
		fun.addArgs("pred", pred);
		// The indent opened here is closed by the tail line at the end, so each type method must
		// leave the builder's indentation balanced.
		r.appLnInd(fun.getHeadStr());

		switch (getValue(TYPE)) {
			case TYPE_NUMERIC:
				numeric(r);
				break;
			case TYPE_BINARY:
				binary(r);
				break;
			case TYPE_CATEGORY:
				category(r);
				break;
		}

		result(r);
		
		r.unind_Ln(fun.getTailStr());
	}

	/**
	 * For TARGET_DATA "df" and TARGET "Species" with ACTUAL_TARGET false, this yields with(df,
	 * Species).
	 */
	private String targetExpression() {
		String target;
		if (getValue(ACTUAL_TARGET)) {
			target = getValue(TARGET);
		} else {
			target = "with(" + getValue(TARGET_DATA) + ", " + getValue(TARGET) + ")";
		}
		return target;
	}

	/**
	 * Emits the function's return value: plain evl, or a list of Evaluation plus ConfusionMatrix
	 * or ConfusionMatrices and Charts. The if branch's list is written before Charts is added, so
	 * when category mode leaves charts NULL, the returned list simply has no Charts entry.
	 */
	private void result(ScriptBuilder r) {
		if ((isEnabled(CONF_MATRIX) && getValue(CONF_MATRIX) && !TYPE_NUMERIC.equals(getValue(TYPE))) || getValue(CHART)) {
			r.appendLn();
			ArgsList list = new ArgsList();
			list.add("Evaluation", "evl");
			if(isEnabled(CONF_MATRIX) && getValue(CONF_MATRIX) && !TYPE_NUMERIC.equals(getValue(TYPE))) {
				list.add(getValue(SINGLE) ? "ConfusionMatrix" : "ConfusionMatrices", "cf");
			}
			boolean ifNull = getValue(TYPE).equals(TYPE_CATEGORY) && getValue(CHART);
			if(ifNull) {
				r.appLnInd("if (is.null(charts)) {");
				r.appendLn(RUtility.function("list", list));
				r.unLn_Ind("} else {");
			}
			if(getValue(CHART)) {
				list.add("Charts", "charts");
			}
			r.appendLn(RUtility.function("list", list));
			if(ifNull) {
				r.unind_Ln("}");
			}
		} else {
			r.appendLn("evl");
		}
	}

	/**
	 * The error for each prediction column is prediction minus actual. For y = c(1, 2) and a
	 * prediction c(2, 2), e is c(1, 0), so MSE 0.5, MAE 0.5 and Bias 0.5.
	 */
	private void numeric(ScriptBuilder r) {
		r.appendLn("y <- as.numeric(y)");
		r.appendLn("predicts <- if(is.data.frame(pred)) pred else data[, pred, drop = FALSE]");
		r.appendLn("e <- lapply(predicts, function(x) as.numeric(x) - y)");
		
		r.appendLn();
		
		r.appendLn("evl <- data.frame(row.names = names(predicts))");
		r.appendLn("evl$Mean.Squared.Error <- unlist(lapply(e, function(x) mean(x^2)))");
		r.appendLn("evl$Mean.Absolute.Error <- unlist(lapply(e, function(x) mean(abs(x))))");
		r.appendLn("evl$Bias <- unlist(lapply(e, function(x) mean(x)))");
		
		// Sorting is ascending so the smallest error comes first; Bias is ranked by absolute value
		// so -0.2 ranks ahead of 0.5.
		if(getValue(SORT_RESULT)) {
			String order = "evl$" + getValue(SORT_COLUMN);
			if(getValue(SORT_COLUMN).equals("Bias")) {
				order = "abs(" + order + ")";
			}
			r.appendLn("evl <- evl[order(" + order + "), ]");
		}
		
		if(getValue(CHART)) {
			r.appendLn();
			// The emitted helper draws one box per model, ordered by mean error with the largest
			// at the top. It marks each mean with a dot, and for the bias plot it adds a dotted
			// line at zero.
			r.appLnInd("createPlot <- function(label, ev, bias = FALSE) {");
			r.appendLn("m <- unlist(lapply(ev, mean))");
			r.appendLn("ordr <- order(if (bias) abs(m) else m, decreasing = TRUE)");
			r.appendLn("ev.df <- data.frame(model = factor(rep(names(ev), each = length(ev[[1]])), levels = names(ev)[ordr]), error = unlist(ev, use.names = FALSE), stringsAsFactors = FALSE)");
			r.appLnInd("lattice::bwplot(model ~ error, data = ev.df, xlab = label, pch = \"|\", panel = function(...) {");
			r.appendLn("if (bias) lattice::panel.abline(v = 0, lty = 3)");
			r.appendLn("lattice::panel.points(x = m[ordr], y = seq_along(m), pch = 16, col = 1)");
			r.appendLn("lattice::panel.bwplot(...)");
			r.unind_Ln("}, key=list(space = \"top\", text=list(\"Average\"), points=list(pch = 16)))");
			r.unind_Ln("}");
			r.appendLn("charts <- list()");
			r.appendLn("charts$SquaredError <- createPlot(label = \"Squared Error\", ev = lapply(e, `^`, 2))");
			r.appendLn("charts$AbsoluteError <- createPlot(label = \"Absolute Error\", ev = lapply(e, abs))");
			r.appendLn("charts$Error <- createPlot(label = \"Error (Prediction - Actual)\", ev = e, bias = TRUE)");
		}
	}

	/**
	 * Converts y to logical and compares each prediction with it. Logical predictions are compared
	 * directly, numeric ones are thresholded at 0.5, so 0.7 counts as TRUE. Accuracy is the mean
	 * of those per-row matches.
	 */
	private void binary(ScriptBuilder r) {
		if (getValue(CONF_MATRIX)) {
			// Recorded before y is converted, since afterwards y is always logical; only the
			// confusion matrix code reads it, so it is emitted only then.
			r.appendLn("is.L <- is.logical(y)");
		}
		r.appendLn("y <- as.logical(y)");
		r.appendLn("predicts <- if(is.data.frame(pred)) pred else data[, pred, drop = FALSE]");
		r.appendLn("e <- lapply(predicts, function(x) if(is.logical(x)) x == y else (x >= 0.5) == y)");
		
		r.appendLn();
		r.appendLn("evl <- data.frame(row.names = names(predicts))");
		r.appendLn("evl$Accuracy <- unlist(lapply(e, function(x) mean(x)))");
		
		if(getValue(SORT_RESULT)) {
			r.appendLn("evl <- evl[order(evl$Accuracy, decreasing = TRUE), , drop = FALSE]");
		}
		
		if(getValue(CONF_MATRIX)) {
			r.appendLn();
			// With SINGLE, an immediately invoked function builds one table for the first
			// prediction column; otherwise lapply builds one table per column.
			if(getValue(SINGLE)) {
				r.appLnInd("cf <- (function(x) {");
			}
			else {
				r.appLnInd("cf <- lapply(predicts, function(x) {");
			}
			r.appLnInd("if (!is.logical(x)) {");
			r.appendLn("x <- x >= 0.5");
			r.unind_Ln("}");
			// Logical targets keep TRUE/FALSE labels in the table, while other targets are shown
			// as 0 and 1 integers.
			r.appLnInd("if (is.L) {");
			r.appendLn("Actual <- y");
			r.appendLn("Predict <- x");
			r.unind_Ln("} else {");
			r.indentLn("Actual <- as.integer(y)");
			r.appendLn("Predict <- as.integer(x)");
			r.unind_Ln("}");
			r.appendLn("xtabs(~ Predict + Actual)");
			if(getValue(SINGLE)) {
				r.unind_Ln("})(predicts[[1]])");
			}
			else {
				r.unind_Ln("})");
			}
		}
		
		// Gains chart: rows are ordered by score, highest first, and the cumulative share of all
		// positives is plotted against the top percentile. For sorted y of T, F, T, F, the gain is
		// 50, 50, 100 and 100 at 25, 50, 75 and 100 percent, and the gray diagonal marks random
		// ordering.
		if(getValue(CHART)) {
			r.appendLn();
			r.appendLn("charts <- list()");
			r.appLnInd("g <- lapply(names(predicts), function(x) {");
			r.appendLn("od <- order(predicts[, x], decreasing = TRUE)");
			r.appendLn("data.frame(p = (1:length(y)) / length(y) * 100, gain = cumsum(y[od]) / sum(y) * 100, model = x)");
			r.unind_Ln("})");
			r.appendLn("gdf <- do.call(rbind, g)");
			// The legend is dropped when only one prediction is plotted.
			String autoKey = getValue(SINGLE) ? "" : "auto.key = list(space = \"right\"), ";
			r.appLnInd("charts$Gains <- lattice::xyplot(x = gain ~ p, data = gdf, type = \"l\", " + autoKey + "groups = model,");
			r.appendLn("panel = function(...) {lattice::panel.segments(x0 = 0, y0 = 0, x1 = 100, y1 = 100, col = \"gray\"); lattice::panel.xyplot(...)},");
			r.appendLn("xlim = extendrange(c(0, 100)), ylim = extendrange(c(0, 100)), xlab = \"Top Percentile (%)\", ylab = \"Coverage of Responses (%)\", main = \"Gains Chart\")");
			r.unindent();
			
			r.appLnInd("g <- lapply(names(predicts), function(x) {");
			r.appendLn("od <- order(predicts[, x], decreasing = TRUE)");
			// Response chart: the cumulative positive rate within the top rows. For the same T, F,
			// T, F order the rates are 100, 50, 66.7 and 50, against a gray base line at the
			// overall rate of 50.
			r.appendLn("data.frame(p = (1:length(y)) / length(y) * 100, response = cumsum(y[od]) / 1:length(y) * 100, cs = cumsum(y[od]), model = x)");
			r.unind_Ln("})");
			r.appendLn("gdf <- do.call(rbind, g)");
			r.appendLn("base <- mean(y) * 100");
			r.appLnInd("charts$Response <- lattice::xyplot(x = response ~ p, data = gdf, type = \"l\", " + autoKey + "groups = model,");
			r.appendLn("panel = function(...) {lattice::panel.segments(x0 = 0, y0 = base, x1 = 100, y1 = base, col = \"gray\"); lattice::panel.xyplot(...)},");
			r.appendLn("xlim = extendrange(c(0, 100)), xlab = \"Top Percentile (%)\", ylab = \"Cumulative Response Rate (%)\", main = \"Response Chart\")");
			r.unindent();
		}
		
	}

	/**
	 * Matrix predictions such as class probabilities are turned into labels by taking the column
	 * name of each row's largest value. Accuracy is the share of rows whose label equals y.
	 */
	private void category(ScriptBuilder r) {
		r.appendLn("predicts <- if(is.data.frame(pred)) pred else data[, pred, drop = FALSE]");
		r.appendLn("e <- lapply(predicts, function(x) if(is.matrix(x)) y == colnames(x)[apply(x, 1, which.max)] else y == x)");
		
		r.appendLn();
		r.appendLn("evl <- data.frame(row.names = names(predicts))");
		r.appendLn("evl$Accuracy <- unlist(lapply(e, function(x) mean(x)))");
		
		if(getValue(SORT_RESULT)) {
			r.appendLn("evl <- evl[order(evl$Accuracy, decreasing = TRUE), , drop = FALSE]");
		}
		
		if(getValue(CONF_MATRIX)) {
			r.appendLn();
			if(getValue(SINGLE)) {
				r.appLnInd("cf <- (function(x) {");
			}
			else {
				r.appLnInd("cf <- lapply(predicts, function(x) {");
			}
			r.appendLn("Actual <- y");
			r.appLnInd("Predict <- if (is.matrix(x)) {");
			r.appendLn("colnames(x)[apply(x, 1, which.max)]");
			r.unLn_Ind("} else {");
			r.appendLn("x");
			r.unind_Ln("}");
			r.appendLn("xtabs(~ Predict + Actual)");
			if(getValue(SINGLE)) {
				r.unind_Ln("})(predicts[[1]])");
			}
			else {
				r.unind_Ln("})");
			}
		}
		
		if(getValue(CHART)) {
			r.appendLn();
			r.appendLn("charts <- NULL");
			// Charts are built only when every prediction is a matrix. Otherwise charts stays NULL
			// and a warning is raised, and result checks for that NULL.
			r.appLnInd("if (all(unlist(lapply(predicts, is.matrix)))) {");
			r.appendLn("charts <- list(Gains = list(), Response = list())");
			// One Gains and one Response chart per class, taken from the first prediction's column
			// names, treating that class as positive against all others.
			r.appLnInd("for (plot.target in colnames(predicts[, 1])) {");
			r.appendLn("z <- y == plot.target");
			r.appendLn();
			r.appLnInd("g <- lapply(names(predicts), function(x) {");
			r.appendLn("od <- order(predicts[, x][, plot.target], decreasing = TRUE)");
			r.appendLn("data.frame(p = (1:length(z)) / length(z) * 100, gain = cumsum(z[od]) / sum(z) * 100, model = x)");
			r.unind_Ln("})");
			r.appendLn("gdf <- do.call(rbind, g)");
			String autoKey = getValue(SINGLE) ? "" : "auto.key = list(space = \"right\"), ";
			r.appLnInd("charts$Gains[[plot.target]] <- lattice::xyplot(x = gain ~ p, data = gdf, type = \"l\", " + autoKey + "groups = model,");
			r.appendLn("panel = function(...) {lattice::panel.segments(x0 = 0, y0 = 0, x1 = 100, y1 = 100, col = \"gray\"); lattice::panel.xyplot(...)},");
			r.appendLn("xlim = extendrange(c(0, 100)), ylim = extendrange(c(0, 100)), xlab = \"Top Percentile (%)\", ylab = \"Coverage of Responses (%)\",");
			r.appendLn("main = paste(\"Gains Chart (\", as.character(plot.target), \")\", sep = \"\"))");
			r.unindent();
			r.appendLn();
			r.appLnInd("g <- lapply(names(predicts), function(x) {");
			r.appendLn("od <- order(predicts[, x][, plot.target], decreasing = TRUE)");
			r.appendLn("data.frame(p = (1:length(z)) / length(z) * 100, response = cumsum(z[od]) / 1:length(z) * 100, cs = cumsum(z[od]), model = x)");
			r.unind_Ln("})");
			r.appendLn("gdf <- do.call(rbind, g)");
			// The base line is the last row of gdf, which is the final cumulative rate of the last
			// model, the overall share of plot.target, the same for every model. It reaches the
			// panel as the extra base argument.
			r.appLnInd("charts$Response[[plot.target]] <- lattice::xyplot(x = response ~ p, data = gdf, type = \"l\", " + autoKey + "groups = model, base = gdf$response[nrow(gdf)],");
			r.appendLn("panel = function(base, ...) {lattice::panel.segments(x0 = 0, y0 = base, x1 = 100, y1 = base, col = \"gray\"); lattice::panel.xyplot(...)},");
			r.appendLn("xlim = extendrange(c(0, 100)), xlab = \"Top Percentile (%)\", ylab = \"Cumulative Response Rate (%)\",");
			r.appendLn("main = paste(\"Response Chart (\", as.character(plot.target), \")\", sep = \"\"))");
			r.unindent();
			
			r.unind_Ln("}");
			r.unLn_Ind("} else {");
			r.appendLn("warning(\"Charts cannot be drawn for categorical prediction\")");
			r.unind_Ln("}");
		}
	}

	@Override
	protected WidgetNode getContentWidgetNode(ViewOptions vo) {
		// Left pane holds the data, output, target and prediction inputs; right pane holds type,
		// sorting, confusion matrix and chart options, split evenly.
		return new SplitPaneWidgetNode(false, 0.5f)
				.addElements(
						new PanelWidgetNode().addElements(
								TARGET_DATA,
								OUTPUT,
								TARGET,
								PREDICTS
						),
						new PanelWidgetNode().addElements(
								TYPE,
								PanelWidgetNode.indent().addKeys(
										TYPE_AUTO
								),
								new XFlowPanelWidgetNode().addElements(SORT_RESULT, SORT_COLUMN),
								CONF_MATRIX,
								CHART
						)
				);
	}

	@Override
	protected void processValueChanged(ValueChangeEvent event) {
		// The superclass handling runs first; only a change of TARGET, not of TARGET_DATA,
		// triggers type detection.
		super.processValueChanged(event);

		if (TARGET.equals(event.getKey())) {
			autoDetectType();
		}
	}

	private void autoDetectType() {
		// Without data, a target column or auto mode there is nothing to detect, so TYPE is left
		// untouched.
		if (getValue(TARGET_DATA).isEmpty() || getValue(TARGET).isEmpty() || !getValue(TYPE_AUTO)) return;

		// Builds an expression such as df[[...]] with the column name passed through quote, so
		// names that are not valid R identifiers still work.
		String targetExp = getValue(TARGET_DATA) + "[[" + quote(getValue(TARGET)) + "]]";
		// The try makes a missing column yield an empty result rather than an error. Factors and
		// characters map to category, logicals to binary, and numerics whose first 1000 values are
		// all 0 or 1 to binary; any other numeric maps to numeric, and anything else to empty.
		String r = scriptBuilder()
				.appendLn("(function(target) {")
				.appendLn("if (inherits(target, \"try-error\")) { \"\" ")
				.appendLn("} else if (is.factor(target) || is.character(target)) { \"category\" ")
				.appendLn("} else if (is.logical(target)) { \"binary\" ")
				.appendLn("} else if (is.numeric(target) && all(head(target, 1000) %in% c(0, 1))) { \"binary\" ")
				.appendLn("} else if (is.numeric(target)) { \"numeric\" ")
				.appendLn("} else { \"\" }")
				.appendLn("})(target = try(" + targetExp + ", silent = TRUE))")
				.toString();
		// The query runs later on the R query queue, so TYPE changes after this method returns; a
		// result matching no case, including empty, leaves TYPE as it was.
		R.queryQueue().addQuery(() -> {
			switch (RClient.rexpToString(R.client().silentTimeoutEvalGet(r), "")) {
				case "category":
					putValue(TYPE, TYPE_CATEGORY);
					break;
				case "binary":
					putValue(TYPE, TYPE_BINARY);
					break;
				case "numeric":
					putValue(TYPE, TYPE_NUMERIC);
					break;
			}
		});
	}
}
