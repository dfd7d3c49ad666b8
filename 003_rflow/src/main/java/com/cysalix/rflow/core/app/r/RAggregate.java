/*
 * Builds an R aggregate() call that summarizes a data frame by group. It writes the result to an
 * output variable named after the input by default. The formula is "targets ~ group columns", and
 * the FUN argument follows the chosen summary type. Count mode swaps the targets for a row-index
 * column and uses length. updateVersion moves settings from the obsolete single TARGET key into
 * the TARGETS table.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.SplitPaneWidgetNode;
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

public class RAggregate extends ROperation {
	private static final String TYPE_SUM = "sum";
	private static final String TYPE_AVERAGE = "ave";
	private static final String TYPE_MEDIAN = "median";
	private static final String TYPE_MIN = "min";
	private static final String TYPE_MAX = "max";
	private static final String TYPE_COUNT = "count";

	private static final RChoiceKey DATA = RChoiceKey.builder("data", "Data")
			.setCompletionSupport(RChoiceProvider.globalDataFrames())
			.setRequired(true)
			.setPreviewFunction(DATA_PREVIEW)
			.build();
	
	/**
	 * Defaults to a name derived from DATA; see getAutoValue.
	 */
	private static final RStrKey OUTPUT = RStrKey.builder("output", "Output")
			.setAutoValueLink(DATA)
			.setRequired(true)
			.setOutput(true)
			.build();
	
	private static final ChoiceKey TYPE = ChoiceKey.builder("type", "Type")
			.setValuesAndLabels(TYPE_SUM, "Sum",
					TYPE_AVERAGE, "Average",
					TYPE_MEDIAN, "Median",
					TYPE_MIN, "Min",
					TYPE_MAX, "Max",
					TYPE_COUNT, "Count")
			.build();
	
	/**
	 * Obsolete single-target key, still registered so values from older saves can load and be
	 * moved into TARGETS.
	 */
	private static final RChoiceKey TARGET = RChoiceKey.builder("target", "Target")
			.setCompletionSupport(RChoiceProvider.columns(DATA, true))
			.setRequired(true)
			.setObsolete(true)
			.build();
	
	private static final RChoiceKey COL_TARGET = RChoiceKey.builder("col_target", "Target")
			.setCompletionSupport(RChoiceProvider.columns(DATA, true))
			.setRequired(true)
			.build();
	
	/**
	 * Hidden when the type is "count", because count mode builds its own left-hand side.
	 */
	private static final RTableKey TARGETS = RTableKey.builder("targets", "Target", COL_TARGET)
			.setUiControls(GeneralTableModel.UI_DEFAULT2)
			.setDefaultRowPredicate()
			.addInvisibleKeyLink(TYPE, "count")
			.build();
	
	private static final RChoiceKey COLUMN = RChoiceKey.builder("column", "Column")
			.setCompletionSupport(RChoiceProvider.columns(DATA.getId(), true))
			.build();
	
	private static final RTableKey COLUMNS = RTableKey.builder("columns", "Group By", COLUMN)
			.setUiControls(GeneralTableModel.UI_DEFAULT2)
			.setDefaultRowPredicate()
			.build();
	
	/**
	 * Extra arguments for aggregate, edited on the Advanced tab.
	 */
	private static final RTableKey ADVANCED = argsKey("stats:::aggregate.formula", "aggregate", "x", "FUN");
	
	@Override
	public Version getVersion() {
		// Settings older than "0.1" are migrated by updateVersion.
		return new Version(0, 2, 0);
	}
	
	@Override
	public void updateVersion(Version previous) {
		// Files from 0.0.x kept one target in TARGET, so it is appended as a row of TARGETS.
		if(previous.isOlderThan("0.1")) {
			// change from v0.0.x
			getValue(TARGETS).addNewRow(getValue(TARGET));
		}
	}

	@Override
	protected void initKeys() {
		registerKeys(DATA, OUTPUT, TYPE, TARGETS, COLUMNS, ADVANCED, TARGET);
	}

	@Override
	public String getDefaultTitle() {
		return "Aggregate";
	}

	@Override
	public String getOpClass() {
		return "transform";
	}
	
	@Override
	public boolean canImport(Transferable t) {
		return isDataOrColumns(t, DATA);
	}

	@Override
	protected void importValues(Transferable t) {
		importDataOrColumns(t, DATA, TARGETS, 0, true);
	}
	
	@Override
	public Object getAutoValue(Key<?> key) {
		if(OUTPUT.equals(key)) {
			// Data frame "sales" gives the output name "sales.aggregate" via suffix().
			return suffix(getValue(DATA), ".aggregate");
		}
		return super.getAutoValue(key);
	}

	/**
	 * For example, with type "ave", targets [price, qty] and group columns [region, year], the
	 * formula is "cbind(price, qty) ~ region + year" and FUN is "mean". With no group columns the
	 * right-hand side is "1".
	 */
	@Override
	public String getRScript(boolean forPreview, boolean forRun, PreviewOption option) throws Exception {
		List<String> columnList = getValue(COLUMNS).getValidValues(COLUMN);
		
		String f = "";
		
		if(getValue(TYPE).equals(TYPE_COUNT)) {
			// Count mode uses a row-index column n, so length() counts the rows in each group,
			// e.g. "cbind(n = 1:nrow(sales)) ~ region".
			f = "cbind(n = 1:nrow("+ getValue(DATA) +")) ";
		} else {
			List<String> targets = getValue(TARGETS).getValidValues(COL_TARGET);
			// With no valid targets the formula starts directly with "~ ".
			if(!targets.isEmpty()) {
				if(targets.size() == 1) {
					f = targets.get(0);
				} else {
					f = "cbind(" + StringUtils.join(targets, ", ") + ")";
				}
				f += " ";
			}
		}
		
		f += "~ ";
		f += columnList.isEmpty() ? "1" : StringUtils.join(columnList, " + ");
		
		// Pairs the formula with an empty argument name, followed by data and FUN, and adds the
		// ADVANCED arguments.
		return RUtility.assignFunction(getValue(OUTPUT), "aggregate",
				getArgs(ADVANCED),
				"", f,
				"data", getValue(DATA),
				"FUN", getFunctionOfType());
	}
	
	/**
	 * Maps each type to the R function passed as FUN. "ave" becomes "mean" and "count" becomes
	 * "length"; an unknown value throws.
	 */
	private String getFunctionOfType() {
		switch(getValue(TYPE)) {
		case TYPE_SUM:
			return "sum";
		case TYPE_AVERAGE:
			return "mean";
		case TYPE_MEDIAN:
			return TYPE_MEDIAN;
		case TYPE_MIN:
			return TYPE_MIN;
		case TYPE_MAX:
			return TYPE_MAX;
		case TYPE_COUNT:
			return "length";
		default:
			throw new RuntimeException("Unsupported type: " + getValue(TYPE));
		}
	}

	@Override
	protected WidgetNode getContentWidgetNode(ViewOptions viewOptions) {
		// Puts the data, output, type and targets beside the group-by table in a half-and-half
		// split.
		return new TabPaneWidgetNode()
				.addTabWithElements("Main",
						new SplitPaneWidgetNode(false, 0.5f).setGrowY(true)
								.addElements(new PanelWidgetNode()
										.addElements(DATA, OUTPUT, TYPE, TARGETS),
									new PanelWidgetNode()
										.addElements(COLUMNS)))
				.addTabWithElements("Advanced", ADVANCED);
	}
}
