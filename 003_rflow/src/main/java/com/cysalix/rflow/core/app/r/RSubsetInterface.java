/*
 * Defines the form keys for a row subset (include or exclude, and or or, and a table of row
 * conditions) and turns their values into one R logical expression. getSubset keeps only the valid
 * table entries and asks each one for its expression. When there are several, it wraps each in
 * parentheses and joins them with & or |. For exclude it negates the whole result, and with no
 * valid condition it returns an empty string.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.common.keyvalue.ComponentTableKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ValueMapKey;
import com.cysalix.rflow.core.common.list.ListModel;
import com.cysalix.rflow.node.ui.UIInterfaceInitializer;

import java.util.List;

/**
 * Builds an R row subset expression from a list of row selector conditions.
 */
public interface RSubsetInterface {
	String TYPE_INCLUDE = "include";
	String TYPE_EXCLUDE = "exclude";
	String LOGICAL_AND = "AND";
	String LOGICAL_OR = "OR";

	RadioButtonKey SUBSET_TYPE = RadioButtonKey.builder("subset_type", "Type")
			.setValues(TYPE_INCLUDE, TYPE_EXCLUDE).setLabels("Include", "Exclude").build();

	RadioButtonKey SUBSET_LOGICAL =
			RadioButtonKey.builder("subset_logical", "And/Or").setValues(LOGICAL_AND, LOGICAL_OR)
					.setLabels("And", "Or").build();

	/**
	 * Table rows can be of the two registered kinds, "form" or "simple", and a new row defaults to
	 * an RFormRowSelector.
	 */
	ValueMapKey CONDITION_TYPES = ValueMapKey.builder("types", "Types", new RFormRowSelector())
			.addClass("form", RFormRowSelector.class).addClass("simple", RSimpleRowSelector.class)
			.setNoRegister(true).build();

	ComponentTableKey SUBSET_CONDITIONS =
			ComponentTableKey.builder("subset_conditions", "Conditions", CONDITION_TYPES)
					.setHeight(100).setGrowY(false).build();

	UIInterfaceInitializer init = new UIInterfaceInitializer(RSubsetInterface.class);

	default Key<?>[] getSubsetKeys() {
		return new Key[] {SUBSET_TYPE, SUBSET_LOGICAL, SUBSET_CONDITIONS};
	}

	default String getSubset(ValueMap vals) {
		ListModel top = vals.getValue(SUBSET_CONDITIONS);
		List<ValueMap> sels = SUBSET_CONDITIONS.validElements(top);
		// Returning here, before the type is read, means exclude never produces an empty "!()".
		if (sels.isEmpty()) {
			return "";
		}
		boolean exclude = vals.getValue(SUBSET_TYPE).equals(TYPE_EXCLUDE);
		boolean or = vals.getValue(SUBSET_LOGICAL).equals(LOGICAL_OR);

		int total = sels.size();

		StringBuilder sb = new StringBuilder();
		if (exclude) {
			sb.append("!(");
		}
		for (int i = 0; i < sels.size(); i++) {
			ValueMap sel = sels.get(i);

			// With exclude, OR and conditions a and b, this builds "!((a) | (b))". A single
			// condition gets no extra parentheses.
			if (total > 1) {
				sb.append("(");
			}
			if (sel instanceof RFormRowSelector) {
				String exp = ((RFormRowSelector) sel).getExpression();
				sb.append(exp);
			} else if (sel instanceof RSimpleRowSelector) {
				String exp = ((RSimpleRowSelector) sel).getExpression();
				sb.append(exp);
			}

			if (total > 1) {
				sb.append(")");
			}

			// The separator goes only between conditions, never after the last one.
			if (i != sels.size() - 1) {
				sb.append(or ? " | " : " & ");
			}
		}
		if (exclude) {
			sb.append(")");
		}
		return sb.toString();
	}
}
