/*
 * Generates one R assignment that keeps or drops the named columns of a data frame. The data
 * frame, the output name, the include/exclude choice and the column list are keys that are either
 * filled in the form or imported from dragged R objects. getRScript reads those keys and writes
 * the script. getNewRObjects reports the object that script assigns to, and getWidgetNode lays out
 * the form beside a preview view and a script view.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.keyvalue.SplitPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.ViewWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.node.ui.OpRScriptView;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.RColumnFilterPreviewView;
import com.cysalix.rflow.ui.app.r.object.RObjectFlavor;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * データフレームの列を、指定した列名を元に選択または除外します。
 */
@Deprecated
public class RColumnFilter extends ROperation {

	public static final String TYPE_INCLUDE = "Include";
	public static final String TYPE_EXCLUDE = "Exclude";

	/**
	 * The data frame name; the column chooser below takes its completion list from the columns of
	 * whatever this key holds.
	 */
	public static final RChoiceKey KEY_DATA = RChoiceKey.builder("data", "Data")
			.setCompletionSupport(RChoiceProvider.globalDataFrames())
			.setRequired(true)
			.build();

	/**
	 * Left empty, the result is written back to the data frame itself; both getRScript and
	 * getNewRObjects fall back to KEY_DATA in that case.
	 */
	private static final RStrKey KEY_OUTPUT = RStrKey.builder("output", "Output")
			.setEmptyMessage("(overwrite)")
			.build();

	public static final RadioButtonKey KEY_TYPE = RadioButtonKey.builder("type", "Type")
			.setValues(TYPE_INCLUDE, TYPE_EXCLUDE)
			.build();

	private static final RChoiceKey COL_LIST = RChoiceKey.builder("column", "Column")
			.setCompletionSupport(RChoiceProvider.columns(KEY_DATA, false))
			.setRequired(true)
			.build();

	/**
	 * One-column table of column names; getColumns reads its first column and skips blank rows.
	 */
	public static final RTableKey KEY_LIST = RTableKey.builder("list", "Column", COL_LIST)
			.setUiControls(GeneralTableModel.UI_DEFAULT)
			.setEmptyMessage("Choose columns.\nYou can also choose columns by clicking checkbox in preview.")
			.build();

	@Override
	protected void initKeys() {
		registerKeys(new Key[] { KEY_DATA, KEY_OUTPUT, KEY_TYPE, KEY_LIST });
	}

	@Override
	public String getDefaultTitle() {
		return Messages.getString("Node.R.column_filter");
	}

	@Override
	public String getOpClass() {
		return "transform";
	}

	public String getData() {
		return getValue(KEY_DATA);
	}

	@Override
	protected void importValues(Transferable t) {
		// Nothing is imported when the transfer carries no R objects.
		List<RObject> objects = RObjectFlavor.get(t);
		if (CollectionUtils.isEmpty(objects)) return;

		RObject o = objects.get(0);
		RObject parent = o.getParent();
		// An object with no parent is taken as the data frame itself, so only KEY_DATA is set and
		// the column list is left alone.
		if (parent == null) {
			putValue(KEY_DATA, o.getFullName(false));
		} else {
			// Otherwise the dragged objects are treated as columns: the first one's parent becomes
			// the data frame and every dragged object's name is appended as a row, so earlier rows
			// are kept.
			putValue(KEY_DATA, parent.getFullName(false));

			GeneralTableModel m = getValue(KEY_LIST);
			for (RObject obj : objects) {
				m.addNewRow(obj.getName(false));
			}
		}
	}

	public List<String> getColumns() {
		GeneralTableModel m = getValue(KEY_LIST);
		List<String> columns = new ArrayList<>();
		for (int i = 0; i < m.getRowCount(); i++) {
			String col = (String) m.getValueAt(i, 0);
			// Rows whose cell is null or empty are skipped, so an unfinished row adds nothing to
			// the generated vector.
			if (!StringUtils.isEmpty(col)) {
				columns.add(col);
			}
		}
		return columns;
	}

	@Override
	public String getRScript(boolean visualizationOnly, boolean test, PreviewOption option) throws Exception {
		String data = getValue(KEY_DATA);
		String output = getValue(KEY_OUTPUT);
		if (StringUtils.isEmpty(output)) output = data;
		String type = getValue(KEY_TYPE);
		List<String> columns = getColumns();

		StringBuilder b = new StringBuilder();
		b.append(output + " <- ");
		// Include indexes the data frame by the name vector, e.g. data df and columns a, b give df
		// <- df[<vector of "a","b">], which also sets the column order to the list order.
		if (type.equals(TYPE_INCLUDE)) {
			b.append(data + "[");
			b.append(RUtility.combineCharacters(columns));
			b.append("]");
		} else {
			// Exclude cannot index by names, so it builds a logical mask instead: df <-
			// df[!(names(df) %in% <vector>)] keeps every column whose name is not listed.
			b.append(data + "[!(");
			b.append("names(" + data + ") %in% ");
			b.append(RUtility.combineCharacters(columns));
			b.append(")]");
		}
		return b.toString();
	}

	@Override
	protected String[] getNewRObjects() {
		// Unlike getRScript this also treats a whitespace-only output as empty.
		String output = StringUtils.defaultIfBlank(getValue(KEY_OUTPUT), getValue(KEY_DATA));
		return new String[] { output };
	}

	@Override
	public WidgetNode getWidgetNode(ViewOptions option) {
		WidgetNode content = getContentWidgetNode(option);

		// The wizard splits vertically, 60% form above the preview and script tabs; otherwise Main
		// puts the scalar keys beside the column table at a 30% split.
		if (option.isWizard()) {
			WidgetNode tab = new TabPaneWidgetNode()
					.add(new ViewWidgetNode(RColumnFilterPreviewView.class))
					.add(new ViewWidgetNode(OpRScriptView.class));

			SplitPaneWidgetNode n = new SplitPaneWidgetNode(true, 0.6f);
			n.add(content);
			n.add(tab);

			return n;
		} else {
			return new TabPaneWidgetNode()
					.addTab("Main", new SplitPaneWidgetNode(false, 0.3f)
							.addElements(
									new PanelWidgetNode().addKeys(KEY_DATA,
											KEY_OUTPUT,
											KEY_TYPE))
							.addElements(new PanelWidgetNode().addKeys(KEY_LIST)))
					.add(new ViewWidgetNode(OpRScriptView.class));
		}
	}
}
