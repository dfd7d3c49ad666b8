/*
 * Builds an R model formula from the node's settings and emits R code that assigns it to the
 * output name. getFormula either returns the typed text unchanged or assembles a "Y ~ terms"
 * string from the GUI keys. getRScript takes that string and, when TERMS_FORMULA is set, wraps it
 * in R terms and formula calls against the selected data. All keys are static, so every instance
 * shares the same key objects. initKeys registers the keys and getContentWidgetNode lays them out
 * in tabs. updateVersion fills in FORMULA_X for settings saved before version 0.1.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTextKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.KeyLink;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.StrKeyTest;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TitledPanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class RFormula2 extends ROperation {

	private static final String FORMULA_TYPE_TEXT = "Text";
	private static final String FORMULA_TYPE_UI = "UI";

	private static final String X_ALL = "all";
	private static final String X_INCLUDE = "include";
	private static final String X_EXCLUDE = "exclude";

	private static final RChoiceKey DATA = RChoiceKey.builder("data", "Data")
			.setCompletionSupport(RChoiceProvider.globalDataFrames()).setRequired(true).build();

	/**
	 * Its automatic value is linked to DATA; getAutoValue derives it from the data name with the
	 * ".formula" suffix.
	 */
	private static final RStrKey OUTPUT = RStrKey.builder("_output", "Output").setAutoValueLink(DATA)
			.setOutput(true).build();

	// ui controls
	private static final RadioButtonKey FORMULA_TYPE = RadioButtonKey.builder("formula", "Formula").setValuesAndLabels(FORMULA_TYPE_UI, "GUI",
			FORMULA_TYPE_TEXT, "Direct Input").setLabelPosition("none").build();
	/**
	 * Shown only when FORMULA_TYPE is "Text"; getFormula then returns this value as the whole
	 * formula.
	 */
	private static final RTextKey FORMULA_TEXT = RTextKey.builder("formula_text", "")
			.setCompletionSupport(RChoiceProvider.columns(DATA, true)).addVisibleKeyLink(FORMULA_TYPE, "Text")
			.build();
	private static final RChoiceKey FORMULA_Y = RChoiceKey.builder("formula_y", "Output (Y)")
			.setCompletionSupport(RChoiceProvider.columns(DATA, true)).addVisibleKeyLink(FORMULA_TYPE, "UI")
			.build();
	/**
	 * Chooses how getFormula builds the right-hand side: "all" gives ".", "include" joins the
	 * listed columns with " + ", and "exclude" subtracts them from ".".
	 */
	private static final RadioButtonKey FORMULA_X = RadioButtonKey.builder("formula_x", "Input (X)").setValuesAndLabels(X_ALL, "All", X_INCLUDE, "Include", X_EXCLUDE, "Exclude")
			.addVisibleKeyLink(FORMULA_TYPE, "UI").build();
	private static final RChoiceKey FORMULA_COLUMN = RChoiceKey.builder("formula_column", "X")
			.setCompletionSupport(RChoiceProvider.columns(DATA, true)).build();
	/**
	 * One FORMULA_COLUMN per row, shown only in include or exclude mode; the "all" mode ignores
	 * its rows.
	 */
	private static final RTableKey FORMULA_LIST = RTableKey
			.builder("formula_list", "Input (X)", FORMULA_COLUMN)
			.setUiControls(GeneralTableModel.UI_DEFAULT2)
			.addKeyLink(KeyLink.visible(StrKeyTest.create(FORMULA_X, X_INCLUDE, X_EXCLUDE)))
			.setLabelPosition("none")
			.build();
	private static final BoolKey FORMULA_INTERCEPT = BoolKey.builder("formula_intercept", "Intercept").setDefaultValue(true)
			.addVisibleKeyLink(FORMULA_TYPE, "UI").build();
	/**
	 * When true, getRScript expands the formula against the data through terms. In exclude mode it
	 * also makes getFormula leave out the " - col" terms, because those columns are dropped from
	 * the data instead.
	 */
	private static final BoolKey TERMS_FORMULA = BoolKey.builder("terms_formula", "Expand dot(.)")
			.setLabelPosition("none").build();
	/**
	 * getArgs turns these rows into extra arguments for the terms call in getRScript.
	 */
	private static final RTableKey ADVANCED = argsKey("terms.formula");

	@Override
	public Version getVersion() {
		return new Version(0, 2, 0);
	}

	@Override

	public void updateVersion(Version oldVersion) {
		// Old GUI-mode settings get an X mode derived from the column list: an empty list becomes
		// "all" and any rows become "include". Text-mode settings are left as they are.
		if (oldVersion.isOlderThan("0.1")) {
			if (getValue(FORMULA_TYPE).equals(FORMULA_TYPE_UI)) {
				if (getValue(FORMULA_LIST).getValues(FORMULA_COLUMN).isEmpty()) {
					putValue(FORMULA_X, X_ALL);
				} else {
					putValue(FORMULA_X, X_INCLUDE);
				}
			}
		}
	}

	@Override
	protected void initKeys() {
		registerKeys(DATA, OUTPUT, FORMULA_TYPE, FORMULA_TEXT, FORMULA_Y, FORMULA_X, FORMULA_LIST, FORMULA_INTERCEPT,
				TERMS_FORMULA, ADVANCED);
	}

	@Override
	protected String getDefaultTitle() {
		return "Create Model Formula";
	}

	@Override
	public String getOpClass() {
		return "model";
	}

	@Override
	public Object getAutoValue(Key<?> key) {
		// Only OUTPUT has an automatic value here; every other key uses the parent's rule.
		if (OUTPUT.equals(key)) {
			return suffix(getValue(DATA), ".formula");
		}
		return super.getAutoValue(key);
	}

	@Override
	protected StrKey getRObjectImportKey() {
		return DATA;
	}

	/**
	 * Text mode returns FORMULA_TEXT verbatim, and none of the GUI keys below are read.
	 */
	protected String getFormula() {
		if (getValue(FORMULA_TYPE).equals(FORMULA_TYPE_TEXT)) {
			return getValue(FORMULA_TEXT);
		}
		// X
		String x = getValue(FORMULA_X);
		// Y
		String y = getValue(FORMULA_Y);
		// X columns
		List<String> termColumns = getValue(FORMULA_LIST).getValues(FORMULA_COLUMN);
		// Formula String
		StringBuilder sb = new StringBuilder();
		sb.append(y);
		sb.append(" ~ ");
		// Example: Y "mpg" with mode "all" gives "mpg ~ .", or "mpg ~ . - 1" when the intercept is
		// off.
		if (x.equals(X_ALL)) {
			sb.append(".");
		} else if (x.equals(X_INCLUDE)) {
			// With no listed columns, only the intercept term "1" is written. For example, Y "mpg"
			// gives "mpg ~ 1".
			if (termColumns.isEmpty()) {
				if (getValue(FORMULA_INTERCEPT)) {
					sb.append("1");
				}
			} else {
				// Example: columns wt and hp give "mpg ~ wt + hp".
				sb.append(StringUtils.join(termColumns, " + "));
			}
		} else {
			// Exclude mode: columns wt and hp give "mpg ~ . - wt - hp". When TERMS_FORMULA is on,
			// the subtraction is skipped and getRScript removes the columns from the data.
			sb.append(".");
			if (!termColumns.isEmpty()) {
				if (!getValue(TERMS_FORMULA)) {
					sb.append(" - ");
					sb.append(StringUtils.join(termColumns, " - "));
				}
			}
		}
		// Applies to every GUI mode, so with the intercept off "mpg ~ wt + hp" becomes "mpg ~ wt +
		// hp - 1".
		if (!getValue(FORMULA_INTERCEPT)) {
			sb.append(" - 1");
		}
		return sb.toString();
	}

	@Override
	public String getRScript(boolean preview, boolean allowStdOut, PreviewOption option) throws Exception {
		String script = getFormula();
		// Without TERMS_FORMULA the plain formula string is assigned as it is.
		if (getValue(TERMS_FORMULA)) {
			String data = getValue(DATA);
			if (getValue(FORMULA_TYPE).equals(FORMULA_TYPE_UI)) {
				if (getValue(FORMULA_X).equals(X_EXCLUDE)) {
					// remove Y if X is exclude type
					String y = getValue(FORMULA_Y);
					// Y is filtered out so the response column stays in the data that terms sees.
					// Backticks are removed because the names are compared as strings against
					// names(data).
					List<String> xColumns = getValue(FORMULA_LIST).getValues(FORMULA_COLUMN).stream()
							.filter(s -> !(s.equals(y))).map(RUtility::removeBackticks).collect(Collectors.toList());
					if (!xColumns.isEmpty()) {
						// Example: data "df" becomes a column subset of df that keeps every column
						// whose name is not in the character vector built from xColumns.
						data += "[, !(names(" + data + ") %in% " + RUtility.combineCharacters(xColumns) + ")]";
					}
				}
			}
			// The formula is passed to terms with the possibly subset data and the ADVANCED
			// arguments, and the result is wrapped in formula. R can then expand "." into the
			// data's columns.
			script = RUtility.function("terms", getArgs(ADVANCED), "", script, "data", data);
			script = RUtility.function("formula", "", script);
		}
		// The final script assigns either the formula string or the terms-based expression to the
		// OUTPUT name.
		return RUtility.assign(getValue(OUTPUT), script);
	}

	@Override
	protected WidgetNode getContentWidgetNode(ViewOptions options) {
		// The Main tab holds the data, the output and a titled Formula panel. Visibility links on
		// the keys decide which controls in that panel are shown.
		return new TabPaneWidgetNode().addTabWithElements("Main", DATA, OUTPUT,
				new TitledPanelWidgetNode("Formula", true).addElements(FORMULA_TYPE, FORMULA_TEXT, FORMULA_Y,
						FORMULA_X, FORMULA_LIST, FORMULA_INTERCEPT))
				.addTabWithElements("Options", TERMS_FORMULA)
				.addTabWithElements("Advanced", ADVANCED);
	}

	@Override
	protected int getSplitHeight() {
		return 325;
	}
}
