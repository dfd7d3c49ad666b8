/*
 * Cross-tabulates a data frame with R's xtabs over the chosen Group By columns and assigns the
 * result to the output variable, optionally turning counts into proportions with prop.table. The
 * output name follows the data name plus ".xtabs" until edited. Data frames or their columns can
 * be dropped in to fill the Data and Group By keys.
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
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

import java.awt.datatransfer.Transferable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RXTabs extends ROperation {
	private static final String TYPE_COUNT = "count";
	private static final String TYPE_RATIO = "ratio";
	private static final String TYPE_ROW_RATIO = "row_ratio";
	private static final String TYPE_COLUMN_RATIO = "column_ratio";
	
	private static final RChoiceKey DATA = RChoiceKey.builder("data", "Data")
			.setCompletionSupport(RChoiceProvider.globalDataFrames())
			.setRequired(true)
			.setPreviewFunction(DATA_PREVIEW)
			.build();
	/**
	 * Auto-linked to DATA, so it is recomputed from the data name by getAutoValue.
	 */
	private static final RStrKey OUTPUT = RStrKey.builder("_output", "Output")
			.setAutoValueLink(DATA).setRequired(true).setOutput(true)
			.build();
	private static final RChoiceKey COLUMN = RChoiceKey.builder("column", "Column")
			.setCompletionSupport(RChoiceProvider.columns(DATA.getId(), true))
			.build();
	private static final RTableKey COLUMNS = RTableKey.builder("columns", "Group By", COLUMN)
			.setUiControls(GeneralTableModel.UI_DEFAULT2)
			.setRequired(true).setDefaultRowPredicate().build();
	private static final ChoiceKey TYPE = ChoiceKey.builder("type", "Type")
			.setValues(TYPE_COUNT, TYPE_RATIO, TYPE_ROW_RATIO, TYPE_COLUMN_RATIO)
			.setLabels("Sum", "Ratio", "Row Ratio", "Column Ratio")
			.build();
	private static final RTableKey ADVANCED = argsKey("xtabs");

	@Override
	public Version getVersion() {
		return new Version(0, 1, 0, 1);
	}

	@Override
	protected void initKeys() {
		registerKeys(DATA, OUTPUT, COLUMNS, TYPE, ADVANCED);
	}

	@Override
	protected String getDefaultTitle() {
		return "Cross Tabulation";
	}

	@Override
	public String getOpClass() {
		return "summary";
	}

	@Override
	public Object getAutoValue(Key<?> key) {
		if (OUTPUT.equals(key)) {
			return suffix(getValue(DATA), ".xtabs");
		}
		return super.getAutoValue(key);
	}

	@Override
	public boolean canImport(Transferable t) {
		return isDataOrColumns(t, DATA);
	}

	@Override
	protected void importValues(Transferable t) {
		importDataOrColumns(t, DATA, COLUMNS, 0, true);
	}

	@Override
	protected WidgetNode getContentWidgetNode(ViewOptions options) {
		return new TabPaneWidgetNode()
				.addTabWithElements("Main", DATA, OUTPUT, COLUMNS)
				.addTabWithElements("Options", TYPE)
				.addTabWithElements("Advanced", ADVANCED);
	}

	@Override
	public String getRScript(boolean preview, boolean export, PreviewOption previewOption) throws Exception {
		String formula = "";
		// Only valid column entries are used, so columns a and b give the formula "~ a + b".
		List<String> columns = getValue(COLUMNS).getValidValues(COLUMN);
		if (!columns.isEmpty()) {
			formula = "~ " + StringUtils.join(columns, " + ");
		}
		String script = RUtility.function("xtabs", getArgs(ADVANCED), "data", getValue(DATA), "formula", formula);

		switch (getValue(TYPE)) {
		// TYPE_COUNT and any unmatched value both assign the plain xtabs counts.
		case TYPE_COUNT:
		default:
			return RUtility.assign(getValue(OUTPUT), script);
		case TYPE_RATIO:
			// prop.table without a margin divides each cell by the grand total; margin 1 makes
			// each row sum to 1 and margin 2 makes each column sum to 1.
			return RUtility.assignFunction(getValue(OUTPUT), "prop.table", "", script);
		case TYPE_ROW_RATIO:
			return RUtility.assignFunction(getValue(OUTPUT), "prop.table", "", script, "margin", "1");
		case TYPE_COLUMN_RATIO:
			return RUtility.assignFunction(getValue(OUTPUT), "prop.table", "", script, "margin", "2");
		}
	}
}
