/*
 * Applies one action, fill value and flag setting to several columns listed in a table. Instead of
 * one assignment it writes an R for loop over the column names. Because it extends RReplaceNA,
 * RReplaceMissingValues handles it through the same instanceof check, getColumns and
 * addReplaceExpression calls.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.keyvalue.XFlowPanelWidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.node.ui.OpManager;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.RMinimizedTableKey;

import java.util.List;

public class RReplaceNAMulti extends RReplaceNA {

	private static final ChoiceKey COL_COLUMN = ChoiceKey.builder("col_column", "Column").setChoiceEditable(true)
			.setChoiceProvider(RChoiceProvider.columns("data", false)).build();

	private static final RMinimizedTableKey COLUMNS = RMinimizedTableKey.builder("columns", "Select Columns", COL_COLUMN)
			.setUiControls(GeneralTableModel.UI_DEFAULT2).setLabelPosition("none").setDialogSize(new int[] {300, 400}).setRequired(true).setMaxRows(2)
			.build();

	static {
		// Register an instance with the op manager
		OpManager.getInstance().add(new RReplaceNAMulti());
	}

	public RReplaceNAMulti() {
	}

	/**
	 * The implicit super() call runs RReplaceNA(), so the "data" lookup key is still registered.
	 * The column rows are built from the list, and action, value and flag are copied quietly from
	 * the template.
	 */
	public RReplaceNAMulti(List<String> columns, RReplaceNA template) {
		final KeysTableModel columnsValue = getValue(COLUMNS);
		for (final String column : columns) {
			columnsValue.addNewRow(column);
		}

		putValueQuietly(ACTION, template.getValue(ACTION));
		putValueQuietly(NA_VALUE, template.getValue(NA_VALUE));
		putValueQuietly(CREATE_FLAG, template.getValue(CREATE_FLAG));
	}

	// Data

	@Override
	protected void initKeys() {
		registerKeys(COLUMNS, ACTION, NA_VALUE, CREATE_FLAG);
	}

	@Override
	protected String getDefaultTitle() {
		return "Multiple Columns";
	}

	// UI

	@Override
	public WidgetNode getWidgetNode(ViewOptions viewOptions) {
		return new XFlowPanelWidgetNode().addElements(ACTION, COLUMNS, NA_VALUE, CREATE_FLAG);
	}

	// R

	@Override
	public List<String> getColumns() {
		// These column values feed the owning operation's remove-row filter and the autodetect
		// exclusion set.
		return getValue(COLUMNS).getValues(COL_COLUMN);
	}

	@Override
	public void addReplaceExpression(ScriptBuilder scriptBuilder, String outputVar, String inputVar, String naFlagSuffix) {

		switch (getValue(ACTION)) {
		case REPLACE:

			// All selected names are combined into one R vector, and the loop variable col indexes
			// x and y by name.
			final String rColumn = RUtility.combineCharacters(getColumns());

			final String col = "col";
			final String rColumnVar = inputVar + "[, " + col + "]";

			scriptBuilder.appLnInd("for (col in " + rColumn + ") {");

			final String naCondition = "is.na(" + rColumnVar + ")";

			if (getValue(CREATE_FLAG)) {
				// The flag name is built in R at run time, so column "b" with suffix "_NA" becomes
				// "b_NA".
				scriptBuilder.appendLn(
						RUtility.assign(outputVar + "[, paste(" + col + ", " + quote(naFlagSuffix) + ", sep=\"\")]", "ifelse(" + naCondition + ", 1, 0)"));
			}

			// This uses the same with/drop=FALSE pattern as the single-column rule, repeated for
			// each column in the loop.
			scriptBuilder.appendLn(RUtility.assign(outputVar + "[" + naCondition + ", " + col + "]",
					"with(" + inputVar + "[" + naCondition + ", , drop=FALSE], " + getValue(NA_VALUE) + ")"));

			// This closes the R loop and restores the indentation that appLnInd opened.
			scriptBuilder.unind_Ln("}");
			break;
		}
	}
}
