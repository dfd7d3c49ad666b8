/*
 * Builds data.table R code that groups a data frame by key columns and computes named summaries.
 * getGroupColumns turns each row of the columns table into a "name = expression" string.
 * getRScript puts those strings into list(...) and the key columns into by = list(...). It then
 * converts the result back to a data frame and assigns it to the output name.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RPackage;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class RGroupBy extends ROperation {

	private static final String TYPE_SUM = "sum";
	private static final String TYPE_AVERAGE = "ave";
	private static final String TYPE_MIN = "min";
	private static final String TYPE_MAX = "max";
	private static final String TYPE_COUNT = "count";
	private static final String TYPE_CUSTOM = "custom";

	private static final RChoiceKey KEY_DATA = RChoiceKey.builder("data", "Data")
			.setCompletionSupport(RChoiceProvider.globalDataFrames()).setRequired(true)
			.setPreviewFunction(DATA_PREVIEW).build();
	/**
	 * Required and has no automatic value, so the user must name the result.
	 */
	private static final RStrKey KEY_OUTPUT = RStrKey.builder("output", "Output").setRequired(true).build();
	private static final RChoiceKey COL_KEY_COLUMN = RChoiceKey.builder("key_column", "Key Column")
			.setCompletionSupport(RChoiceProvider.columns(KEY_DATA, true)).build();
	/**
	 * Each row names one grouping column, and the names are joined in row order into the by list.
	 */
	private static final RTableKey KEY_GROUP_KEY = RTableKey
			.builder("keys", "Key Columns", COL_KEY_COLUMN)
			.setUiControls(GeneralTableModel.UI_DEFAULT2).build();
	private static final ChoiceKey COL_TYPE = ChoiceKey.builder("type", "Type")
			.setValues(TYPE_SUM, TYPE_AVERAGE, TYPE_MIN, TYPE_MAX, TYPE_COUNT, TYPE_CUSTOM)
			.setLabels("Sum", "Average", "Min", "Max", "Count", "Custom").build();
	private static final RChoiceKey COL_COLUMN = RChoiceKey.builder("column", "Column")
			.setCompletionSupport(RChoiceProvider.columns(KEY_DATA, true)).build();
	private static final StrKey COL_NAME = StrKey.builder("name", "Name").build();
	/**
	 * Each row gives one output column: a source column, an aggregation type and the result name.
	 */
	private static final RTableKey KEY_GROUP_COLUMN = RTableKey.builder("columns", "Columns",
			COL_COLUMN, COL_TYPE, COL_NAME)
			.setUiControls(GeneralTableModel.UI_DEFAULT2).build();

	@Override
	public RPackage[] getRPackages() {
		// The generated code calls data.table::data.table, so the node declares the data.table
		// package.
		return new RPackage[] { new RPackage("data.table", true, false) };
	}

	@Override
	protected void initKeys() {
		registerKeys(KEY_DATA, KEY_OUTPUT, KEY_GROUP_COLUMN, KEY_GROUP_KEY);
	}

	@Override
	public String getDefaultTitle() {
		return Messages.getString("Node.R.group_by");
	}

	@Override
	public String getOpClass() {
		return "summary";
	}

	/**
	 * An empty table gives an empty list, so the generated code has an empty list() of summaries.
	 */
	private List<String> getGroupColumns() {
		final KeysTableModel table = getValue(KEY_GROUP_COLUMN);
		final List<String> summaryParams = new ArrayList<>();
		for (KeysTableRow row : table) {
			final String name = row.getValue(COL_NAME);
			final String type = row.getValue(COL_TYPE);
			final String column = row.getValue(COL_COLUMN);
			String funName = "";
			// Only the four numeric types map to a function name; count and custom leave funName
			// empty and are handled below.
			switch (type) {
			case TYPE_SUM:
				funName = "sum";
				break;
			case TYPE_AVERAGE:
				funName = "mean";
				break;
			case TYPE_MIN:
				funName = "min";
				break;
			case TYPE_MAX:
				funName = "max";
				break;
			}
			if (funName.isEmpty()) {
				// Count ignores the column and uses data.table's .N row count, e.g. "n = .N".
				if (type.equals(TYPE_COUNT)) {
					summaryParams.add(name + " = .N");
				} else {
					// Custom, or any type not matched above, writes the column value verbatim,
					// e.g. "x2 = x".
					summaryParams.add(name + " = " + column);
				}
			} else {
				// Example: name "total", type sum and column "x" give "total = sum(x)".
				summaryParams.add(name + " = " + funName + "(" + column + ")");
			}
		}
		return summaryParams;
	}

	@Override
	public String getRScript(boolean preview, boolean allowStdOut, PreviewOption option) throws Exception {
		final String data = getValue(KEY_DATA);
		final String output = getValue(KEY_OUTPUT);
		final List<String> keyColumns = getValue(KEY_GROUP_KEY).getValues(COL_KEY_COLUMN);
		final List<String> summaryParams = getGroupColumns();

		final StringBuilder sb = new StringBuilder();
		// Example: data df, output out, key g and one summary "total = sum(x)" give "out <-
		// as.data.frame(data.table::data.table(df)[, list(total = sum(x)), by = list(g)])".
		sb.append(output + " <- as.data.frame(data.table::data.table(" + data + ")[");
		sb.append(", list(" + StringUtils.join(summaryParams, ", ") + ")");
		sb.append(", by = list(" + StringUtils.join(keyColumns, ", ") + ")");
		sb.append("])");
		return sb.toString();
	}
}
