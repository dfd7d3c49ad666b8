/*
 * Generates an R script that converts chosen columns of a data frame to other classes inside a
 * within block, and assigns the result to the output name. Each table row pairs a column with a
 * target type. typeToFunction turns the type into an as.* conversion, and rows left at "No
 * Conversion" emit no statement. The "autodetect" button action asks the R client for the data
 * frame's columns. It then rebuilds the table with each column's current class, so the user edits
 * from the present state.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RObjectSet;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.ButtonWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

import java.awt.datatransfer.Transferable;
import java.util.List;

public class RSetColumnTypes extends ROperation {

	/**
	 * The empty value means leave the column alone; typeToFunction maps it to "" and getRScript
	 * then skips the row.
	 */
	private static final String TYPE_DO_NOTHING = "";
	private static final String TYPE_INTEGER = "integer";
	private static final String TYPE_NUMERIC = "numeric";
	private static final String TYPE_LOGICAL = "logical";
	private static final String TYPE_CHARACTER = "character";
	private static final String TYPE_FACTOR = "factor";
	private static final String TYPE_DATE = "Date";
	private static final String TYPE_POSIX_CT = "POSIXct";
	private static final String TYPE_COMPLEX = "complex";
	private static final String TYPE_RAW = "raw";

	public static final RChoiceKey DATA = RChoiceKey.builder("data", "Input")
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
	 * Column choices come from the columns of the data frame named in DATA.
	 */
	private static final RChoiceKey TABLE_COLUMN = RChoiceKey.builder("column_name", "Column Name")
		.setChoiceProvider(RChoiceProvider.columns(DATA, true))
		.build();

	/**
	 * Target classes, each shown with both its R value and its label.
	 */
	private static final ChoiceKey TABLE_TYPE = ChoiceKey.builder("type", "Class")
		.setValuesAndLabels(
			TYPE_DO_NOTHING, "No Conversion",
			TYPE_LOGICAL, "Logical",
			TYPE_INTEGER, "Integer",
			TYPE_NUMERIC, "Numeric",
			TYPE_CHARACTER, "Character",
			TYPE_FACTOR, "Category",
			TYPE_DATE, "Date",
			TYPE_POSIX_CT, "Date and Time",
			TYPE_COMPLEX, "Complex",
			TYPE_RAW, "Bytes"
		)
		.showValueAndLabel(true)
		.build();

	/**
	 * Rows of (column, type) that drive both getRScript and the autodetect refill.
	 */
	private static final RTableKey TABLE = RTableKey.builder("table", "Table", TABLE_COLUMN, TABLE_TYPE)
		.setUiControls(GeneralTableModel.UI_DEFAULT2)
		.build();

	@Override
	public Version getVersion() {
		return new Version(0, 1, 0);
	}

	@Override
	protected void initKeys() {
		registerKeys(DATA,
			OUTPUT,
			TABLE
		);
	}

	@Override
	protected String getDefaultTitle() {
		return "Set Data Type";
	}

	@Override
	public String getOpClass() {
		return "transform";
	}

	@Override
	public Object getAutoValue(Key<?> key) {
		if (OUTPUT.equals(key))
			return getValue(DATA);
		return super.getAutoValue(key);
	}

	@Override
	protected StrKey getOutputKey() {
		return OUTPUT;
	}

	@Override
	public boolean canImport(Transferable transferable) {
		return isDataOrColumns(transferable, DATA);
	}

	@Override
	protected void importValues(Transferable transferable) {
		// Dropped data sets DATA, and dropped columns go into column 0 of TABLE.
		importDataOrColumns(transferable, DATA, TABLE, 0, true);
	}

	@Override
	public String getRScript(boolean preview, boolean complete,
		PreviewOption previewOption) throws Exception {

		String data = getValue(DATA);
		String output = getValue(OUTPUT);
		ScriptBuilder sb = scriptBuilder();

		// Opens the braced block whose statements run inside within.
		sb.appendLn("{").indent();

		KeysTableModel table = getValue(TABLE);
		for (KeysTableRow row : table) {

			String column = row.getValue(TABLE_COLUMN);
			String function = typeToFunction(row.getValue(TABLE_TYPE));
			// For a row (age, integer), this writes one statement assigning as.integer applied to
			// age back to age.
			if (!function.isEmpty())
				sb.appendLn(RUtility.assignFunction(column, function, "", column));

		}

		sb.unindent().append("}");

		// Passing the block to within makes bare column names refer to the data frame's columns;
		// if no row converts, the block is empty.
		return RUtility.assignFunction(output, "within", "", data, "", sb.toString());
	}

	/**
	 * Any type not listed, like the empty value, yields "" and so no conversion.
	 */
	private String typeToFunction(String type) {
		switch (type) {
			case TYPE_INTEGER:
				return "as.integer";
			case TYPE_NUMERIC:
				return "as.numeric";
			case TYPE_LOGICAL:
				return "as.logical";
			case TYPE_CHARACTER:
				return "as.character";
			case TYPE_FACTOR:
				return "as.factor";
			case TYPE_DATE:
				return "as.Date";
			case TYPE_POSIX_CT:
				return "as.POSIXct";
			case TYPE_COMPLEX:
				return "as.complex";
			case TYPE_RAW:
				return "as.raw";
			case TYPE_DO_NOTHING:
			default:
				return "";
		}
	}

	@Override
	protected WidgetNode getContentWidgetNode(ViewOptions options) {
		// The action command "autodetect" is what doAction checks for.
		WidgetNode autoDetectNode = new ButtonWidgetNode("Detect Current Settings", "autodetect");
		return new PanelWidgetNode()
			.addElements(DATA, OUTPUT, autoDetectNode, TABLE);
	}

	@Override
	public void doAction(WidgetNode source, String actionCommand) {

		if ("autodetect".equals(actionCommand)) {

			String input = getValue(DATA);
			// Without an input name there is nothing to inspect, and the table is left as is.
			if (input.isEmpty())
				return;

			// Describes the input as a list of class data.frame so the client can return its
			// columns as child objects.
			RObject dfObject = RObject.builder(input)
				.setType("list")
				.setClasses("data.frame")
				.build();

			RObjectSet dfObjectDetailed = R.client().getObjects(dfObject, true, 0);
			// When the client returns nothing, the table is kept unchanged.
			if (dfObjectDetailed == null)
				return;

			List<RObject> columns = dfObjectDetailed.getObjects();
			KeysTableModel table = getValue(TABLE);

			// The clear and refill are grouped into one value change, and finally ensures the
			// change is closed even if a row fails.
			table.beginValueChange();
			try {

				// Current rows, including any types the user set, are replaced.
				table.removeAllRows();

				// Pairs of R class and type value, tested in this order with the first match
				// winning; an ordered factor inherits "factor" and so gets TYPE_FACTOR.
				String[] keyValueMapping = {
					"Date", TYPE_DATE,
					"POSIXct", TYPE_POSIX_CT,
					"factor", TYPE_FACTOR,
					"integer", TYPE_INTEGER,
					"numeric", TYPE_NUMERIC,
					"complex", TYPE_COMPLEX,
					"logical", TYPE_LOGICAL,
					"character", TYPE_CHARACTER,
					"raw", TYPE_RAW
				};

				for (RObject column : columns) {

					String colName = column.getName(true);
					String colType = TYPE_DO_NOTHING;

					// Steps two at a time over the pairs; a column matching none of the classes
					// gets "No Conversion".
					for (int i = 0; i < keyValueMapping.length; i+=2) {
						String searchFor = keyValueMapping[i];
						if (column.inherits(searchFor)) {
							colType = keyValueMapping[i + 1];
							break;
						}
					}

					table.addNewRow(colName, colType);

				}

			} finally {
				table.endValueChange();
			}

		}
	}

}
