/*
 * Renames the names, row names or column names of an R object from a table of old-to-new pairs and
 * assigns the result back through the same accessor. Perfect matching uses match and replace.
 * Substring and regular-expression modes call sub or gsub once per table row, in order. When
 * preview is enabled, the script instead builds a before/after data frame and assigns nothing to
 * the data.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TabWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

import java.util.function.Predicate;

public class RReplaceNames extends ROperation {

	private static final String TYPE_STANDARD = "standard";
	private static final String TYPE_SUBSTRING = "substring";
	private static final String TYPE_REGULAR_EXPRESSION = "regex";

	public static final String TARGET_NAMES = "names";
	public static final String TARGET_ROW_NAMES = "rownames";
	public static final String TARGET_COLUMN_NAMES = "colnames";

	private static final RChoiceKey DATA = RChoiceKey.builder("data", "Data").setCompletionSupport(RChoiceProvider.globalDataFrames()).setRequired(true)
			.build();

	private static final ChoiceKey TARGET = ChoiceKey.builder("target", "Target").setValuesAndLabels(//
			TARGET_NAMES, "Names (names)", //
			TARGET_ROW_NAMES, "Row Names (rownames)", //
			TARGET_COLUMN_NAMES, "Column Names (colnames)").build();

	private static final ChoiceKey TYPE = ChoiceKey.builder("type", "Type")
			.setValuesAndLabels(TYPE_STANDARD, "Perfect Matching", TYPE_SUBSTRING, "Substring", TYPE_REGULAR_EXPRESSION, "Regular Expression").build();

	/**
	 * Choices for the old-name column come from a provider that is given the ids of TARGET and
	 * DATA.
	 */
	private static final ChoiceKey TABLE_TARGET = ChoiceKey.builder("table_target", "Target").setChoiceEditable(true)
			.setChoiceProvider(RChoiceProvider.arbitraryFunction(TARGET.getId(), DATA.getId())).setRequired(true).build();

	private static final StrKey TABLE_REPLACEMENT = StrKey.builder("table_replacement", "Replacement").build();

	private static final RTableKey REPLACEMENT_TABLE = RTableKey.builder("replacement_table", "Replacement Table", TABLE_TARGET, TABLE_REPLACEMENT)
			.setUiControls(GeneralTableModel.UI_DEFAULT2).build();

	/**
	 * This option and CASE_SENSITIVE are hidden in perfect-matching mode and are read only by
	 * grepReplace.
	 */
	private static final BoolKey ALL_MATCH = BoolKey.builder("all_match", "Replace All Matches") //
			.setDefaultValue(true).addInvisibleKeyLink(TYPE, TYPE_STANDARD).build();

	private static final BoolKey CASE_SENSITIVE = BoolKey.builder("case_sensitive", "Case Sensitive") //
			.setDefaultValue(true).addInvisibleKeyLink(TYPE, TYPE_STANDARD).build();

	/**
	 * Extra arguments that are passed through to the generated sub/gsub call.
	 */
	private static final RTableKey ARGS = argsKey("sub", "sub/gsub");

	@Override
	public Version getVersion() {
		return new Version(0, 1, 0);
	}

	@Override
	protected void initKeys() {
		registerKeys(DATA, TARGET, TYPE, REPLACEMENT_TABLE, ALL_MATCH, CASE_SENSITIVE, ARGS);
	}

	@Override
	protected String getDefaultTitle() {
		return "Rename";
	}

	@Override
	public String getOpClass() {
		return "transform";
	}

	// Import

	@Override
	protected StrKey getRObjectImportKey() {
		return DATA;
	}

	// UI

	@Override
	protected WidgetNode getContentWidgetNode(ViewOptions viewOptions) {
		return new TabPaneWidgetNode().addTabWithElements("Main", DATA, TARGET, TYPE, REPLACEMENT_TABLE)
				.addTab((TabWidgetNode) new TabWidgetNode("Options").addElements(ALL_MATCH, CASE_SENSITIVE).addKeyLink(TYPE, "VISIBLE_OFF", TYPE_STANDARD))
				.addTabWithElements("Advanced", ARGS);
	}

	@Override
	protected String[] getNewRObjects() {
		return new String[] {getValue(DATA)};
	}

	// R

	@Override
	public String getRScript(boolean cr, boolean multilineScript, PreviewOption previewOption) throws Exception {
		// Get names
		final String rFunction;
		// Any value other than the row-name and column-name choices falls back to names.
		switch (getValue(TARGET)) {
		case TARGET_ROW_NAMES:
			rFunction = "rownames";
			break;
		case TARGET_COLUMN_NAMES:
			rFunction = "colnames";
			break;
		case TARGET_NAMES:
		default:
			rFunction = "names";
			break;
		}
		final String target = rFunction + "(" + getValue(DATA) + ")";

		// Data
		final boolean isEmpty = getValue(REPLACEMENT_TABLE).getRowCount() == 0;
		final String replaceIfNeeded;
		if (isEmpty) {
			replaceIfNeeded = target;
		} else if (getValue(TYPE).equals(TYPE_STANDARD)) {
			replaceIfNeeded = standardReplace(target);
		} else {
			replaceIfNeeded = grepReplace(target);
		}

		// Preview
		if (previewOption.isEnabled()) {
			final ScriptBuilder scriptBuilder = scriptBuilder();

			// check.names=FALSE keeps the backticked blank column name, and stringsAsFactors=FALSE
			// keeps the columns as character vectors.
			scriptBuilder.appendLn(RUtility.assignFunction("preview", "data.frame", //
					"Before", target, //
					"` `", quote("->"), //
					"After", isEmpty ? target : replaceIfNeeded, //
					"check.names", "FALSE", //
					"stringsAsFactors", "FALSE"));

			// Column 2 is rewritten to show " = " for names that did not change and " ->" for
			// those that did.
			scriptBuilder.appendLn("preview[[2]] <- ifelse(preview$Before == preview$After, \" = \", \" ->\")");
			return scriptBuilder.toString();
		}

		// Expression
		return RUtility.assign(target, replaceIfNeeded);
	}

	private String standardReplace(String target) {
		// Rows with an empty replacement are skipped. Both lists use the same filter, so old and
		// new names stay aligned by position.
		final Predicate<KeysTableRow> filter = row -> !row.getValue(TABLE_REPLACEMENT).isEmpty();
		final String oldNames = RUtility.combineCharacters(getValue(REPLACEMENT_TABLE).getValidValues(TABLE_TARGET, filter));
		final String newNames = RUtility.combineCharacters(getValue(REPLACEMENT_TABLE).getValidValues(TABLE_REPLACEMENT, filter));

		// An empty result leaves the names unchanged.
		if (oldNames.isEmpty()) {
			return target;
		}

		final ScriptBuilder scriptBuilder = scriptBuilder();
		scriptBuilder.appendLn("local({").indent();
		scriptBuilder.appendLn("x <- " + target);
		// match gives each name's position in the old-name list, or NA. For example, x =
		// c("a","b","c") with old "b" and new "B" gives m = c(NA,1,NA), and replace returns
		// c("a","B","c").
		scriptBuilder.appendLn("m <- " + RUtility.function("match", "x", "x", "table", oldNames));
		scriptBuilder.appendLn(RUtility.function("replace", "", "x", "", "!is.na(m)", "", newNames + "[m[!is.na(m)]]"));
		scriptBuilder.unindent().append("})");
		return scriptBuilder.toString();
	}

	private String grepReplace(String target) {
		final ScriptBuilder scriptBuilder = scriptBuilder();
		scriptBuilder.appendLn("local({").indent();

		// Unlike perfect matching, every row is used here, so a row with an empty replacement
		// deletes the text it matches.
		final String targets = RUtility.combineCharacters(getValue(REPLACEMENT_TABLE).getValues(TABLE_TARGET));
		final String replacements = RUtility.combineCharacters(getValue(REPLACEMENT_TABLE).getValues(TABLE_REPLACEMENT));

		final String rFunction;
		if (getValue(ALL_MATCH)) {
			rFunction = "gsub";
		} else {
			rFunction = "sub";
		}

		// target[i] is the R loop's current pattern; substring mode wraps it in \Q...\E so regex
		// metacharacters match literally.
		String pattern = "target[i]";
		if (getValue(TYPE).equals(TYPE_SUBSTRING)) {
			pattern = "sprintf(\"\\\\Q%s\\\\E\", " + pattern + ")";
		}

		scriptBuilder.appendLn("x <- " + target);
		scriptBuilder.appendLn("target <- " + targets);
		scriptBuilder.appendLn("replacement <- " + replacements);

		// Patterns are applied one after another, so later patterns see the output of earlier
		// replacements.
		scriptBuilder.appendLn("for (i in seq_along(target)) {").indent();
		// ignore.case is the negation of the Case Sensitive setting.
		scriptBuilder.appendLn(RUtility.assignFunction("x", rFunction, getArgs(ARGS), //
				"pattern", pattern, //
				"replacement", "replacement[i]", //
				"x", "x", //
				"ignore.case", RUtility.toRBoolean(!getValue(CASE_SENSITIVE))));

		scriptBuilder.unind_Ln("}");
		// x is the block's last value, so it is what local returns.
		scriptBuilder.appendLn("x");

		scriptBuilder.unindent().append("})");
		return scriptBuilder.toString();
	}

}
