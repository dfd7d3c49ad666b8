/*
 * Turns one categorical column of a data frame into one indicator column per category, holding 1/0
 * or TRUE/FALSE. The categories are either every level of the column or a user-chosen list. That
 * list can also be extended from outside through setValue. The data frame name arrives in the
 * hidden KEY_DATA through the "r.input" value link, and getScript builds the R code around it. The
 * indicator matrix and its column names are computed inside an R local() block, and only the
 * resulting columns are written into the data frame.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.HasValueLink;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueSetter;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * カテゴリ変数を TRUE/FALSE などのダミー変数に変換します。
 */
@Deprecated
public class RCreateDummy extends ROperation implements ValueSetter, HasValueLink, RAddColumnEntry {

	private static final String TARGET_ALL = "all";
	private static final String TARGET_CHOOSE = "choose";

	private static final String VALUE_ONE_ZERO = "1_0";
	private static final String VALUE_TRUE_FALSE = "true_false";

	/**
	 * Naming modes: the category value alone, or the source column name placed before or after it
	 * with a separator.
	 */
	private static final String NAME_VALUE = "value";
	private static final String NAME_AUTO_PREFIX = "prefix";
	private static final String NAME_AUTO_SUFFIX = "suffix";

	private static final StrKey KEY_DATA = StrKey.builder("data")
			.setHidden(true)
			.build();

	private static final RChoiceKey KEY_COLUMN = RChoiceKey.builder("column", "Column")
			.setCompletionSupport(RChoiceProvider.columns(KEY_DATA, false))
			.setRequired(true)
			.build();

	private static final ChoiceKey KEY_TARGET = ChoiceKey.builder("target", "Target")
			.setValues(TARGET_ALL, TARGET_CHOOSE)
			.setLabels("All", "Choose")
			.build();

	/**
	 * Completion lists the levels of the column chosen in the "column" key of the data frame in
	 * the "data" key, matched by key name.
	 */
	private static final RChoiceKey COL_VALUE = RChoiceKey.builder("value", "Value")
			.setCompletionSupport(RChoiceProvider.levels("data", "column"))
			.build();

	/**
	 * Shown only when the target is "choose".
	 */
	private static final RTableKey KEY_TARGET_VALUES = RTableKey.builder("target_values", "Target Values", COL_VALUE)
			.setUiControls(GeneralTableModel.UI_DEFAULT2)
			.addVisibleKeyLink(KEY_TARGET, TARGET_CHOOSE)
			.build();

	private static final ChoiceKey KEY_VALUE = ChoiceKey.builder("value", "Value")
			.setValues(VALUE_ONE_ZERO, VALUE_TRUE_FALSE)
			.setLabels("0/1", "TRUE/FALSE")
			.build();

	private static final ChoiceKey KEY_NAME_AUTO_TYPE = ChoiceKey.builder("name_auto_type", "Name")
			.setValues(NAME_AUTO_PREFIX, NAME_AUTO_SUFFIX, NAME_VALUE)
			.setLabels("Prefix", "Suffix", "Value")
			.build();

	/**
	 * Hidden when columns are named by value alone, since no separator is used then.
	 */
	private static final StrKey KEY_NAME_SEPARATOR = StrKey.builder("name_separator", "Separator")
			.setDefaultValue("_")
			.addInvisibleKeyLink(KEY_NAME_AUTO_TYPE, NAME_VALUE)
			.build();

	@Override
	protected void initKeys() {
		registerKeys(new Key[] {
				KEY_COLUMN,
				KEY_TARGET,
				KEY_TARGET_VALUES,
				KEY_VALUE,
				KEY_NAME_AUTO_TYPE,
				KEY_NAME_SEPARATOR });
		registerKeys(new Key[] { KEY_DATA });
	}

	@Override
	public String getDefaultTitle() {
		return "Dummy";
	}

	@Override
	public String getSummary() {
		return "Dummy (" + getColumn() + ")";
	}

	@Override
	public String getDescription() {
		return "カテゴリ変数をTRUE/FALSEなどのダミー変数に変換します。";
	}

	@Override
	public String getSmallIconKey() {
		return "16/no_requirements.png";
	}

	private String getColumn() {
		return getValue(KEY_COLUMN);
	}

	/**
	 * The first element marks a match and the second a non-match; any setting other than
	 * TRUE/FALSE yields integer 1L/0L.
	 */
	private String getValuePair() {
		if (VALUE_TRUE_FALSE.equals(getValue(KEY_VALUE))) {
			return "c(TRUE, FALSE)";
		} else {
			return "c(1L, 0L)";
		}
	}

	private List<String> getTargetValues() {
		return getValue(KEY_TARGET_VALUES).getValues(COL_VALUE);
	}

	/**
	 * Returns an R expression, not a name: column and label are R variable names evaluated inside
	 * the generated block. With prefix, separator "_", column "color" and label "red",
	 * paste(column, labels[i], sep="_") gives "color_red". Any unlisted mode falls back to suffix.
	 */
	private String getName(String column, String label) {
		String sep = getValue(KEY_NAME_SEPARATOR);
		switch (getValue(KEY_NAME_AUTO_TYPE)) {
		case NAME_VALUE:
			return "as.character(" + label + ")";
		case NAME_AUTO_PREFIX:
			return "paste(" + column + ", " + label + ", sep=" + RUtility.quote(sep) + ")";
		case NAME_AUTO_SUFFIX:
		default:
			return "paste(" + label + ", " + column + ", sep=" + RUtility.quote(sep) + ")";
		}
	}

	@Override
	public String toString() {
		return getSummary();
	}

	@Override
	public WidgetNode getWidgetNode(ViewOptions option) {
		return super.getContentWidgetNode(option);
	}

	@Override
	public String getScript(String data) {
		ScriptBuilder b = new ScriptBuilder("\n");
		// local() keeps n, column, value, labels and x out of the caller's environment; only the
		// final matrix reaches temp.
		b.appendLn("temp <- local({");
		b.appendLn("n <- nrow(" + data + ")");
		b.appendLn("column <- " + RUtility.quote(getColumn()));
		b.appendLn("value <- " + getValuePair());
		// Chosen labels need not be levels of the column; a label with no matching rows still gets
		// a column of all non-match values.
		if (getValue(KEY_TARGET).equals(TARGET_CHOOSE)) {
			b.appendLn("labels <- " + RUtility.combine(getTargetValues()));
			// Every cell starts as the non-match value, and the loop then marks matching rows one
			// label at a time.
			b.appendLn("x <- matrix(value[2], n, length(labels))");
			b.appendLn("columnNames <- character()");
			b.appendLn("for (i in seq_along(labels)) {");
			b.appendLn("    x[, i][" + data + "[[column]] == labels[i]] <- value[1]");
			b.appendLn("    columnNames[i] <- " + getName("column", "labels[i]") + "");
			b.appendLn("}");
		} else {
			b.appendLn("cl <- as.factor(" + data + "[[column]])");
			b.appendLn("labels <- levels(cl)");
			b.appendLn("x <- matrix(value[2], n, length(labels))");
			// Column-major linear indexing marks each row's own level in one step: row r with
			// level k is cell r + n*(k-1). For n = 3, row 2 in level 2 is index 5, i.e. x[2, 2].
			b.appendLn("x[(1L:n) + n * (unclass(cl) - 1L)] <- value[1]");
			b.appendLn("columnNames <- character()");
			b.appendLn("for (i in seq_along(labels)) {");
			b.appendLn("    columnNames[i] <- " + getName("column", "labels[i]") + "");
			b.appendLn("}");
		}
		// Without column names, colnames(temp) would be NULL and the final assignment would have
		// no target columns.
		b.appendLn("dimnames(x) <- list(NULL, columnNames)");
		b.appendLn("x");
		b.appendLn("})");
		// Existing columns with the same names are overwritten; other columns are added.
		b.appendLn(data + "[,colnames(temp)] <- temp");

		return b.toString();
	}

	/**
	 * Only a List given for KEY_TARGET_VALUES is handled; other keys and values are ignored. Each
	 * element is appended as a new row by its toString() unless that string was already in the
	 * table, so existing rows are never removed.
	 */
	@Override
	public void setValue(Key<?> key, Object value) {
		if (key.equals(KEY_TARGET_VALUES)) {
			if (value instanceof List) {
				KeysTableModel m = getValue(KEY_TARGET_VALUES);
				Set<String> currentValues = new HashSet<>(getTargetValues());
				for (Object v : (List<?>) value) {
					String s = v.toString();
					if (!currentValues.contains(s)) {
						m.insertNewRow(m.getRowCount(), s);
					}
				}
			}
		}
	}

	@Override
	public String[] getValueLinkNames() {
		return new String[] { "r.input" };
	}

	@Override
	public Key<?> getValueLinkKey(String name) {
		if ("r.input".equals(name))
			return KEY_DATA;
		return null;
	}
}
