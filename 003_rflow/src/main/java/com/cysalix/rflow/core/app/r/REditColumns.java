/*
 * Builds R code that adds or replaces columns of a data frame, one column for each valid row of
 * the TRANSFORMS table. Each row names a column and gives an expression, which is evaluated with
 * the input's columns in scope. The work runs inside local(), and its result is assigned to the
 * output name, which by default is the input name itself.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.core.util.ArgsList;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

public class REditColumns extends ROperation
{
	private static final RChoiceKey DATA = RChoiceKey.builder("data", "Input")
			.setCompletionSupport(RChoiceProvider.globalDataFrames())
			.setRequired(true)
			.setPreviewFunction(DATA_PREVIEW)
			.build();

	private static final RStrKey OUTPUT = RStrKey.builder("_output", "Output")
			.setAutoValueLink(DATA)
			.setRequired(true)
			.setOutput(true)
			.build();

	/**
	 * The preprocessor returns an empty string, so names skip the syntax check. getRScript passes
	 * them through quote() rather than treating them as R code.
	 */
	private static final RStrKey TRANS_NAME = RStrKey.builder("trans_name", "Name")
			.setRequired(true)
			.setCompletionSupport(RChoiceProvider.columns(DATA, false))
			.setSyntaxCheckPreprocessor(s -> "") // names are not syntax-checked
			.setWidth(300)
			.build();

	private static final RStrKey TRANS_EXPRESSION = RStrKey.builder("trans_expression", "Expression")
			.setRequired(true)
			.setCompletionSupport(RChoiceProvider.columns(DATA, true))
			.setMultiLine(true)
			.setWidth(500)
			.build();

	private static final RTableKey TRANSFORMS = RTableKey.builder("transforms", "Definitions", TRANS_NAME, TRANS_EXPRESSION)
			.setUiControls(GeneralTableModel.UI_DEFAULT)
			.setDefaultRowPredicate()
			.build();

	@Override
	public Version getVersion()
	{
		return new Version(0,1,1);
	}
	@Override
	public void updateVersion(final Version oldVersion)
	{
		// Nodes saved before 0.1 have backticks stripped from their column names, so the stored
		// names hold plain text for getRScript to quote.
		if (oldVersion.isOlderThan("0.1"))
		{
			final KeysTableModel m = getValue(TRANSFORMS);
			// The end call sits in finally, so the batch is closed even if a row fails, for
			// example on a non-String cell.
			m.beginValueChange();
			try
			{
				for (int i = 0; i < m.getRowCount(); i++)
				{
					final String name = (String) m.getValueAt(i, 0);
					final String modName = RUtility.removeBackticks(name);
					// Only rows whose names actually change are written back.
					if (! name.equals(modName))
					{
						m.setValueAt(modName, i, 0);
					}
				}
			}
			finally
			{
				m.endValueChange();
			}
		}
	}

	@Override
	protected void initKeys()
	{
		registerKeys(
				DATA, OUTPUT,
				TRANSFORMS);
	}

	@Override
	public String getDefaultTitle()
	{
		return "Add/Edit Columns";
	}

	@Override
	public String getOpClass()
	{
		return "transform";
	}

	@Override
	protected StrKey getRObjectImportKey()
	{
		return DATA;
	}

	@Override
	public Object getAutoValue(final Key<?> key)
	{
		// By default the output overwrites the input variable.
		if (OUTPUT.equals(key))
			return getValue(DATA);
		return super.getAutoValue(key);
	}

	@Override
	public String getRScript(final boolean saveMode, final boolean copyMode, final PreviewOption previewOpt) throws Exception
	{
		// x keeps the original data, so every expression sees the input columns and not columns
		// added by earlier rows. For example, with rows a = b + 1 and c = a * 2, c uses x's a, not
		// the new a. y collects the results.
		final String inVar = "x";
		final String outVar = "y";

		final ScriptBuilder script = scriptBuilder();
		script.appendLn("local({").indent();

		script.appendLn(RUtility.assign(inVar, getValue(DATA)));

		script.appendLn(RUtility.assign(outVar, getValue(DATA)));

		final ArgsList args = new ArgsList()
			.add("", getValue(DATA));
		for (final KeysTableRow row : getValue(TRANSFORMS).validRows())
		{
			script.appendLn(RUtility.assign(outVar + "[[" + quote(row.getValue(TRANS_NAME)) + "]]", "with(" + inVar + ", " + row.getValue(TRANS_EXPRESSION) + ")"));
		}
		// As the last expression in local(), y becomes the value that is assigned to the output.
		script.appendLn(outVar);

		script.unindent().append("})");
		return RUtility.assign(getValue(OUTPUT), script.toString());
	}

	@Override
	protected WidgetNode getContentWidgetNode(final ViewOptions viewOpt)
	{
		return new TabPaneWidgetNode()
			.addTabWithElements("Main", DATA, OUTPUT, TRANSFORMS);
	}

}
