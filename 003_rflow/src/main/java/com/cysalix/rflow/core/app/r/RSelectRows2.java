/*
 * Generates an R script that keeps or drops the rows of a data frame that match a list of
 * conditions, and assigns the result to an output name. Each condition is a form-based or
 * free-text selector held in the CONDITIONS table. getRScript collects the valid entries, and
 * getExpression joins their expressions with & or |. It wraps the whole joined expression in !( )
 * when the type is exclude. With no valid conditions, the script is a plain copy assignment.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.ComponentTableKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ValueMapKey;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.list.ListModel;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

import java.util.List;

public class RSelectRows2 extends ROperation {

	private static final String TYPE_INCLUDE = "include";
	private static final String TYPE_EXCLUDE = "exclude";
	private static final String LOGICAL_AND = "AND";
	private static final String LOGICAL_OR = "OR";

	/**
	 * Name of the input data frame, completed from the global data frames and previewable.
	 */
	private static final RChoiceKey DATA = RChoiceKey.builder("data", "Input")
		.setCompletionSupport(RChoiceProvider.globalDataFrames())
		.setRequired(true)
		.setPreviewFunction(DATA_PREVIEW)
		.build();

	/**
	 * Linked to DATA, so by default the result name equals the input name and the filtered data
	 * replaces the input variable.
	 */
	private static final RStrKey OUTPUT = RStrKey.builder("_output", "Output")
		.setAutoValueLink(DATA)
		.setRequired(true)
		.setOutput(true)
		.build();

	private static final RadioButtonKey TYPE = RadioButtonKey.builder("type", "Type")
		.setValues(TYPE_INCLUDE, TYPE_EXCLUDE)
		.setLabels("Include", "Exclude")
		.build();

	private static final RadioButtonKey LOGICAL = RadioButtonKey.builder("logical", "And/Or")
		.setValues(LOGICAL_AND, LOGICAL_OR)
		.setLabels("And", "Or")
		.build();

	/**
	 * Each condition row is one of these two selector classes, starting as a form selector;
	 * getExpression recognises exactly these two types.
	 */
	private static final ValueMapKey CONDITION_TYPES = ValueMapKey.builder("types", "Types", new RFormRowSelector())
		.addClass("form", RFormRowSelector.class)
		.addClass("simple", RSimpleRowSelector.class)
		.build();

	private static final ComponentTableKey CONDITIONS = ComponentTableKey.builder("conditions", "Conditions",
		CONDITION_TYPES)
		.build();

	/**
	 * Argument table for base subset.data.frame, shown on the Advanced tab.
	 */
	private static final RTableKey ADVANCED = argsKey("base:::subset.data.frame", "subset");

	@Override
	protected void initKeys() {
		registerKeys(DATA,
			OUTPUT,
			TYPE,
			LOGICAL,
			CONDITIONS,
			ADVANCED
		);
	}

	@Override
	public String getDefaultTitle() {
		return "Select Rows";
	}

	@Override
	public String getOpClass() {
		return "transform";
	}

	@Override
	public Object getAutoValue(Key<?> key) {
		if (OUTPUT.equals(key))
			return getValue(DATA);
		return super.getAutoValue(key);
	}

	@Override
	protected StrKey getRObjectImportKey() {
		return DATA;
	}

	@Override
	protected WidgetNode getContentWidgetNode(ViewOptions options) {
		return new TabPaneWidgetNode()
			.addTabWithElements("Main", DATA, OUTPUT, TYPE, LOGICAL, CONDITIONS)
			.addTabWithElements("Advanced", ADVANCED);
	}

	@Override
	public String getRScript(boolean preview, boolean complete,
		PreviewOption previewOption) throws Exception {

		ListModel input = getValue(CONDITIONS);
		List<ValueMap> elements = CONDITIONS.validElements(input);

		// No usable condition, so the output is a copy, for example "out <- df".
		if (elements.isEmpty()) {
			return getValue(OUTPUT) + " <- " + getValue(DATA);
		} else {
			StringBuilder sb = new StringBuilder();
			// Produces, for example, "out <- subset(x = df, subset = (a > 1) & (b == 2))".
			sb.append(getValue(OUTPUT) + " <- subset(x = " + getValue(DATA) + ", subset = ");
			sb.append(getExpression(elements));
			sb.append(")");
			return sb.toString();
		}

	}

	private String getExpression(List<ValueMap> elements) {
		boolean exclude = getValue(TYPE).equals(TYPE_EXCLUDE);
		boolean useOr = getValue(LOGICAL).equals(LOGICAL_OR);
		int size = elements.size();

		StringBuilder sb = new StringBuilder();
		if (exclude)
			sb.append("!(");

		// Trace with exclude and OR over "a > 1" and "b == 2": "!(", "(a > 1)", " | ", "(b == 2)",
		// ")", giving "!((a > 1) | (b == 2))".
		for (int i = 0; i < elements.size(); i++) {
			ValueMap map = elements.get(i);
			// Each condition is bracketed only when there are several, so an inner | or & keeps
			// its meaning under the joining operator; a single condition stays bare.
			if (size > 1)
				sb.append("(");
			if (map instanceof RFormRowSelector) {
				sb.append(((RFormRowSelector) map).getExpression());
			} else if (map instanceof RSimpleRowSelector) {
				sb.append(((RSimpleRowSelector) map).getExpression());
			}
			if (size > 1)
				sb.append(")");
			// The operator goes between entries, never after the last one.
			if (i != (elements.size() - 1))
				sb.append(useOr ? " | " : " & ");
		}

		if (exclude)
			sb.append(")");

		return sb.toString();
	}

}
