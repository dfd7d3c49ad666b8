/*
 * Builds an R expression that fills in or drops missing values in a data frame, driven by a table
 * of per-column rules. Each table row is an RReplaceNA or an RReplaceNAMulti. getRScript has each
 * replace row write its own assignments against a working copy. It then gathers every remove row
 * into one complete.cases filter that runs last. The generated code reads from x, writes to y and
 * is wrapped in a local block that is assigned to the output name. The "autodetect" command asks
 * the live R session which columns contain NAs and appends a default rule for each column not
 * already covered.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RClient;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RObjectSet;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.common.keyvalue.ButtonWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ComponentTableKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.KeyWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ValueMapKey;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.list.ListModel;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.keyvalue.RReplaceNATableWidget;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class RReplaceMissingValues extends ROperation {

	private static final RChoiceKey DATA = RChoiceKey.builder("data", "Input").setCompletionSupport(RChoiceProvider.globalDataFrames())
			.setRequired(true).setPreviewFunction(DATA_PREVIEW).build();

	/**
	 * The auto value link and getAutoValue make the output default to the input name, so by
	 * default the result overwrites the input variable.
	 */
	private static final RStrKey OUTPUT = RStrKey.builder("_output", "Output").setAutoValueLink(DATA).setRequired(true).setOutput(true).build();

	private static final ValueMapKey NA_ACTION = ValueMapKey.builder("na_action", "NA Action", new RReplaceNA())
			.addClass("replace", RReplaceNA.class).addClass("replace_multi", RReplaceNAMulti.class).build();

	private static final ComponentTableKey TABLE = ComponentTableKey.builder("table", "Table", NA_ACTION).build();

	/**
	 * Appended to a column name to name its flag column when a rule has Create Flag set; the
	 * default gives "age_NA" for column "age".
	 */
	private static final StrKey NA_FLAG_SUFFIX = StrKey.builder("na_flag_suffix", "Missing Value Flag Suffix").setDefaultValue("_NA").setRequired(true)
			.build();

	@Override
	public Version getVersion() {
		return new Version(0, 1, 0);
	}

	@Override
	protected void initKeys() {
		registerKeys(DATA, OUTPUT, TABLE, NA_FLAG_SUFFIX);
	}

	@Override
	protected String getDefaultTitle() {
		return "Missing Values";
	}

	@Override
	public String getOpClass() {
		return "transform";
	}

	@Override
	public Object getAutoValue(Key<?> key) {
		if (OUTPUT.equals(key)) {
			return getValue(DATA);
		}
		return super.getAutoValue(key);
	}

	@Override
	protected StrKey getOutputKey() {
		return OUTPUT;
	}

	// Import

	@Override
	public boolean canImport(Transferable transferable) {
		return isDataOrColumns(transferable, DATA);
	}

	@Override
	protected void importValues(Transferable transferable) {
		// Each dropped column becomes a single-column replace row with a null value, so the row
		// keeps the default NA_VALUE; rows are appended after existing ones without checking for
		// duplicates.
		importDataOrColumns(transferable, DATA, (List<RObject> objects) -> {
			final List<ValueMap> table = new ArrayList<>(objects.size());
			for (final RObject object : objects) {
				table.add(new RReplaceNA(object.getName(false), null));
			}
			getValue(TABLE).addAll(table);
		});
	}

	// R

	@Override
	public String getRScript(boolean cr, boolean multilineScript, PreviewOption previewOption) throws Exception {
		final ScriptBuilder scriptBuilder = scriptBuilder();
		scriptBuilder.appendLn("{").indent();

		final String data = getValue(DATA);
		final String output = getValue(OUTPUT);

		final String inputVar = "x";
		final String outputVar = "y";

		// Output
		scriptBuilder.appendLn(RUtility.assign(inputVar, data));
		// x and y start as the same data, and every rule tests is.na on x, so a column filled by
		// an earlier rule still shows its original NAs to later rules and to the row filter.
		scriptBuilder.appendLn(RUtility.assign(outputVar, data));

		// Preprocess replacements - split out the remove actions
		ListModel<ValueMap> replacements = getValue(TABLE);
		final List<RReplaceNA> removeRows = new ArrayList<>();
		// RReplaceNAMulti extends RReplaceNA, so both row kinds pass this check; rules are emitted
		// in table order.
		for (ValueMap replace : replacements) {
			if (replace instanceof RReplaceNA) {
				final RReplaceNA replaceNA = (RReplaceNA)replace;
				if (replaceNA.isActionRemove()) {
					removeRows.add(replaceNA);
				} else {
					replaceNA.addReplaceExpression(scriptBuilder, outputVar, inputVar, getValue(NA_FLAG_SUFFIX));
				}
			}
		}

		// Remove Rows
		if (!removeRows.isEmpty()) {
			// Columns from all remove rows are pooled, so a row is dropped when any of them is NA
			// in x.
			final List<String> columns = removeRows.stream().flatMap(replace -> replace.getColumns().stream())
					.collect(Collectors.toList());
			// This runs after all replacements but tests x, so rows are removed by their original
			// NAs even in columns a replace rule has filled; "y" here must match outputVar.
			scriptBuilder.appendLn(RUtility.assign("y", "y[complete.cases(x[ ," + RUtility.combineCharacters(columns) + "]), ]"));
		}

		// y is the last value in the block, so it is what local returns to the output assignment.
		scriptBuilder.appendLn(outputVar);
		scriptBuilder.unindent().append("}");
		return RUtility.assignFunction(output, "local", "", scriptBuilder.toString());
	}

	// UI

	@Override
	protected WidgetNode getContentWidgetNode(ViewOptions viewOptions) {
		final ButtonWidgetNode buttonWidgetNode = new ButtonWidgetNode("Auto Generate Entries", "autodetect");
		return new TabPaneWidgetNode().addTabWithElements("Main", DATA, OUTPUT, buttonWidgetNode,
				new KeyWidgetNode(TABLE, RReplaceNATableWidget.class)).addTabWithElements("Options", NA_FLAG_SUFFIX);
	}

	@Override
	public void doAction(WidgetNode widgetNode, String command) {
		if ("autodetect".equals(command)) {
			final String data = getValue(DATA);
			// With no input named there is nothing to query.
			if (data.isEmpty()) {
				return;
			}

			RObject objects = RObject.builder(data).setType("list").setClasses("data.frame").build();
			// Fetches the data frame's column objects from the R session; a null result means they
			// could not be listed.
			final RObjectSet objectSet = R.client().getObjects(objects, true, 0);
			if (objectSet == null) {
				return;
			}

			// anyNA over each column yields one logical per column; if the count differs from the
			// number of column objects, the flags could not be matched to columns by index, so
			// nothing is added.
			final byte[] logicalRex = RClient
					.rexpToLogicalBytes(R.client().silentIdleEvalGet("unlist(lapply(" + data + ", anyNA))"), null);
			if (logicalRex == null || logicalRex.length != objectSet.getSize()) {
				return;
			}

			// Add rows
			final List<RObject> results = objectSet.getObjects();
			final ListModel<ValueMap> replaceTable = getValue(TABLE);
			// Every existing row is cast to RReplaceNA, and any column named by an existing single
			// or multi rule is skipped so that autodetect adds no duplicates.
			final Set<String> excludedColumns = replaceTable.stream().flatMap(replace -> ((RReplaceNA)replace).getColumns().stream())
					.collect(Collectors.toSet());

			// Add NA
			replaceTable.beginValueChange();
			try {
				for (int i = 0; i < logicalRex.length; ++i) {
					// A byte of 1 marks a column that contains at least one NA.
					if (logicalRex[i] == 1) {
						final RObject object = results.get(i);
						final String column = object.getName(false);
						if (!excludedColumns.contains(column)) {
							// A quoted empty string is the fallback for character columns and for
							// any type the switch does not list.
							String naValue = RUtility.quote("");
							// For factors the first level is used, so the filled value is an
							// existing level; the string conversion has an empty default.
							if (object.inherits("factor")) {
								naValue = quote(RClient.rexpToString(R.client().silentIdleEvalGet(
										"levels(" + data + "[[" + quote(column) + "]])[1]"), ""));
							} else {
								switch (object.getType()) {
								case "integer":
									naValue = "0L";
									break;
								case "double":
								case "numeric":
									naValue = "0";
									break;
								case "logical":
									naValue = "FALSE";
									break;
								}
							}
							replaceTable.add(new RReplaceNA(column, naValue));
						}
					}
				}
			} finally {
				replaceTable.endValueChange();
			}
		}
	}
}
