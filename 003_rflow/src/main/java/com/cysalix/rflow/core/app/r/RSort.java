/*
 * Generates an R script that reorders a data frame's rows by one or more columns, as df[with(df,
 * order(...)), ], and assigns the result to the output name. Table rows with an empty column are
 * skipped. When every order is descending, the script uses decreasing = TRUE; otherwise each
 * descending column is negated through -xtfrm. In wizard views the editor sits beside a sort
 * preview and the script view. updateVersion sets the output name for nodes from before version
 * 0.1.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.ViewWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.core.util.ArgsList;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.node.ui.OpRScriptView;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.RSortPreviewView;

import java.awt.datatransfer.Transferable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RSort extends ROperation {

	public static final String ORDER_ASCENDING = "ASC";
	public static final String ORDER_DESCENDING = "DESC";

	public static final RChoiceKey DATA = RChoiceKey.builder("data", "Input")
		.setCompletionSupport(RChoiceProvider.globalDataFrames())
		.setRequired(true)
		.build();

	private static final RStrKey OUTPUT = RStrKey.builder("output", "Output")
		.setAutoValueLink(DATA)
		.setRequired(true)
		.setOutput(true)
		.build();

	public static final RChoiceKey COL_COLUMN = RChoiceKey.builder("column", "Column")
		.setCompletionSupport(RChoiceProvider.columns(DATA, true))
		.setRequired(true)
		.build();

	public static final ChoiceKey COL_ORDER = ChoiceKey.builder("order", "Order")
		.setValues(ORDER_ASCENDING, ORDER_DESCENDING)
		.setLabels("Ascending", "Descending")
		.setDefaultValue(ORDER_ASCENDING)
		.showValueAndLabel(true)
		.build();

	/**
	 * Sort table of (column, order) rows; rows with an empty column are left out through
	 * isRowValid.
	 */
	public static final RTableKey COLUMN = RTableKey.builder("column", "Sort By",
			COL_COLUMN, COL_ORDER)
		.setUiControls(GeneralTableModel.UI_DEFAULT)
		.setRowPredicate(RSort::isRowValid)
		.build();

	@Override
	public Version getVersion() {
		return new Version(0,1,0);
	}

	@Override
	protected void initKeys() {
		registerKeys(
			DATA,
			OUTPUT,
			COLUMN
		);
	}

	@Override
	public String getDefaultTitle() {
		return "Sort";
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
	public String getRScript(boolean preview, boolean complete,
		PreviewOption previewOption) throws Exception {

		String dataName = getValue(DATA);
		// dataName indexes the rows outside, while data, derived for the preview option, is what
		// with evaluates the columns in.
		String data = data(dataName, previewOption);
		KeysTableModel table = getValue(COLUMN);

		List<KeysTableRow> rows = table.validRows(RSort::isRowValid);
		// Nothing to sort by, so the output is a plain assignment of the data.
		if (rows.isEmpty())
			return RUtility.assign(getValue(OUTPUT), data);

		StringBuilder script = new StringBuilder();
		script.append(dataName + "[with(" + data + ", order(");
		//Add arguments - columns
		boolean allColumnsAreDescending = true;
		// Scans every table row, including rows with an empty column, and stops at the first order
		// that is not descending.
		for (int i = 0; i < table.getRowCount(); i++) {
			String order = (String) table.getValueAt(i, 1);
			if (!order.equals(ORDER_DESCENDING)) {
				allColumnsAreDescending = false;
				break;
			}
		}
		ArgsList argsList = new ArgsList();
		for (KeysTableRow row : rows) {
			String column = row.getValue(COL_COLUMN);
			boolean desc = row.getValue(COL_ORDER).equals(ORDER_DESCENDING);
			// Orders (ASC, DESC) on a and b give order(a, -xtfrm(b)); xtfrm turns each column into
			// a numeric key so negation also works for character or factor columns.
			if (!allColumnsAreDescending && desc) {
				//Multiple columns with mixed order
				argsList.add("-xtfrm(" + column + ")");
			} else {
				argsList.add(column);
			}
		}
		// Orders (DESC, DESC) give order(a, b, decreasing = TRUE).
		if (allColumnsAreDescending) {
			//Add argument when ALL columns are set to descending
			argsList.add("decreasing = TRUE");
		}
		script.append(StringUtils.join(argsList, ", "));
		// The empty column index after the comma keeps all columns, so only the row order changes.
		script.append(")), ]");
		return RUtility.assign(getValue(OUTPUT), script.toString());
	}

	@Override
	public boolean canImport(Transferable transferable) {
		return isDataOrColumns(transferable, DATA);
	}

	@Override
	protected void importValues(Transferable transferable) {
		importDataOrColumns(transferable, DATA, COLUMN, 0, true);
	}

	@Override
	public WidgetNode getWidgetNode(ViewOptions options) {

		WidgetNode contentNode = getContentWidgetNode(options);

		// In wizard views the main tab is paired with the preview and script views in a split
		// pane.
		if (options.isWizard()) {

			TabPaneWidgetNode tabs1 = new TabPaneWidgetNode();
			tabs1.addTab("Main", contentNode);

			WidgetNode tabs2 = new TabPaneWidgetNode()
				.add(new ViewWidgetNode(RSortPreviewView.class))
				.add(new ViewWidgetNode(OpRScriptView.class));

			return createSplitPaneWidgetNode()
				.add(tabs1)
				.add(tabs2);

		} else {
			return super.getWidgetNode(options);
		}

	}

	@Override
	public void updateVersion(Version oldVersion) {
		// For nodes older than 0.1, an empty output takes the input name; otherwise the auto link
		// to DATA is switched off so the saved output name stays.
		if (oldVersion.isOlderThan("0.1")) {
			if (StringUtils.isEmpty(getValue(OUTPUT))) {
				String input = getValue(DATA);
				putValue(OUTPUT, input);
			} else {
				putValue(OUTPUT.getAutoValueLinkKey(), Boolean.FALSE);
			}
		}
	}

	/**
	 * A row counts only when a column has been chosen.
	 */
	private static boolean isRowValid(KeysTableRow row) {
		String column = row.getValue(COL_COLUMN);
		return !column.isEmpty();
	}

}
