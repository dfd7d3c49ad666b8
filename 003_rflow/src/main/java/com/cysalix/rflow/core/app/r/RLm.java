/*
 * Builds an R script that fits a linear or generalized linear model to a chosen data frame and
 * assigns the fit to an output variable, optionally wrapping it in a stepwise selection call. The
 * static keys hold the settings, and key links hide the formula inputs that do not match the
 * chosen formula mode and show the family choice only for glm. getRScript reads the keys, takes
 * the formula from getFormula (or, for inward stepwise runs, from getNullFormula) and assembles
 * the calls through RUtility.function. getWidgetNode lays out the same keys, and
 * getDynamicDefaultValue derives the output name from the data and method.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.keyvalue.SplitPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TitledPanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.ViewWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.node.ui.OpRScriptView;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.RObjectPreviewView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RLm extends RUIModel {

	private static final String METHOD_LM = "lm";
	private static final String METHOD_GLM = "glm";

	private static final String STEPWISE_FORWARD_BOTH = "forward_both";
	private static final String STEPWISE_BACKWARD_BOTH = "backward_both";
	private static final String STEPWISE_FORWARD = "forward";
	private static final String STEPWISE_BACKWARD = "backward";

	private static final String FORMULA_TEXT = "Text";
	private static final String FORMULA_UI = "UI";

	private static final RChoiceKey KEY_DATA = createDataFrameChoiceKey();
	/**
	 * Its default is computed on demand by getDynamicDefaultValue, so it follows the current data
	 * and method.
	 */
	private static final StrKey KEY_OUTPUT = RStrKey.builder("output", "Output").setDynamicDefault(true).build();
	private static final RadioButtonKey KEY_FORMULA = RadioButtonKey.builder("formula", "Formula")
			.setValues(FORMULA_UI, FORMULA_TEXT)
			.setLabels("List", "Formula")
			.setLabelPosition("none")
			.build();
	private static final RStrKey KEY_FORMULA_TEXT = RStrKey.builder("formula_text", "")
			.setCompletionSupport(RChoiceProvider.columns(KEY_DATA, true))
			.setKeyLink(KEY_FORMULA, "VISIBLE_ON", FORMULA_TEXT)
			.build();
	private static final RChoiceKey KEY_FORMULA_Y = RChoiceKey.builder("formula_y", "Y")
			.setCompletionSupport(RChoiceProvider.columns(KEY_DATA, true))
			.setKeyLink(KEY_FORMULA, "VISIBLE_ON", FORMULA_UI)
			.build();
	private static final RChoiceKey COL_COLUMN = RChoiceKey.builder("formula_column", "X").setCompletionSupport(RChoiceProvider.columns(KEY_DATA, true)).build();
	/**
	 * An empty list makes getFormula emit "." as the right-hand side, which is what the empty
	 * message describes.
	 */
	private static final RTableKey KEY_FORMULA_LIST = RTableKey.builder("formula_list", "X", COL_COLUMN)
			.setUiControls(GeneralTableModel.UI_DEFAULT2)
			.setKeyLink(KEY_FORMULA, "VISIBLE_ON", FORMULA_UI)
			.setHeight(150)
			.setGrowY(false)
			.setEmptyMessage("(default: All variables)")
			.build();
	private static final BoolKey KEY_FORMULA_INTERCEPT = BoolKey.builder("formula_intercept", "Intercept")
			.setDefaultValue(true)
			.setKeyLink(KEY_FORMULA, "VISIBLE_ON", FORMULA_UI)
			.build();
	private static final ChoiceKey KEY_METHOD = ChoiceKey.builder("method", "Method")
			.setValues(METHOD_LM, METHOD_GLM)
			.setLabels("Linear Model", "Generalized Linear Model")
			.build();
	private static final BoolKey KEY_STEPWISE = BoolKey.builder("stepwise", "Stepwise").build();
	private static final ChoiceKey KEY_STEPWISE_DIRECTION = ChoiceKey.builder("stepwise_direction", "Direction")
			.setValues(STEPWISE_FORWARD_BOTH, STEPWISE_BACKWARD_BOTH, STEPWISE_FORWARD, STEPWISE_BACKWARD)
			.setLabels("Forward Both", "Backward Both", "Forward", "Backward")
			.setKeyLink(KEY_STEPWISE, "VISIBLE_ON", true)
			.setDefaultValue(STEPWISE_BACKWARD_BOTH)
			.build();
	/**
	 * The link compares against the literal "glm", which equals METHOD_GLM.
	 */
	private static final RChoiceKey KEY_GLM_FAMILY = RChoiceKey.builder("glm_family", "Family")
			.setValues("binomial", "gaussian", "Gamma", "inverse.gaussian", "poisson")
			.setDefaultValue("binomial")
			.setKeyLink(KEY_METHOD, "VISIBLE_ON", "glm")
			.build();

	@Override
	protected void initKeys() {
		registerKeys(
				KEY_DATA,
				KEY_OUTPUT,
				KEY_FORMULA,
				KEY_FORMULA_TEXT,
				KEY_FORMULA_Y,
				KEY_FORMULA_LIST,
				KEY_FORMULA_INTERCEPT,
				KEY_METHOD,
				KEY_GLM_FAMILY,
				KEY_STEPWISE,
				KEY_STEPWISE_DIRECTION
		);
	}

	@Override
	public String getDefaultTitle() {
		return Messages.getString("Node.R.lm");
	}

	@Override
	public String getUIModelClass() {
		return "model";
	}

	@Override
	public void setPreviewValues(PreviewOption option) {
		setPreviewData(KEY_DATA, option);
	}

	@Override
	public String getRScript(boolean isPreview, PreviewOption option) throws Exception {
		String data = getValue(KEY_DATA);
		String output = getValueOrDefault(KEY_OUTPUT);
		String formula = getFormula();
		// The forward variants set inward: the fit starts from a null model, and step then needs
		// an upper scope to grow toward. For example, forward_both gives direction "both" with
		// inward true, while backward_both keeps "both" with inward false.
		boolean inward = false;
		String direction = "both";
		switch (getValue(KEY_STEPWISE_DIRECTION)) {
		case STEPWISE_BACKWARD:
			direction = "backward";
			break;
		case STEPWISE_BACKWARD_BOTH:
			break;
		case STEPWISE_FORWARD:
			direction = "forward";
			inward = true;
			break;
		case STEPWISE_FORWARD_BOTH:
			inward = true;
			break;
		}

		// The list holds alternating argument names and values, such as "formula" followed by the
		// formula text.
		List<String> funcArgs = new ArrayList<>();

		funcArgs.add("formula");
		// For an inward stepwise run the first fit uses the null formula, and the full formula
		// survives only as the scope.
		funcArgs.add(getValue(KEY_STEPWISE) && inward ? getNullFormula(data) : formula);

		funcArgs.add("data");
		funcArgs.add(data);

		String func;
		switch (getValue(KEY_METHOD)) {
		case METHOD_GLM:
			func = "glm";
			funcArgs.add("family");
			funcArgs.add(getValue(KEY_GLM_FAMILY));
			break;

		case METHOD_LM:
		default:
			func = "lm";
			break;
		}

		String result = RUtility.function(func, funcArgs);

		// Without stepwise, the plain lm or glm call is the whole result.
		if (getValue(KEY_STEPWISE)) {
			String scope = null;
			if (inward) {
				// The upper scope is the term set of the full formula evaluated on the data, so
				// forward steps can add back only those terms.
				scope = RUtility.function("list", "upper", "terms(" + formula + ", data = " + data + ")");
			}
			// The fit is passed under an empty name. scope stays null for the backward directions.
			result = RUtility.function("step", "", result, "direction", quote(direction), "scope", scope);
		}

		// For example, with data df and the default output, the script assigns the fit to df.lm,
		// or to df.glm for glm.
		return output + " <- " + result;
	}

	/**
	 * In text mode the user's formula is used as written. Otherwise Y, the listed columns joined
	 * by " + " and an optional " - 1" are combined: Y y with columns a and b and no intercept
	 * gives "y ~ a + b - 1", and an empty list gives "y ~ .".
	 */
	private String getFormula() {
		if (getValue(KEY_FORMULA).equals(FORMULA_TEXT)) {
			return getValue(KEY_FORMULA_TEXT);
		}
		String formulaY = getValue(KEY_FORMULA_Y);
		List<String> formulaList = getValue(KEY_FORMULA_LIST).getValues(COL_COLUMN);
		StringBuilder sb = new StringBuilder();
		sb.append(formulaY);
		sb.append(" ~ ");
		if (formulaList.isEmpty()) {
			sb.append(".");
		} else {
			sb.append(StringUtils.join(formulaList, " + "));
		}
		if (!getValue(KEY_FORMULA_INTERCEPT)) {
			sb.append(" - 1");
		}
		return sb.toString();
	}

	/**
	 * Java cannot tell whether a typed formula keeps an intercept, so text mode emits an R
	 * if/else. The else branch tests the intercept attribute of terms() and reduces the formula to
	 * ~ 1 or ~ -1. In UI mode the intercept checkbox decides directly, giving "y ~ 1" or "y ~ -1".
	 */
	private String getNullFormula(String data) {
		if (getValue(KEY_FORMULA).equals(FORMULA_TEXT)) {
			String formula = getValue(KEY_FORMULA_TEXT);

			ScriptBuilder sb = scriptBuilder();
			sb.appendLn("if(attr(terms(" + formula + ", data = " + data + "), \"intercept\") == 1)");
			sb.appendLn("\tupdate(" + formula + ", ~ 1)");
			sb.appendLn("else");
			sb.appendLn("\tupdate(" + formula + ", ~ -1)");

			return sb.toString();
		}

		String formulaY = getValue(KEY_FORMULA_Y);

		if (getValue(KEY_FORMULA_INTERCEPT)) {
			return formulaY + " ~ 1";
		} else {
			return formulaY + " ~ -1";
		}
	}

	@Override
	public WidgetNode getWidgetNode(ViewOptions options) {

		WidgetNode formula = new TitledPanelWidgetNode("Formula", true).addElements(KEY_FORMULA, KEY_FORMULA_TEXT, KEY_FORMULA_Y, KEY_FORMULA_LIST, KEY_FORMULA_INTERCEPT);
		WidgetNode method = new TitledPanelWidgetNode("Method", false).addElements(KEY_METHOD, KEY_GLM_FAMILY, KEY_STEPWISE, KEY_STEPWISE_DIRECTION);

		new PanelWidgetNode().addElements(KEY_DATA, KEY_OUTPUT, formula, method);

		// Data, output and formula settings share the first pane, and the method settings take the
		// second, split at 0.4.
		WidgetNode main = new SplitPaneWidgetNode(false, 0.4f);
		main.setGrowY(true);
		main.add(new PanelWidgetNode().addElements(KEY_DATA, KEY_OUTPUT, formula));
		main.add(method);

		// Wizard mode places a preview tab and a script tab beside the settings, with the
		// preview's automatic refresh off by default. Other modes use the base class's script tab
		// pane.
		if (options.isWizard()) {
			WidgetNode preview = new ViewWidgetNode(RObjectPreviewView.class)
					.setProperty(RObjectPreviewView.AUTO_REFRESH_DEFAULT, false);
			WidgetNode tab = new TabPaneWidgetNode().add(preview).add(new ViewWidgetNode(OpRScriptView.class));
			SplitPaneWidgetNode splitPane = new SplitPaneWidgetNode(true, 0.5f);
			splitPane.add(main);
			splitPane.add(tab);
			return splitPane;
		} else {
			return createTabPaneWithScript(main);
		}
	}

	/**
	 * This repeats the func choice in getRScript, so any method value other than glm maps to lm.
	 * The output default and the generated call therefore agree.
	 */
	private String getFunction() {
		switch (getValue(KEY_METHOD)) {
		case METHOD_GLM:
			return "glm";

		case METHOD_LM:
		default:
			return "lm";
		}
	}

	@Override
	public Object getDynamicDefaultValue(Key<?> key) {
		// With data df and method glm, the default output is "df.glm".
		if (key == KEY_OUTPUT) {
			return getValue(KEY_DATA) + "." + getFunction();
		}

		return super.getDynamicDefaultValue(key);
	}
}
