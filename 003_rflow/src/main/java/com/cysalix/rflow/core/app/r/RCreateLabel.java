/*
 * Generates an R snippet that recodes a single data-frame column through a table of old→new value
 * pairs. It writes the result to a named output column, or back over the input column. getScript
 * starts from either a default value repeated for every row or a copy of the column. It then
 * applies one replacement per complete table row and finally assigns the result. setValue merges
 * values received through the value link into the table as new rows with an empty new value.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.HasValueLink;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueSetter;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class RCreateLabel extends ROperation implements ValueSetter, HasValueLink, RAddColumnEntry {
	
	/**
	 * Hidden key holding the data name; it is the target of the "r.input" link and drives column
	 * completion for KEY_INPUT.
	 */
	private static final StrKey KEY_DATA = StrKey
			.builder("data")
			.setHidden(true)
			.build();
	private static final RChoiceKey KEY_INPUT = RChoiceKey
			.builder("input", "Column")
			.setCompletionSupport(RChoiceProvider.columns(KEY_DATA, true))
			.setRequired(true)
			.build();
	/**
	 * Left empty, getOutput falls back to the input column, so the recoded values replace the
	 * original.
	 */
	private static final RStrKey KEY_OUTPUT = RStrKey
			.builder("output", "Name")
			.setEmptyMessage("(overwrite)")
			.build();

	private static final RChoiceKey COL_VALUE = RChoiceKey
			.builder("value", "Value")
			.setCompletionSupport(RChoiceProvider.levels("data", "input"))
			.build();
	private static final RStrKey COL_NEW_VALUE = RStrKey
			.builder("new_value", "New Value")
			.build();
	private static final RTableKey KEY_CATEGORY = RTableKey
			.builder("category", "Category", COL_VALUE, COL_NEW_VALUE)
			.setUiControls(GeneralTableModel.UI_DEFAULT2)
			.build();
	/**
	 * Raw R expression; when empty, values not listed in the table keep their original value
	 * instead of this default.
	 */
	private static final RStrKey KEY_DEFAULT_VALUE = RStrKey
			.builder("default_value", "Default Value")
			.setEmptyMessage("(as is)")
			.build();
	
	public RCreateLabel(){
	}
	
	@Override
	protected void initKeys() {
		registerKeys(
				KEY_INPUT,
				KEY_OUTPUT,
				KEY_CATEGORY,
				KEY_DEFAULT_VALUE
		);
		registerKeys(
				KEY_DATA
		);
	}

	@Override
	public String getDefaultTitle() {
		return "Label";
	}

	@Override
	public String getSummary() {
		return "Label (" + getColumn() + ")";
	}

	@Override
	public String getDescription() {
		return "1/0をYes/Noに変換するなど、値の置換を行います。";
	}

	@Override
	public String getSmallIconKey() {
		return "16/large_tiles.png";
	}

	public String getColumn() {
		return getValue(KEY_INPUT);
	}
	
	public String getOutput() {
		String str = getValue(KEY_OUTPUT);
		if(StringUtils.isEmpty(str)){
			return getColumn();
		}else{
			return str;
		}
	}
	
	public String getDefaultValue(){
		return getValue(KEY_DEFAULT_VALUE);
	}
	
	/**
	 * Flattens the table into [old1, new1, old2, new2, …], so getScript must read it two entries
	 * at a time.
	 */
	public List<String> getValuePairs(){
		KeysTableModel table = getValue(KEY_CATEGORY);
		List<String> results = new ArrayList<>();
		for(KeysTableRow row : table){
			String value = row.getValue(COL_VALUE);
			String newValue = row.getValue(COL_NEW_VALUE);
			results.add(value);
			results.add(newValue);
		}
		return results;
	}
	
	@Override
	public String toString() {
		return getSummary();
	}
	
	@Override
	public WidgetNode getWidgetNode(ViewOptions options) {
		return super.getContentWidgetNode(options);
	}

	/**
	 * Entries are pasted as R code unquoted, so string labels need their own quotes in the table.
	 */
	@Override
	public String getScript(String in) {
	    
		StringBuilder builder = new StringBuilder();
		String column_val = in + "$" + getColumn();
		
		//temp <- rep(<default_value>), or temp <- <column>, if empty
		String defaultValue = getDefaultValue();
		if(StringUtils.isEmpty(defaultValue)){
			builder.append("temp <- " +column_val + "\n");
			// Converting a factor to character lets new labels that are not existing levels be
			// assigned instead of turning into NA.
			builder.append("if (is.factor(temp)) { temp <- as.character(temp)}\n");
		}else{
			// One copy per row, so every row not matched below ends up holding the default.
			builder.append("temp <- rep(" + defaultValue + ", " + "nrow(" + in + "))" + "\n");
		}
	    
		//temp[<column> == <old_value>] <- <new_value>
		List<String> pairs = getValuePairs();
		for(int i = 0; i < pairs.size(); i+=2){
			String oldValue = pairs.get(i);
			String newValue = pairs.get(i + 1);
			// Rows with a blank side are skipped. Each condition tests the original column, not
			// temp, so pairs 1→2 and 2→3 map an original 1 to 2, never on to 3.
			if(!(oldValue.isEmpty() || newValue.isEmpty())){
				builder.append("temp" + "[" + column_val + " == " + oldValue + "] <- " + newValue + "\n");
			}
		}
		
		//<data>$<output> <- temp
		builder.append(in + "$" + getOutput() + " <- temp" + "\n");
		
		return builder.toString();
	};

	@Override
	public void setValue(Key<?> key, Object value) {
		if(key.equals(KEY_CATEGORY) && value instanceof List){
			KeysTableModel table = getValue(KEY_CATEGORY);
			
			//既存の値を取得
			Set<String> set = new HashSet<>();
			for(String str : table.getValues(COL_VALUE)){
				set.add(str);
			}
			
			List list = (List)value;
			// Bracketing the inserts inside try/finally guarantees endValueChange runs even if an
			// insert throws.
			table.beginValueChange();
			try{
				for(Object obj : list){
					String str = obj.toString();
					if(!set.contains(str)){
						table.insertNewRow(table.getRowCount(), str, "");
					}
				}
			}finally{
				table.endValueChange();
			}
		}
		
	}

	@Override
	public String[] getValueLinkNames() {
		return new String[]{"r.input"};
	}

	@Override
	public Key<?> getValueLinkKey(String linkName) {
		if("r.input".equals(linkName)){
			return KEY_DATA;
		}else{
			return null;
		}
	}

}
