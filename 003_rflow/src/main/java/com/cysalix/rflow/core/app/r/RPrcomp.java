/*
 * Builds an R prcomp call from a set of keys: the data frame, the output name, a
 * variable-selection mode, a column table or free formula, a scale flag and extra arguments.
 * initKeys registers the keys, getContentWidgetNode lays them out on a Main and an Advanced tab,
 * and getRScript turns their current values into an assignment of the prcomp result to the output
 * name. The selection mode decides whether an x matrix of numeric columns or a formula plus data
 * is passed. ColumnChoiceProvider fills the column picker from the names of the chosen data frame.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTextKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.Choice;
import com.cysalix.rflow.core.common.keyvalue.ChoiceProvider;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.util.ArgsList;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RPrcomp extends ROperation {

	/**
	 * Radio values of FORMULA_X, compared by addFormulaOrData and ColumnChoiceProvider to choose
	 * how variables reach prcomp.
	 */
	private static final String X_ALL = "all";
	private static final String X_INCLUDE = "include";
	private static final String X_EXCLUDE = "exclude";
	private static final String X_INPUT = "input";

	// main
	private static final RChoiceKey DATA = RChoiceKey.builder("data", "Data").setCompletionSupport(RChoiceProvider.globalDataFrames())
			.setRequired(true).setPreviewFunction(DATA_PREVIEW).build();
	private static final RStrKey OUTPUT = RStrKey.builder("_output", "Output").setOutput(true).setAutoValueLink(DATA).build();

	private static final RadioButtonKey FORMULA_X = RadioButtonKey.builder("variables", "Variables").setValuesAndLabels(
			X_ALL, "All Numerics",
			X_INCLUDE, "Include",
			X_EXCLUDE, "Exclude",
			X_INPUT, "Input Formula"
	).build();

	/**
	 * Its choices depend on both the selected data frame and the selection mode, so the provider
	 * gets both keys.
	 */
	private static final RChoiceKey FORMULA_COLUMN = RChoiceKey.builder("formula_column", "X").setChoiceProvider(new ColumnChoiceProvider(DATA, FORMULA_X)).build();
	private static final RTableKey FORMULA_LIST = RTableKey.builder("formula_list", "Input (X)", FORMULA_COLUMN)
			.setUiControls(GeneralTableModel.UI_DEFAULT2)
			.addVisibleKeyLink(FORMULA_X, X_INCLUDE, X_EXCLUDE)
			.setDefaultRowPredicate().setLabelPosition("none").setWidth(500).build();
	private static final RTextKey FORMULA_TEXT = RTextKey.builder("formula_text", "").setCompletionSupport(RChoiceProvider.columns(DATA, true))
			.addVisibleKeyLink(FORMULA_X, X_INPUT).setLabelPosition("none").build();



	private static final BoolKey SCALE = BoolKey.builder("scale.", "Use Correlation Matrix").setDefaultValue(Boolean.TRUE).setLabelPosition("none").build();

	// advanced
	private static final RTableKey ADVANCED = argsKey("stats:::prcomp.formula", "prcomp");


	@Override
	protected void initKeys() {
		registerKeys(
				DATA, OUTPUT, FORMULA_X, FORMULA_LIST, FORMULA_TEXT, SCALE,  ADVANCED );
	}
	
	@Override
	protected String getDefaultTitle() {
		return "Principal Component Analysis";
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
	public Object getAutoValue(Key<?> key) {
		if (OUTPUT.equals(key)) {
			// The default output name is the data value passed through suffix with ".pc".
			return suffix(getValue(DATA), ".pc");
		}

		return super.getAutoValue(key);
	}

	@Override
	protected WidgetNode getContentWidgetNode(ViewOptions options) {
		return new TabPaneWidgetNode()
				.addTabWithElements("Main", DATA, OUTPUT, SCALE, FORMULA_X, FORMULA_LIST, FORMULA_TEXT)
				.addTabWithElements("Advanced", ADVANCED)
				;
	}

	@Override
	public String getRScript(boolean pretty, boolean onlyUsedArg, PreviewOption previewOption) throws Exception {
		ArgsList args = new ArgsList();
		addFormulaOrData(args);

		// Always sent, converted from the Java boolean of SCALE, which defaults to true.
		args.add("scale.", RUtility.toRBoolean(getValue(SCALE).booleanValue()));
		// Extra arguments from the Advanced table are appended after the built ones.
		args.addAll(getArgs(ADVANCED));
		return RUtility.assignFunction(getValue(OUTPUT), "prcomp", args);
	}

	private void addFormulaOrData(ArgsList args) {
		String formulaX = getValue(FORMULA_X);

		// In input mode the user's text is passed unchanged as the formula, still followed by the
		// data argument.
		if (formulaX.equals(X_INPUT)) {
			String formulaText = getValue(FORMULA_TEXT);
			args.add("formula", formulaText);

		} else {
			if (formulaX.equals(X_ALL)) {
				// For data "df" this yields x = df[ , sapply(df, is.numeric)], keeping only
				// numeric columns.
				String asInput = getValue(DATA) + "[ , sapply(" + getValue(DATA) + ", is.numeric)]";

				args.add("x", asInput);
				// Returns early because x already holds the data, so no data argument is added.
				return;
			}

			List<String> columns = getValue(FORMULA_LIST).getValues(FORMULA_COLUMN);
			StringBuilder formula = new StringBuilder();
			formula.append(" ~ ");

			// Include with columns a and b gives " ~ a + b"; with no columns it gives " ~ 1".
			if (formulaX.equals(X_INCLUDE)) {
				if (columns.isEmpty()) {
					formula.append("1");
				} else {
					formula.append(StringUtils.join(columns, " + "));
				}
			} else {
				// Exclude starts from all columns: a and b give " ~ . - a - b", and no columns
				// give " ~ .".
				formula.append(".");
				if (!columns.isEmpty()) {
					formula.append(" - ");
					formula.append(StringUtils.join(columns, " - "));
				}
			}
			args.add("formula", formula.toString());
		}

		// Reached in the input, include and exclude modes, pairing the formula with its data
		// frame.
		args.add("data", getValue(DATA));
	}


	private static class ColumnChoiceProvider implements ChoiceProvider {
		private StrKey dataKey;
		private StrKey xTypeKey;

		public ColumnChoiceProvider(StrKey dataKey, StrKey xTypeKey) {
			this.dataKey = dataKey;
			this.xTypeKey = xTypeKey;
		}

		@Override
		public List<Choice> getChoices(ValueMap values) {

			// Only include mode limits the choices to numeric columns; every other mode passes an
			// empty filter.
			String filter = values.getValue(xTypeKey).equals(X_INCLUDE) ? "is.numeric" : "";

			return ChoiceProvider.strArrayToChoices(
					R.client().getNames(values.getValue(dataKey), true, filter, null));
		}

	}
}
