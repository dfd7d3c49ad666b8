/*
 * Shares formula-building keys and default methods with operations that implement this interface.
 * A formula can be built in the GUI, taken from an existing formula object, or typed as text. An
 * implementer registers the keys returned by getFormulaKeys and then calls getFormula with its
 * ValueMap to get the formula string. Overriding formulaUseIntercept to return false removes the
 * intercept key from that list, and getFormula then stops reading it.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTextKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.KeyLink;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.keyvalue.StrKeyTest;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.node.ui.UIInterfaceInitializer;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public interface RFormulaInterface {

	static final String FORMULA_TYPE_TEXT = "Text";
	static final String FORMULA_TYPE_UI = "UI";
	/**
	 * Selecting this type makes getFormula return the chosen FORMULA_OBJECT name unchanged.
	 */
	static final String FORMULA_TYPE_OBJECT = "Object";

	static final String X_ALL = "all";
	static final String X_INCLUDE = "include";
	static final String X_EXCLUDE = "exclude";

	static final RChoiceKey DATA = RChoiceKey.builder("data", "Data")
			.setCompletionSupport(RChoiceProvider.globalDataFrames()).setRequired(true)
			.setPreviewFunction(ROperation.DATA_PREVIEW).build();

	// ui controls
	static final RadioButtonKey FORMULA_TYPE = RadioButtonKey.builder("formula", "Formula")
			.setValuesAndLabels(FORMULA_TYPE_UI, "GUI", FORMULA_TYPE_OBJECT, "Formula Object",
					FORMULA_TYPE_TEXT, "Direct Input")
			.setLabelPosition("none").build();
	static final RTextKey FORMULA_TEXT = RTextKey.builder("formula_text", "")
			.setCompletionSupport(RChoiceProvider.columns(DATA, true)).addVisibleKeyLink(FORMULA_TYPE, FORMULA_TYPE_TEXT)
			.build();
	static final RChoiceKey FORMULA_Y = RChoiceKey.builder("formula_y", "Output (Y)")
			.setCompletionSupport(RChoiceProvider.columns(DATA, true)).addVisibleKeyLink(FORMULA_TYPE, FORMULA_TYPE_UI)
			.build();
	static final RadioButtonKey FORMULA_X = RadioButtonKey.builder("formula_x", "Input (X)")
			.setValuesAndLabels(X_ALL, "All", X_INCLUDE, "Include", X_EXCLUDE, "Exclude")
			.addVisibleKeyLink(FORMULA_TYPE, FORMULA_TYPE_UI).build();
	static final RChoiceKey FORMULA_COLUMN = RChoiceKey.builder("formula_column", "X")
			.setCompletionSupport(RChoiceProvider.columns(DATA, true)).build();
	/**
	 * Rows hold one FORMULA_COLUMN each; the table is visible only in include or exclude mode.
	 */
	static final RTableKey FORMULA_LIST = RTableKey
			.builder("formula_list", "Input (X)", FORMULA_COLUMN)
			.setUiControls(GeneralTableModel.UI_DEFAULT2)
			.addKeyLink(KeyLink.visible(StrKeyTest.create(FORMULA_X, X_INCLUDE, X_EXCLUDE)))
			.setDefaultRowPredicate()
			.setLabelPosition("none")
			.build();
	static final BoolKey FORMULA_INTERCEPT = BoolKey.builder("formula_intercept", "Intercept").setDefaultValue(true)
			.addVisibleKeyLink(FORMULA_TYPE, FORMULA_TYPE_UI).build();
	/**
	 * Completion offers objects that inherit from the R class "formula".
	 */
	static final RChoiceKey FORMULA_OBJECT = RChoiceKey.builder("formula_object", "Object")
			.setCompletionSupport(RChoiceProvider.inherits("formula"))
			.addVisibleKeyLink(FORMULA_TYPE, FORMULA_TYPE_OBJECT).build();
	
	static final UIInterfaceInitializer init = new UIInterfaceInitializer(RFormulaInterface.class);
	
	/**
	 * Returning false removes FORMULA_INTERCEPT from getFormulaKeys and changes how getFormula
	 * treats the intercept.
	 */
	default public boolean formulaUseIntercept() {
		return true;
	}
	
	/**
	 * A new array is built on each call, so callers may change it. Both variants keep the same
	 * order apart from the trailing intercept key.
	 */
	default public Key<?>[] getFormulaKeys() {
		if (formulaUseIntercept()) {
			return new Key<?>[] {
					DATA,
					FORMULA_TYPE,
					FORMULA_TEXT,
					FORMULA_OBJECT,
					FORMULA_Y,
					FORMULA_X,
					FORMULA_LIST,
					FORMULA_INTERCEPT
			};
		} else {
			return new Key<?>[] {
					DATA,
					FORMULA_TYPE,
					FORMULA_TEXT,
					FORMULA_OBJECT,
					FORMULA_Y,
					FORMULA_X,
					FORMULA_LIST
			};
		}
	}

	/**
	 * The steps match the GUI path in RFormula2, but this version has no terms option, so exclude
	 * mode always writes the subtraction. For example, columns wt and hp with Y "mpg" give "mpg ~
	 * . - wt - hp".
	 */
	default public String getFormula(ValueMap map) {
		// Formula type
		String formulaType = map.getValue(FORMULA_TYPE);
		if (formulaType.equals(FORMULA_TYPE_TEXT)) {
			return map.getValue(FORMULA_TEXT);
		}
		if (formulaType.equals(FORMULA_TYPE_OBJECT)) {
			return map.getValue(FORMULA_OBJECT);
		}
		// X
		String x = map.getValue(FORMULA_X);
		// Y
		String y = map.getValue(FORMULA_Y);
		// X columns
		List<String> termColumns = map.getValue(FORMULA_LIST).getValues(FORMULA_COLUMN);
		// Formula String
		StringBuilder sb = new StringBuilder();
		sb.append(y);
		sb.append(" ~ ");
		if (x.equals(X_ALL)) {
			sb.append(".");
		} else if (x.equals(X_INCLUDE)) {
			if (termColumns.isEmpty()) {
				// With the intercept option disabled, an empty include list always gives "Y ~ 1".
				// Otherwise "1" is written only when the Intercept box is checked.
				if (!formulaUseIntercept() || map.getValue(FORMULA_INTERCEPT)) {
					sb.append("1");
				}
			} else {
				sb.append(StringUtils.join(termColumns, " + "));
			}
		} else {
			sb.append(".");
			if (!termColumns.isEmpty()) {
				sb.append(" - ");
				sb.append(StringUtils.join(termColumns, " - "));
			}
		}
		// FORMULA_INTERCEPT is read only when it is part of the registered keys, so implementers
		// that turn it off never depend on its value.
		if (formulaUseIntercept()) {
			if (!map.getValue(FORMULA_INTERCEPT)) {
				sb.append(" - 1");
			}
		}
		return sb.toString();
	}
}
