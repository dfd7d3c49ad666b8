/*
 * Turns the table typed into this node into R code that rebuilds it as a data frame, matrix or
 * vector and assigns it to the output name. getRScript may take a header row for names, then scans
 * every data row with a separate, unlimited iterator to decide whether values must be quoted. It
 * then walks the rows, limited for previews, and writes each cell as literal code through
 * valueToCode. TYPE drives which keys are visible, the auto values of the output name and the
 * argument switch, and which branch of script generation runs. The validator rejects tables over
 * 10000 cells, the same threshold at which getRScript caps rows.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RTypeGuesser;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RArgsKey;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.common.keyvalue.AutoValueLink;
import com.cysalix.rflow.core.common.keyvalue.BasicValueError;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TableKey;
import com.cysalix.rflow.core.common.keyvalue.UnboundTableKey;
import com.cysalix.rflow.core.common.keyvalue.ValidationContext;
import com.cysalix.rflow.core.common.keyvalue.Validator;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.UnboundTableModel;
import com.cysalix.rflow.core.util.ArgsList;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RDirectDataInput extends ROperation
{
	/**
	 * These strings are the values held by TYPE and VECTOR_READ_BY and are compared directly in
	 * getAutoValue and getRScript, so they must match the choices given to those keys.
	 */
	private static final String TYPE_DATAFRAME = "data.frame";
	private static final String TYPE_MATRIX = "matrix";
	private static final String TYPE_VECTOR = "vector";
	private static final String VECTOR_READ_BY_ROW = "row";
	private static final String VECTOR_READ_BY_COLUMN = "column";

	private static final UnboundTableKey DATA = UnboundTableKey.builder("data", "Input Data")
			.build();
	private static final ChoiceKey TYPE = ChoiceKey.builder("type", "Type")
			.setValuesAndLabels(
					TYPE_DATAFRAME, "Data Frame",
					TYPE_MATRIX, "Matrix",
					TYPE_VECTOR, "Vector")
			.build();

	/**
	 * Its auto value follows TYPE through getAutoValue, so the default name becomes dat, mat or
	 * vec as the type changes.
	 */
	private static final RStrKey OUTPUT = RStrKey.builder("_output", "Output Object")
			.setRequired(true)
			.setAutoValueLink(TYPE)
			.build();
	/**
	 * HEADER and ROW_NAMES are hidden for vectors. Vectors use VECTOR_NAMES together with
	 * VECTOR_READ_BY to decide whether the first row or the first column holds names.
	 */
	private static final BoolKey HEADER = BoolKey.builder("header", "Header").setText("Use 1st Row")
			.addInvisibleKeyLink(TYPE, TYPE_VECTOR)
			.build();
	private static final BoolKey ROW_NAMES = BoolKey.builder("row.names", "Row Names").setText("Use 1st Column")
			.addInvisibleKeyLink(TYPE, TYPE_VECTOR)
			.build();
	private static final ChoiceKey VECTOR_READ_BY = ChoiceKey.builder("vector_read_by", "Read by")
			.setValuesAndLabels(
					VECTOR_READ_BY_ROW, "Row",
					VECTOR_READ_BY_COLUMN, "Column")
			.addVisibleKeyLink(TYPE, TYPE_VECTOR)
			.build();
	private static final BoolKey VECTOR_NAMES = BoolKey.builder("vector_names", "Names Included")
			.addVisibleKeyLink(TYPE, TYPE_VECTOR)
			.build();
	/**
	 * The choice is editable, so users can add their own strings that mean missing.
	 */
	private static final ChoiceKey COL_NA_STRINGS = ChoiceKey.builder("col_na.strings", "Missing Value")
			.setValuesAndLabels("", "Empty String", "NA", "")
			.setChoiceEditable(true)
			.showValueAndLabel(true)
			.build();
	/**
	 * The table starts with one row holding the empty string, so blank cells are written as NA
	 * unless that row is removed.
	 */
	private static final TableKey VECTOR_NA_STRINGS = TableKey.builder("na.strings", "Interpret as Missing Values:", COL_NA_STRINGS)
			.setUiControls(GeneralTableModel.UI_DEFAULT2)
			.addRow("")
			.build();

	private static final RChoiceKey STRINGS_AS_FACTORS = RChoiceKey.builder("stringsAsFactors", "Convert Characters to Factors")
			.setDefaultValue("FALSE")
			.setValues("", "TRUE", "FALSE")
			.addVisibleKeyLink(TYPE, TYPE_DATAFRAME)
			.build();
	/**
	 * Holds the older text form of the setting. updateVersion converts it into the boolean
	 * CHECK_NAMES2, which is what getRScript reads.
	 */
	private static final RChoiceKey CHECK_NAMES = RChoiceKey.builder("check.names", "Convert Invalid Column Names")
			.setDefaultMessage("TRUE")
			.setValues("", "TRUE", "FALSE")
			.addVisibleKeyLink(TYPE, TYPE_DATAFRAME)
			.build();
	private static final BoolKey CHECK_NAMES2 = BoolKey.builder("check.names2", "Convert Invalid Column Names")
			.setDefaultValue(true)
			.addVisibleKeyLink(TYPE, TYPE_DATAFRAME)
			.build();

	/**
	 * Its auto value comes from getAutoValue, which picks the function of ARGS_DATA_FRAME or
	 * ARGS_MATRIX by TYPE. Vectors have no extra-arguments key and fall through to the superclass.
	 */
	private static final ChoiceKey ARGS_SWITCH = argsSwitchKey("args_switch", new AutoValueLink(true, TYPE), TYPE_DATAFRAME, TYPE_MATRIX);
	private static final RArgsKey ARGS_DATA_FRAME = argsKey("args_dataframe", TYPE_DATAFRAME, null, ARGS_SWITCH);
	private static final RArgsKey ARGS_MATRIX = argsKey("args_matrix", TYPE_MATRIX, null, ARGS_SWITCH);

	@Override
	public Version getVersion()
	{
		return new Version(0,1,0);
	}

	@Override
	public void updateVersion(final Version oldVersion)
	{
		// For nodes saved before 0.1, any text other than "FALSE" or "F" maps to true. For
		// example, "" and "TRUE" both give true.
		if (oldVersion.isOlderThan("0.1"))
		{
			final String checkNames = getValue(CHECK_NAMES);
			final boolean checkNames2 = !(checkNames.equals("FALSE") || checkNames.equals("F"));
			putValue(CHECK_NAMES2, checkNames2);
		}
	}

	@Override
	protected void initKeys()
	{
		registerKeys(
				DATA,
				OUTPUT, TYPE, HEADER, ROW_NAMES, VECTOR_READ_BY, VECTOR_NAMES,
				STRINGS_AS_FACTORS, CHECK_NAMES, CHECK_NAMES2, VECTOR_NA_STRINGS,
				ARGS_SWITCH, ARGS_DATA_FRAME, ARGS_MATRIX);
	}

	@Override
	protected String getDefaultTitle()
	{
		return "Enter Data";
	}

	@Override
	public String getOpClass()
	{
		return "io";
	}

	@Override
	public Object getAutoValue(final Key<?> key)
	{
		// A TYPE value that matches none of the three cases still gets "dat".
		if (OUTPUT.equals(key))
		{
			switch (getValue(TYPE))
			{
				case TYPE_DATAFRAME:
					return "dat";
				case TYPE_MATRIX:
					return "mat";
				case TYPE_VECTOR:
					return "vec";
			}
			return "dat";
		}
		else if (ARGS_SWITCH.equals(key))
		{
			switch (getValue(TYPE))
			{
			case TYPE_DATAFRAME:
				return ARGS_DATA_FRAME.getFunction();
			case TYPE_MATRIX:
				return ARGS_MATRIX.getFunction();
			}
		}
		return super.getAutoValue(key);
	}

	@Override
	public String getRScript(final boolean saveMode, final boolean copyMode, final PreviewOption previewOpt) throws Exception
	{
		final UnboundTableModel dataTable = getValue(DATA);

		// -1 means no row limit. For example, 200 rows by 100 columns is 20000 cells, so the cap
		// is 10000 / 100 = 100 rows. A 50-row preview then lowers it to min(100, 50) = 50.
		int previewLimit = -1;
		if (dataTable.getRowCount() * dataTable.getColumnCount() > 10000)
			previewLimit = 10000 / dataTable.getColumnCount();
		// A preview row count can only lower the cap. When the table is small, previewLimit is
		// still -1 here, so the preview count becomes the limit.
		if (previewOpt.isEnabled() && !previewOpt.useAllRows())
			previewLimit = previewLimit < 0 ? (int) previewOpt.getNumber() : Math.min(previewLimit, (int) previewOpt.getNumber());

		// Every loop that writes values reads from this iterator. Once the header row is taken
		// from it below, that row is never written as data.
		Iterator<List<Object>> it = dataTable.iterator();
		if (previewLimit >= 0)
			it = Iterators.limit(it, previewLimit);

		// Initial capacity assumes about six characters per cell.
		final ScriptBuilder script = new ScriptBuilder("\n", dataTable.getRowCount() * dataTable.getColumnCount() * 6);

		final List<Object> emptyRow = new ArrayList<>(0);

		int columnNumber = dataTable.getColumnCount();
		int start = 0;
		// For data frames and matrices, the first column holds names when ROW_NAMES is set. For
		// vectors, it holds names only when names are included and values are read by column.
		// usesColNames mirrors this with HEADER, or with names read by row.
		boolean usesRowNames = (!getValue(TYPE).equals(TYPE_VECTOR) && getValue(ROW_NAMES)) || (getValue(TYPE).equals(TYPE_VECTOR) && getValue(VECTOR_NAMES) && getValue(VECTOR_READ_BY).equals(VECTOR_READ_BY_COLUMN));
		boolean usesColNames = (!getValue(TYPE).equals(TYPE_VECTOR) && getValue(HEADER)) || (getValue(TYPE).equals(TYPE_VECTOR) && getValue(VECTOR_NAMES) && getValue(VECTOR_READ_BY).equals(VECTOR_READ_BY_ROW));
		// columnNumber then counts only data columns, and start shifts table indexes past the name
		// column.
		if (usesRowNames)
		{
			columnNumber--;
			start++;
		}

		final String[] colNames = new String[columnNumber];
		// Missing or null header cells give empty names rather than failing.
		if (usesColNames && it.hasNext())
		{
			// Find column names
			List<Object> rowList = it.next();
			if (rowList == null)
				rowList = emptyRow;
			for (int i = 0; i < colNames.length; i++)
			{
				final int dataTableIndex = i + start;
				Object val = dataTableIndex < rowList.size() ? rowList.get(dataTableIndex) : "";
				if (val == null)
					val = "";
				colNames[i] = val.toString();
			}
		}
		else if (getValue(TYPE).equals(TYPE_DATAFRAME))
		{
			for (int i = 0; i < colNames.length; i++)
			{
				colNames[i] = "V" + (i+1);
			}
		}

		// Separate, unlimited iterator for type guessing
		final Iterator<List<Object>> guessIt = dataTable.iterator();
		// The guess covers all rows even in preview, so how a column is quoted does not depend on
		// the preview limit.
		if (usesColNames && guessIt.hasNext())
			guessIt.next(); // skip header row

		// *****************************************
		// The rest is specific to the operation type
		// *****************************************

		final Set<String> naStringsSet = new HashSet<>(getValue(VECTOR_NA_STRINGS).<String> getValues(COL_NA_STRINGS));

		switch (getValue(TYPE))
		{
			case TYPE_DATAFRAME:
			{
				// Guessers are indexed by table column, including the name column, so guessers[c]
				// lines up with rowList.get(c).
				final RTypeGuesser[] guessers = new RTypeGuesser[dataTable.getColumnCount()];
				for (int i = 0; i < guessers.length; i++)
					guessers[i] = new RTypeGuesser(naStringsSet);
				if (usesRowNames)
				{
					guessers[0].input("dummy"); // always set to character
				}
				while (guessIt.hasNext())
				{
					List<Object> rowList = guessIt.next();
					if (rowList == null)
						rowList = emptyRow;
					for (int c = start; c < dataTable.getColumnCount(); c++)
					{
						final RTypeGuesser guesser = guessers[c];
						// Skips columns already judged character, which saves work on large
						// tables.
						if (guesser.isCharacter())
							continue;
						// Cells missing from a short row are fed as empty strings.
						final Object val = c < rowList.size() ? rowList.get(c) : null;
						guesser.input((val == null) ? "" : val.toString());
					}
				}

				// One builder per table column. When row names are used, tableColData[0] holds
				// them and is read back for row.names below.
				final StringBuilder[] tableColData = new StringBuilder[dataTable.getColumnCount()];
				for (int i = 0; i < tableColData.length; i++)
				{
					tableColData[i] = new StringBuilder(dataTable.getRowCount() * 8);
				}
				int pos = 0;
				while (it.hasNext())
				{
					List<Object> rowList = it.next();
					if (rowList == null)
						rowList = emptyRow;
					for (int i = 0; i < tableColData.length; i++)
					{
						final Object val = i < rowList.size() ? rowList.get(i) : "";
						final boolean isCharacter = guessers[i].isCharacter();
						// The name column gets no NA set, so its values are always quoted and
						// never turned into NA.
						tableColData[i].append(valueToCode(val, isCharacter, (usesRowNames && i == 0) ? null : naStringsSet));
						// The comma is left off only for the last row. it.hasNext() gives the same
						// answer for every column of that row.
						if (it.hasNext())
						{
							tableColData[i].append(", ");
						}
						// Breaks each column vector after every tenth row, counting from pos = 0.
						if ((pos + 1) % 10 == 0)
						{
							tableColData[i].append("\n");
						}
					}
					pos++;
				}

				final String outputVar = getValue(OUTPUT);
				if (outputVar != null && !outputVar.isEmpty())
					script.append(outputVar + " <- ");

				// Emits structure(data.frame(c(..), c(..), <args>), names = ..). The j + start
				// offset skips the name column.
				script.appendLn("structure(data.frame(").indent();
				for (int j = 0; j < colNames.length; j++)
				{
					script.append("c(");
					script.append(tableColData[j + start]).append(")");
					if (j != colNames.length - 1)
					{
						script.appendLn(", ");
					}
				}

				// Append arguments
				final ArgsList args = new ArgsList();
				// For data frames, ROW_NAMES is the same condition as usesRowNames, so column 0
				// has been collected here.
				if (getValue(ROW_NAMES))
				{
					args.add("row.names", "c(" + tableColData[0] + ")");
				}
				args.add("stringsAsFactors", getValue(STRINGS_AS_FACTORS));
				args.addAll(getArgs(ARGS_DATA_FRAME));

				script.appendLn(", ");
				script.append(RUtility.args(args));
				script.appendLn("),");

				// Append names
				String colNamesConstr = RUtility.combineCharacters(colNames);
				// make.names with unique = TRUE turns the header text into valid, distinct R
				// names.
				if (getValue(CHECK_NAMES2))
				{
					colNamesConstr = "make.names(" + colNamesConstr + ", unique = TRUE)";
				}

				script.appendLn("names = " + colNamesConstr + ")");
				return script.toString();
			}
			case TYPE_MATRIX:
			case TYPE_VECTOR:
			default:
			{
				// A matrix or vector holds a single type, so one guesser judges every data cell
				// together.
				boolean isVector = getValue(TYPE).equals(TYPE_VECTOR);
				StringBuilder rowNamesStr = null;
				if (usesRowNames)
					rowNamesStr = new StringBuilder(dataTable.getRowCount() * 8);

				final RTypeGuesser guesser = new RTypeGuesser(naStringsSet);
				while (guessIt.hasNext())
				{
					List<Object> rowList = guessIt.next();
					if (rowList == null)
						rowList = emptyRow;
					for (int c = start; c < dataTable.getColumnCount(); c++)
					{
						final Object val = c < rowList.size() ? rowList.get(c) : null;
						guesser.input((val == null) ? "" : val.toString());
						// Leaves only the current row. Later rows each still feed one value.
						if (guesser.isCharacter()) // optimization
							break;
					}
				}
				final boolean isCharacter = guesser.isCharacter();

				script.appendLn("c(").indent();
				// Reading a vector by column gives usesColNames false, so no header row has to be
				// skipped. A fresh, preview-limited iterator is opened for each column.
				if (isVector && getValue(VECTOR_READ_BY).equals(VECTOR_READ_BY_COLUMN))
				{
					int pos = 1;
					for (int c = 0; c < dataTable.getColumnCount(); c++)
					{
						Iterator<List<Object>> colIt = dataTable.iterator();
						if (previewLimit >= 0)
							colIt = Iterators.limit(colIt, previewLimit);
						while (colIt.hasNext())
						{
							final List<Object> rowList = colIt.next();
							final Object val = (rowList != null && c < rowList.size()) ? rowList.get(c) : null;
							if (usesRowNames && c == 0)
							{
								rowNamesStr.append(valueToCode(val, true, null));
								if (colIt.hasNext())
								{
									rowNamesStr.append(", ");

									// pos counts every cell read, names included, and a line break
									// follows every tenth one.
									if (pos % 10 == 0)
										rowNamesStr.append("\n\t");
								}
							}
							else
							{
								script.append(valueToCode(val, isCharacter, naStringsSet));
								// The separator is omitted only after the last value of the last
								// column.
								if (colIt.hasNext() || c != dataTable.getColumnCount() - 1)
								{
									script.append(", ");

									if (pos % 10 == 0)
										script.append("\n\t");
								}
							}
							pos++;
						}
					}
				}
				else
				{
					// Row-wise reading is used for matrices and for vectors read by row. It relies
					// on `it`, which has already consumed any header row.
					int pos = 1;
					while (it.hasNext())
					{
						List<Object> rowList = it.next();
						if (rowList == null)
							rowList = emptyRow;
						for (int i = 0; i < dataTable.getColumnCount(); i++)
						{
							final Object val = i < rowList.size() ? rowList.get(i) : null;
							if (usesRowNames && i == 0)
							{
								rowNamesStr.append(valueToCode(val, true, null));
								if (it.hasNext())
								{
									rowNamesStr.append(", ");
								}
							}
							else
							{
								script.append(valueToCode(val, isCharacter, naStringsSet));
								if (it.hasNext() || i != dataTable.getColumnCount() - 1)
								{
									script.append(", ");
								}
							}
							// Vectors break every ten values, while matrices break after each row
							// instead, matching byrow = TRUE.
							if (isVector && (pos % 10 == 0))
							{
								script.appendLn("");
							}
							pos++;
						}
						if (!isVector && it.hasNext())
						{
							script.appendLn("");
						}
					}
				}
				script.appendLn("");
				script.append(")");

				// Without row names this is the R literal NULL.
				final String rowNamesConstr = rowNamesStr != null ? "c(" + rowNamesStr + ")" : "NULL";
				final String colNamesConstr = usesColNames ? RUtility.combineCharacters(colNames) : "NULL";

				if (getValue(TYPE).equals(TYPE_MATRIX))
				{
					// Build dimnames
					String dimnames = null;
					if (usesRowNames || usesColNames)
					{
						// Builds a list of row names and column names, with NULL for whichever
						// side has none.
						dimnames = RUtility.function("list", "", rowNamesConstr, "", colNamesConstr);
					}

					// nrow is the table row count minus the header row. For example, 5 rows with a
					// header give nrow 4.
					int colNr = dataTable.getRowCount();
					if (usesColNames)
						colNr--;

					// ncol is columnNumber, which already excludes the name column.
					final ArgsList args = new ArgsList()
						.addAll("data", script.toString(), "nrow", Integer.toString(colNr), "ncol", Integer.toString(columnNumber), "byrow", "TRUE", "dimnames", dimnames);
					args.addAll(getArgs(ARGS_MATRIX));

					final ScriptBuilder matrixOp = scriptBuilder();
					matrixOp.append("matrix(");
					matrixOp.append(RUtility.args(args));
					matrixOp.append(")");
					return RUtility.assign(getValue(OUTPUT), matrixOp.toString());
				}
				else
				{
					// A named vector becomes structure(c(..), names = ..), taking the names from
					// the first column when read by column, or from the first row when read by
					// row.
					if (usesRowNames || usesColNames)
					{
						return RUtility.assignFunction(getValue(OUTPUT), "structure", "", script.toString(),
								"names", usesRowNames ? rowNamesConstr : colNamesConstr);
					}
					return RUtility.assign(getValue(OUTPUT), script.toString());
				}
			}
		}
	}

	/**
	 * Null becomes the empty string before any check. A match in naStrings wins over quoting, and
	 * a null naStrings skips that check. For example, with naStrings {""}, a blank cell gives NA.
	 * "3.5" unquoted stays 3.5, and an unquoted empty string also gives NA.
	 */
	private String valueToCode(final Object obj, final boolean quoteStr, final Set<String> naStrings)
	{
		final String str = obj == null ? "" : obj.toString();

		if (naStrings != null && naStrings.contains(str))
			return "NA";

		if (quoteStr)
			return quote(str);

		return str.isEmpty() ? "NA" : str;
	}

	@Override
	protected WidgetNode getContentWidgetNode(final ViewOptions viewOpt)
	{
		return new TabPaneWidgetNode()
			.addTabWithElements("Main", DATA, OUTPUT, TYPE, HEADER, ROW_NAMES, VECTOR_READ_BY, VECTOR_NAMES)
			.addTabWithElements("Options", STRINGS_AS_FACTORS, CHECK_NAMES2, VECTOR_NA_STRINGS)
			.addTabWithElements("Advanced", ARGS_SWITCH, ARGS_DATA_FRAME, ARGS_MATRIX);
	}

	@Override
	protected void configureValidationContext(final ValidationContext c)
	{
		c.addValidator(DATA, new Validator()
		{
			@Override
			public void validate(final Key<?> key, final Object value, final ValidationContext c)
			{
				final UnboundTableModel m = (UnboundTableModel) value;
				// For example, 101 rows by 100 columns is 10100 cells, which is reported as an
				// error.
				if (m.getRowCount() * m.getColumnCount() > 10000)
				{
					c.addError(this, new BasicValueError(4, "Element count limit exceeded: > 10000", key));
				}
			}
		});
	}
}
