/*
 * Generates an R loop that applies one old→new recoding table to every selected column of a data
 * frame. For each column, temp starts as a copy of the column or as a default value repeated per
 * row, and then each complete pair replaces matching values. The result goes to a column whose
 * name comes from the naming keys. getWidgetNode splits the settings into a Target tab and a Value
 * tab. setValue adds incoming values to the table as rows whose new value is still blank.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.HasValueLink;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueSetter;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class RCreateLabelMulti extends RMultipleColumnOp implements ValueSetter, HasValueLink, RAddColumnEntry {
	

	/**
	 * Completion draws on levels via keys named "data" and "list"; entries are pasted into the
	 * script as R code.
	 */
	private static final RChoiceKey COL_VALUE = RChoiceKey
			.builder("value", "Value")
			.setCompletionSupport(RChoiceProvider.levels("data", "list"))
			.build();
	private static final RStrKey COL_NEW_VALUE = RStrKey
			.builder("new_value", "New Value")
			.build();
	private static final RTableKey KEY_CATEGORY = RTableKey
			.builder("category", "Category", COL_VALUE, COL_NEW_VALUE)
			.setUiControls(GeneralTableModel.UI_DEFAULT2)
			.build();
	/**
	 * Raw R expression; left empty, unmatched values keep their original value in each column.
	 */
	private static final RStrKey KEY_DEFAULT_VALUE = RStrKey
			.builder("default_value", "Default Value")
			.setEmptyMessage("(as is)")
			.build();
	
	public RCreateLabelMulti(){
	}

	@Override
	protected void initKeys() {
		registerKeys(
				KEY_COLUMN,
				KEY_NAME,
				KEY_NAME_AUTO_TYPE,
				KEY_NAME_AUTO_FIELD,
				KEY_NAME_SEPARATOR,
				KEY_CATEGORY,
				KEY_DEFAULT_VALUE
		);
		registerKeys(
				KEY_DATA
		);
	}

	@Override
	public String getDefaultTitle() {
		return "Label Multi";
	}

	@Override
	public String getSummary() {
		return "Label Multi";
	}

	@Override
	public String getDescription() {
		return "1/0をYes/Noに変換するなど、値の置換を行います。";
	}

	@Override
	public String getSmallIconKey() {
		return "16/large_tiles.png";
	}
	
	public String getDefaultValue(){
		return getValue(KEY_DEFAULT_VALUE);
	}
	
	/**
	 * Flattened as [old1, new1, old2, new2, …], matching the two-step loop in getScript.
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
		TabPaneWidgetNode w = new TabPaneWidgetNode();
		w.addTabWithKeys("Target", KEY_COLUMN, KEY_NAME, KEY_NAME_AUTO_TYPE, KEY_NAME_AUTO_FIELD, KEY_NAME_SEPARATOR);
		w.addTabWithKeys("Value", KEY_CATEGORY, KEY_DEFAULT_VALUE);
		return w;
	}

	@Override
	public String getScript(String in) {
	    
		ScriptBuilder builder = new ScriptBuilder("\n");
		
		List<String> columns = getValue(KEY_COLUMN).getValues(COL_COLUMN);
		String columns_rstr = RUtility.combineCharacters(columns);
//		<for(column in c("<column_e1>", ...)){>
		builder.appendLn("for(column in " + columns_rstr + ") {");
		
//		temp <- rep(<default_value>), or temp <- <column>, if empty
		String column_val = in + "[[column]]";
		String defaultValue = getDefaultValue();
//			temp <- <column_name>
//			<if(is.factor(temp)) { temp <- as.character(temp)}>
		if(StringUtils.isEmpty(defaultValue)){
			builder.appendLn("temp <- " +column_val);
			// Factor input is turned into character so new labels outside the existing levels can
			// be stored rather than becoming NA.
			builder.appendLn("if (is.factor(temp)) { temp <- as.character(temp)}");
		}else{
			builder.appendLn("temp <- rep(" + defaultValue + ", " + "nrow(" + in + "))");
		}
	    
//		temp[<column> == <old_value>] <- <new_value>
		List<String> pairs = getValuePairs();
		for(int i = 0; i < pairs.size(); i+=2){
			String oldValue = pairs.get(i);
			String newValue = pairs.get(i + 1);
			// Rows missing either side are skipped; conditions read the untouched column, so one
			// pair's output is never matched again by a later pair.
			if(!(oldValue.isEmpty() || newValue.isEmpty())){
				builder.appendLn("temp" + "[" + column_val + " == " + oldValue + "] <- " + newValue);
			}
		}
		
//		<data>[[<new_column_name>]] <- temp
		builder.appendLn(in + "[[" + getNewColumnName("column") + "]] <- temp");
		builder.appendLn("}");
		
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
