/*
 * Builds an R script that turns each selected column of a data frame into a block of dummy
 * (indicator) columns and writes them back into that frame. getScript loops over the chosen
 * columns; for each one it builds, inside local(), a matrix with one column per label, filled with
 * the "hit" value where the row matches the label and the "miss" value elsewhere. The labels are
 * either every level of the column as a factor or the rows of the target-values table. The column
 * names come from getName. setValue and the "r.input" value link let outside input add target
 * labels and feed the data key.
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

@Deprecated
public class RCreateDummyMulti extends RMultipleColumnOp implements ValueSetter, HasValueLink, RAddColumnEntry {
	
	/**
	 * Stored values of the three choice keys below; getValuePair, getName and getScript compare
	 * the saved settings against these exact strings.
	 */
	private static final String TARGET_ALL = "all";
	private static final String TARGET_CHOOSE = "choose";
	private static final String VALUE_ONE_ZERO = "1_0";
	private static final String VALUE_TRUE_FALSE = "true_false";
	private static final String NAME_VALUE = "value";
	private static final String NAME_AUTO_PREFIX = "prefix";
	private static final String NAME_AUTO_SUFFIX = "suffix";
	
	private static final ChoiceKey KEY_TARGET = ChoiceKey
			.builder("target", "Target")
			.setValues(
					TARGET_ALL,
					TARGET_CHOOSE
			)
			.setLabels(
					"All",
					"Choose"
			)
			.build();
	private static final RChoiceKey COL_VALUE = RChoiceKey
			.builder("value", "Value")
			.setCompletionSupport(RChoiceProvider.levels("data", "list"))
			.build();
	/**
	 * Single-column table of labels to encode, shown only while KEY_TARGET is "choose"; its
	 * entries go into the script as R expressions, unquoted.
	 */
	private static final RTableKey KEY_TARGET_VALUES = RTableKey.builder("target_values", "Target Values", COL_VALUE)
			.setUiControls(GeneralTableModel.UI_DEFAULT2)
			.addVisibleKeyLink(KEY_TARGET, TARGET_CHOOSE)
			.build();
		
	private static final ChoiceKey KEY_VALUE = ChoiceKey
			.builder("value", "Value")
			.setValues(
					VALUE_ONE_ZERO,
					VALUE_TRUE_FALSE
			)
			.setLabels(
					"0/1",
					"TRUE/FALSE"
			)
			.build();
	private static final ChoiceKey KEY_NAME_AUTO_TYPE = ChoiceKey
			.builder("name_auto_type", "Name")
			.setValues(
					NAME_AUTO_PREFIX,
					NAME_AUTO_SUFFIX,
					NAME_VALUE
			)
			.setLabels(
					"Prefix",
					"Suffix",
					"Value"
			)
			.build();
	/**
	 * Passed to paste as sep, and hidden when names come from the value alone because getName then
	 * never reads it.
	 */
	private static final StrKey KEY_NAME_SEPARATOR = StrKey
			.builder("name_separator", "Separator")
			.setDefaultValue("_")
			.addInvisibleKeyLink(KEY_NAME_AUTO_TYPE, NAME_VALUE)
			.build();
	
	@Override
	protected void initKeys() {
		registerKeys(
				KEY_COLUMN
		);
		registerKeys(
				KEY_TARGET,
				KEY_TARGET_VALUES,
				KEY_VALUE,
				KEY_NAME_AUTO_TYPE,
				KEY_NAME_SEPARATOR
		);
		registerKeys(
				KEY_DATA
		);
	}

	@Override
	public String getDefaultTitle() {
		return "Dummy Multi";
	}

	@Override
	public String getSummary() {
		return "Dummy Multi";
	}

	@Override
	public String getDescription() {
		return "カテゴリ変数をTRUE/FALSEなどのダミー変数に変換します。";
	}

	@Override
	public String getSmallIconKey() {
		return "16/no_requirements.png";
	}
	
	/**
	 * Returns an R vector whose first element marks a match and whose second fills every other
	 * cell; any setting other than "true_false" gives the integer pair 1/0.
	 */
	private String getValuePair(){
		String value = getValue(KEY_VALUE);
		if(VALUE_TRUE_FALSE.equals(value)){
			return "c(TRUE, FALSE)";
		}else{
			return "c(1L, 0L)";
		}
	}
	
	private List<String> getTargetValues(){
		KeysTableModel table = getValue(KEY_TARGET_VALUES);
		return table.getValues(COL_VALUE);
	}
	
	/**
	 * Returns an R expression, not a literal name, which R evaluates per label; with separator
	 * "_", column "color" and label "red", prefix gives "color_red" and suffix gives "red_color".
	 * Any setting other than value or prefix falls through to the suffix form.
	 */
	private String getName(String column, String label){
		String separator = getValue(KEY_NAME_SEPARATOR);
		switch(getValue(KEY_NAME_AUTO_TYPE)){
		case NAME_VALUE:
			return "as.character(" + label + ")";
		case NAME_AUTO_PREFIX:
			return "paste(" + column + ", " + label + ", sep=" + RUtility.quote(separator) + ")";
		default:
		case NAME_AUTO_SUFFIX:
			return "paste(" + label + ", " + column + ", sep=" + RUtility.quote(separator) + ")";
		}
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
	 * Each column is handled inside local() so n, value, labels and x stay out of the caller's
	 * environment and only the finished matrix comes back as temp.
	 */
	@Override
	public String getScript(String in) {
		ScriptBuilder builder = new ScriptBuilder("\n");
		
		List<String> columns = getValue(KEY_COLUMN).getValues(COL_COLUMN);
		String columns_rstr = RUtility.combineCharacters(columns);
		builder.appendLn("for (column in " + columns_rstr + "){");
		builder.appendLn("temp <- local({");

		//define n, value, labels, x (matrix(n, labels)), columnNames
		builder.appendLn("n <- nrow(" + in + ")");
		builder.appendLn("value <- " + getValuePair());
		// Chosen labels are compared with ==, so rows whose value is not among them stay at
		// value[2] in every dummy column.
		if(getValue(KEY_TARGET).equals(TARGET_CHOOSE)){
			List<String> values = getTargetValues();
			builder.appendLn("labels <- " + RUtility.combine(values));
			builder.appendLn("x <- matrix(value[2], n, length(labels))");
			builder.appendLn("columnNames <- character()");
			builder.appendLn("for (i in seq_along(labels)) {");
			builder.appendLn("    x[, i][" + in + "[[column]] == labels[i]] <- value[1]");
			builder.appendLn("    columnNames[i] <- " + getName("column", "labels[i]"));
			builder.appendLn("}");
		}else{
			builder.appendLn("cl <- as.factor(" + in + "[[column]])");
			builder.appendLn("labels <- levels(cl)");
			builder.appendLn("x <- matrix(value[2], n, length(labels))");
			// Linear indexing into the column-major matrix sets one cell per row: with n=3 and
			// factor codes (2,1,2) the indices are 4, 2 and 6, that is row 1 column 2, row 2
			// column 1 and row 3 column 2.
			builder.appendLn("x[(1L:n) + n * (unclass(cl) - 1L)] <- value[1]");
			builder.appendLn("columnNames <- character()");
			builder.appendLn("for (i in seq_along(labels)) {");
			builder.appendLn("    columnNames[i] <- " + getName("column", "labels[i]"));
			builder.appendLn("}");
		}
		builder.appendLn("dimnames(x) <- list(NULL, columnNames)");
		builder.appendLn("x");
		builder.appendLn("})");
		
		//insert to in[,colnames(temp)] <- temp
		builder.appendLn(in + "[,colnames(temp)] <- temp");

		builder.appendLn("}");
		
		return builder.toString();
	}

	@Override
	public void setValue(Key<?> key, Object value) {
		if(key.equals(KEY_TARGET_VALUES) && value instanceof List){
			KeysTableModel table = getValue(KEY_TARGET_VALUES);
			
			//既存の値を取得
			Set<String> set = new HashSet(getTargetValues());
			
			for(Object obj : (List)value){
				String str = obj.toString();
				if(!set.contains(str)){
					table.insertNewRow(table.getRowCount(), str);
				}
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
