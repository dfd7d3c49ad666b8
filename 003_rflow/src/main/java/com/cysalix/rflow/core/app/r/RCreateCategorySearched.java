/*
 * Adds a column to a data frame whose value for each row comes from the first matching condition
 * in a table of condition/value pairs, falling back to a default. The data frame name is not
 * edited but arrives in the hidden KEY_DATA through the "r.input" value link. That name also
 * drives column completion in both table columns. getScript receives the data frame expression,
 * validates the default and emits the R lines that fill a temporary vector and assign it as the
 * new column.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.base.ConfigException;
import com.cysalix.rflow.core.common.keyvalue.HasValueLink;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * x > 0 ならば TRUE など、条件式を指定します。
 */
@Deprecated
public class RCreateCategorySearched extends ROperation implements HasValueLink, RAddColumnEntry {

	/**
	 * Hidden key filled through the "r.input" value link, not by the user.
	 */
	private static final StrKey KEY_DATA = StrKey.builder("data")
			.setHidden(true)
			.build();

	private static final RStrKey KEY_OUTPUT = RStrKey.builder("output", "Name")
			.setRequired(true)
			.build();

	/**
	 * Both the condition and the value are raw R expressions; column names can be used bare
	 * because the script evaluates the condition inside with().
	 */
	private static final RStrKey COL_CONDITION = RStrKey.builder("condition", "Condition")
			.setCompletionSupport(RChoiceProvider.columns(KEY_DATA, true))
			.setMultiLine(true)
			.build();

	private static final RStrKey COL_VALUE = RStrKey.builder("value", "Value")
			.setCompletionSupport(RChoiceProvider.columns(KEY_DATA, true))
			.build();

	private static final RTableKey KEY_CATEGORY = RTableKey.builder("category", "Category", COL_CONDITION, COL_VALUE)
			.setUiControls(GeneralTableModel.UI_DEFAULT2)
			.build();

	private static final RStrKey KEY_DEFAULT_VALUE = RStrKey.builder("default_value", "Default Value")
			.setRequired(true)
			.build();

	@Override
	protected void initKeys() {
		// KEY_DATA is registered after the visible keys.
		registerKeys(new Key[] { KEY_OUTPUT, KEY_CATEGORY, KEY_DEFAULT_VALUE });
		registerKeys(new Key[] { KEY_DATA });
	}

	@Override
	public String getDefaultTitle() {
		return "Categorize";
	}

	@Override
	public String getSummary() {
		return "Categorize";
	}

	@Override
	public String getDescription() {
		return "x > 0 ならば TRUE など、条件式を指定します。";
	}

	@Override
	public String getSmallIconKey() {
		return "16/small_tiles.png";
	}

	public String getOutput() {
		return getValue(KEY_OUTPUT);
	}

	public String getDefaultValue() {
		return getValue(KEY_DEFAULT_VALUE);
	}

	/**
	 * Flattens the table into alternating entries, condition then value, so the list always has an
	 * even length of two per row; getScript walks it in steps of two.
	 */
	public List<String> getValuePairs() {
		List<String> list = new ArrayList<>();
		for (KeysTableRow row : getValue(KEY_CATEGORY)) {
			String condition = row.getValue(COL_CONDITION);
			String value = row.getValue(COL_VALUE);
			list.add(condition);
			list.add(value);
		}
		return list;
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
	public String getScript(String data) throws ConfigException {
		ScriptBuilder b = new ScriptBuilder("\n");

		String defaultValue = getDefaultValue();
		// An empty default aborts generation with a ConfigException naming the key, since rep()
		// needs a value to start from.
		if (StringUtils.isEmpty(defaultValue))
			throw ConfigException.empty(KEY_DEFAULT_VALUE.getTitle());

		// Every row starts with the default, so rows matching no condition keep it.
		b.appendLn("temp <- rep(" + defaultValue + ", nrow(" + data + "))");

		// 先頭の条件が優先されるよう、末尾から順に代入する
		List<String> pairs = getValuePairs();
		// With pairs [c1, v1, c2, v2], i is 3 then 1, emitting c2 then c1, so a row matching both
		// ends up with v1.
		for (int i = pairs.size() - 1; i >= 0; i -= 2) {
			String condition = pairs.get(i - 1);
			String value = pairs.get(i);
			b.appendLn("temp[with(" + data + ", " + condition + ")] <- " + value);
		}
		// Adds the column, or replaces it if the name already exists.
		b.appendLn(data + "$" + getOutput() + " <- temp");
		return b.toString();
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
