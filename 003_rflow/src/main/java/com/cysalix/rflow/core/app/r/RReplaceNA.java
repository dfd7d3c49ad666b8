/*
 * Represents one missing-value rule for a single column. It holds an action, an R expression for
 * the fill value and an optional flag column. Replace rules write their own R assignments through
 * addReplaceExpression. Remove rules only expose their columns through getColumns, and the owning
 * operation builds the row filter from them. The constructor registers "data" as a lookup key,
 * which is the same name the column and level choice providers refer to.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.keyvalue.XFlowPanelWidgetNode;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.node.ui.OpManager;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.google.common.collect.Lists;

import java.util.List;

public class RReplaceNA extends ROperation {

	protected static final String REPLACE = "replace";
	protected static final String REMOVE = "remove";

	private static final ChoiceKey COLUMN = ChoiceKey.builder("column", "Column").setChoiceEditable(true)
			.setChoiceProvider(RChoiceProvider.columns("data", false)).setLabelPosition("none").setRequired(true).build();

	protected static final ChoiceKey ACTION = ChoiceKey.builder("action", "Action").setValuesAndLabels(REPLACE, "Replace", REMOVE, "Remove Row")
			.setLabelPosition("none").build();

	/**
	 * The value is R code rather than a literal. Its default is the R empty string "". It is shown
	 * only while the action is replace, as is CREATE_FLAG.
	 */
	protected static final RChoiceKey NA_VALUE = RChoiceKey.builder("na_value", "Value").setCompletionSupport(RChoiceProvider.levels("data", "column"))
			.setLabelPosition("none").setDefaultValue("\"\"").setRequired(true).addVisibleKeyLink(ACTION, REPLACE).build();

	protected static final BoolKey CREATE_FLAG = BoolKey.builder("create_flag", "Create Flag").addVisibleKeyLink(ACTION, REPLACE).setLabelPosition("none")
			.build();

	static {
		// Register an instance with the op manager
		OpManager.getInstance().add(new RReplaceNA());
	}

	public RReplaceNA() {
		addLookUpKey("data");
	}

	/**
	 * A null naValue leaves NA_VALUE at its default.
	 */
	public RReplaceNA(String column, String naValue) {
		this();
		putValue(COLUMN, column);
		if (naValue != null) {
			putValue(NA_VALUE, naValue);
		}
	}

	// Data

	@Override
	protected void initKeys() {
		registerKeys(COLUMN, ACTION, NA_VALUE, CREATE_FLAG);
	}

	@Override
	protected String getDefaultTitle() {
		return "Single Column";
	}

	// UI

	@Override
	public WidgetNode getWidgetNode(ViewOptions viewOptions) {
		return new XFlowPanelWidgetNode().addElements(ACTION, COLUMN, NA_VALUE, CREATE_FLAG);
	}

	// R

	public List<String> getColumns() {
		// Returns a one-element list so callers can treat single and multi rules alike.
		return Lists.newArrayList(getValue(COLUMN));
	}

	public boolean isActionRemove() {
		return getValue(ACTION).equals(REMOVE);
	}

	public void addReplaceExpression(ScriptBuilder scriptBuilder, String outputVar, String inputVar, String naFlagSuffix) {

		// Only REPLACE writes code here; a remove rule produces nothing at this point.
		switch (getValue(ACTION)) {
		case REPLACE:
			final String rColumn = quote(getValue(COLUMN));

			final String naArrow = inputVar + "[, " + rColumn + "]";
			final String naCondition = "is.na(" + naArrow + ")";

			if (getValue(CREATE_FLAG)) {
				// Column "age" with suffix "_NA" gives a flag column "age_NA" holding 1 where x
				// has NA and 0 elsewhere.
				final String flagName = quote(getValue(COLUMN) + naFlagSuffix);
				scriptBuilder.appendLn(RUtility.assign(outputVar + "[, " + flagName + "]", "ifelse(" + naCondition + ", 1, 0)"));
			}

			// with() evaluates the value expression only on the NA rows of x, so an expression
			// that uses other columns produces one value per filled row. drop=FALSE keeps a data
			// frame even when there is a single NA row.
			scriptBuilder.appendLn(RUtility.assign(outputVar + "[" + naCondition + ", " + rColumn + "]",
					"with(" + inputVar + "[" + naCondition + ", , drop=FALSE], " + getValue(NA_VALUE) + ")"));
			break;
		}
	}
}
