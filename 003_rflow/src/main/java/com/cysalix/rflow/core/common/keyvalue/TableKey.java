/*
 * Holds a table-valued setting whose value is a KeysTableModel, where a column key types each
 * cell. The fluent Builder assembles the default model from column keys, seed rows, widths and
 * display options. The YAML constructor builds the same kind of model from a "columns" map. Every
 * model this key loads or copies registers the key as its row event handler, so created rows and
 * updated cells are rechecked through validate(model, row, column). That method runs the row
 * validators first, falls back to per-column key validation, and stores the errors in the model.
 * Search and replace turn per-column text hits into table cell coordinates and keep later offsets
 * in the same cell aligned after a replacement.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.Keys;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.core.common.table.RowBasedTableModelEvent;
import com.cysalix.rflow.core.common.table.RowBasedTableModelEventHandler;
import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.feature.search.KeySearchResult;
import com.cysalix.rflow.core.feature.search.SearchContext;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.core.feature.search.SearchUtility;
import com.cysalix.rflow.core.feature.search.TableTextSearchResult;
import com.cysalix.rflow.core.feature.search.TextSearchResult;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.node.ui.RAddonOpData;
import com.cysalix.rflow.resource.Messages;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TableKey extends NonAtomicKey<KeysTableModel> implements RowBasedTableModelEventHandler {

	public static final int DEFAULT_COLUMN_WIDTH = 300;

	/**
	 * A row passes when at least one cell holds a value that its column key does not treat as
	 * empty, so a row of blank cells fails.
	 */
	public static final Predicate<KeysTableRow> DEFAULT_VALID_ROW_PREDICATE = new Predicate<KeysTableRow>() {

		@Override
		public boolean test(KeysTableRow row) {
			for (int column=0; column<row.getColumnCount(); column++) {
				Key columnKey = row.getColumnKey(column);
				if (!columnKey.isValueEmpty(row.getValue(column))) return true;
			}
			return false;
		}
	};

	/**
	 * Template model with the column keys and display options; loaded values are built from it,
	 * and localize updates its empty message.
	 */
	private KeysTableModel baseModel;

	/**
	 * When set, rows that fail this predicate get a high-priority validator error and do not count
	 * toward a non-empty value.
	 */
	private Predicate<KeysTableRow> rowPredicate;
	private List<TableRowValidator> rowValidators;

	/**
	 * Takes the predicate and validators from the builder. A non-null predicate appends a
	 * validator returning a high-priority error for failing rows, which makes validate(model, row,
	 * column) clear that row's cell errors and show only the row message.
	 */
	protected TableKey(Builder<?> builder) {
		super(builder);
		// Filled by build(), which set the default value either explicitly or from buildModel().
		baseModel = getDefaultValue();
		this.rowPredicate = builder.rowPredicate;
		this.rowValidators = builder.rowValidators;
		if (rowPredicate != null) {
			if (rowValidators == null) {
				rowValidators = new ArrayList<>(1);
			}
			rowValidators.add(
					new TableRowValidator() {

						@Override
						public ValueError validate(Key<?> self, KeysTableModel value, KeysTableRow row, int updatedColumn) {
							if (!rowPredicate.test(row)) {
								BasicValueError e = new BasicValueError(1, Messages.getString("Message.row_ignored"), null);
								e.setHighPriority(true);
								return e;
							}
							return null;
						}
					}
					);
		}
	}

	/**
	 * Reads the "columns" map into column keys, builds the base model with UI_DEFAULT2 options and
	 * uses a copy of it as the default value; no predicate or row validators are set on this path.
	 */
	@SuppressWarnings({ "unchecked" })
	public TableKey(Map<?, ?> map) {
		super(map);
		growY = true;
		List<Key<?>> columnKeys = RAddonOpData.getKeys((Map<Object,Object>) Utility.cast(YamlEx.mapValue(Map.class, "columns", map)));
		baseModel = new KeysTableModel(columnKeys.toArray(new Key<?>[columnKeys.size()]), GeneralTableModel.UI_DEFAULT2);
		defaultValue = (KeysTableModel)baseModel.copy();
	}

	public static Builder<?> builder(String id, String labelKey, Key<?> ...columns) {
		return new Builder2(id, labelKey, columns);
	}

	@Override
	protected String getYamlType() {
		return "table";
	}

	public List<TableRowValidator> getRowValidators() {
		return rowValidators;
	}
	
	public Key<?>[] getColumnKeys() {
		return baseModel.getColumnKeys();
	}

	@Override
	public boolean isSearchable() {
		return true;
	}

	/**
	 * Runs each searchable column key's own search on its cell, then keeps only keyed text hits,
	 * rewrapped with the cell's row and column plus the offset and length; other result kinds are
	 * dropped.
	 */
	@Override
	public void search(List<SearchResult> results, SearchContext searchContext, Object value, ValueMap valueMap) {
		KeysTableModel model = (KeysTableModel) value;
		List<SearchResult> columnResults = new ArrayList<>();
		for (int row=0; row<model.getRowCount(); row++) {
			KeysTableRow y = model.getRow(row);
			for (int column=0; column<y.getColumnCount(); column++) {
				Key<?> columnKey = y.getColumnKey(column);
				if (valueMap.isSearchable(columnKey)) {
					// The scratch list is reused for every cell, so it must be emptied before each
					// column search.
					columnResults.clear();
					columnKey.search(columnResults, searchContext, model.getValueAt(row, column), valueMap);
					for (SearchResult result : columnResults) {
						if (result instanceof KeySearchResult) {
							KeySearchResult kr = (KeySearchResult) result;
							if (kr.getResult() instanceof TextSearchResult) {
								TextSearchResult tsr = (TextSearchResult) kr.getResult();
								results.add(new KeySearchResult(this, new TableTextSearchResult(row, column, tsr.getOffset(), tsr.getLength())));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles only table text hits and returns false for anything else; the target cell must hold
	 * a String.
	 */
	@Override
	public boolean replace(SearchContext context, String replace, SearchResult result, List<SearchResult> results, Object parentValue, ValueMap valueMap) {
		if (result instanceof TableTextSearchResult) {
			TableTextSearchResult tsr = (TableTextSearchResult) result;
			KeysTableModel model = (KeysTableModel) parentValue;
			String value = (String) model.getValueAt(tsr.getRow(), tsr.getColumn());
			if (context.isRegularExpression()) {
				// With regular expressions the replacement is expanded from the matched region; a
				// null result aborts without changing the cell.
				replace = SearchUtility.replaceStringForRegex(context, value, tsr.getOffset(), tsr.getLength(), replace);
				if (replace == null) return false;
			}
			StringBuilder buff = new StringBuilder(value);
			buff.replace(tsr.getOffset(), tsr.getEnd(), replace);
			model.setValueAt(buff.toString(), tsr.getRow(), tsr.getColumn());
			// Later hits in the same cell shift by the length difference, e.g. replacing a
			// 3-character match at offset 2 with 5 characters moves a hit at offset 10 to 12.
			for (SearchResult sr : results) {
				if (sr instanceof TableTextSearchResult) {
					TableTextSearchResult tsr2 = (TableTextSearchResult) sr;
					if (tsr.getRow() == tsr2.getRow() && tsr.getColumn() == tsr2.getColumn()) {
						if (tsr.getOffset() < tsr2.getOffset()) {
							tsr2.setOffset(tsr2.getOffset() - tsr.getLength() + replace.length());
						}
					}
				}
			}
			tsr.setLength(replace.length());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With a predicate, the table is empty unless some row passes it, so a table of blank rows
	 * counts as empty under the default predicate; without one, only a table with zero rows does.
	 */
	@Override
	public boolean isValueEmpty(KeysTableModel value) {
		if (rowPredicate != null) {
			for (KeysTableRow row : value) {
				if (rowPredicate.test(row)) {
					return false;
				}
			}
			return true;
		} else {
			return value.getRowCount() == 0;
		}
	}
	@Override
	public Class<?> getJavaClass() {
		return KeysTableModel.class;
	}

	@Override
	public void valueToElement(Document doc, Element element, Object value) {
		((KeysTableModel)value).storeToElement(new XmlContext(), doc, element);
	}

	/**
	 * Builds from the base model, drops its rows, loads rows from XML and subscribes this key so
	 * later edits are revalidated.
	 */
	@Override
	public Object elementToValue(Element element) {
		KeysTableModel value = new KeysTableModel(baseModel);
		value.removeAllRows();
		value.loadElement(element, new XmlContext());
		value.addRowBasedTableModelEventHandler(this);
		return value;
	}

	@Override
	public Object valueToYamlValue(YamlEx yaml, Object value, boolean option) {
		return ((KeysTableModel)value).toYamlValue(yaml);
	}

	/**
	 * Same steps as elementToValue, with rows loaded from a YAML value instead.
	 */
	@Override
	public Object yamlValueToValue(YamlEx yaml, Object value) {
		KeysTableModel table = new KeysTableModel(baseModel);
		table.removeAllRows();
		table.loadYamlValue(yaml, value);
		table.addRowBasedTableModelEventHandler(this);
		return table;
	}

	/**
	 * Registers this key on the copy so edits to it still trigger cell validation.
	 */
	@Override
	public KeysTableModel copyValue(KeysTableModel model) {
		KeysTableModel result = (KeysTableModel)model.copy();
		result.addRowBasedTableModelEventHandler(this);
		return result;
	}

	/**
	 * After the base checks, forwards the errors stored in the model by cell validation into the
	 * context.
	 */
	@Override
	protected void validate(KeysTableModel value, ValidationContext context) {
		super.validate(value, context);
		if (value != null) {
			List<ValueError> errors = value.getErrors();
			if (errors != null && !errors.isEmpty()) {
				context.addAllErrors(this, errors);
			}
		}
	}

	/**
	 * Rechecks one cell and stores the results as cell errors in the model; columns disabled in
	 * the parent value map are not validated, so their stored error comes from an empty context.
	 */
	public void validate(KeysTableModel model, int row, int column) {
		ValueMap valueMap = model.getParentValueMap();
		KeysTableRow rowValue = model.getRow(row);
		ValueError someRowError = null;
		List<TableRowValidator> rowValidators = getRowValidators();
		if (rowValidators != null && !rowValidators.isEmpty()) {
			// The first validator that returns an error wins, and the rest are skipped.
			for (TableRowValidator validator : rowValidators) {
				someRowError = validator.validate(this, model, rowValue, column);
				if (someRowError != null) break;
			}
			// A high-priority row error wipes every cell error in the row. Otherwise every column
			// of the row is revalidated, not only the updated one.
			if (someRowError != null && someRowError.isHighPriority()) {
				int count = 0;
				for (int i = 0; i < model.getColumnCount(); ++i) {
					model.removeError(row, i);
				}
			} else {
				ValidationContext context = new ValidationContext();
				for (int columnIndex = 0; columnIndex < model.getColumnCount(); ++columnIndex) {
					Key<?> columnKey = model.getColumnKey(columnIndex);
					if (valueMap == null || valueMap.isEnabled(columnKey)) {
						columnKey.validate(columnKey, rowValue.getValue(columnIndex), context);
					}
					model.putError(row, columnIndex, CompoundValueError.convert(context.getError(columnKey)));
				}
			}
			// The row error goes on column 0 and is merged with that cell's own error into a
			// CompoundValueError when both exist.
			if (someRowError != null) {
				ValueError normalError = model.getError(row, 0);
				if (normalError != null) {
					someRowError = new CompoundValueError(null, Lists.newArrayList(someRowError, normalError));					
				}
				model.putError(row, 0, someRowError);
			}
			return;
		}
		// With no row validators, only the given column is checked.
		ValidationContext context = new ValidationContext();
		Key<?> columnKey = model.getColumnKey(column);
		if (valueMap == null || valueMap.isEnabled(columnKey)) {
			columnKey.validate(columnKey, rowValue.getValue(column), context);
		}
		model.putError(row, column, CompoundValueError.convert(context.getError(columnKey)));
	}

	/**
	 * Checks every cell. With row validators, each call revalidates the whole row, so each row is
	 * processed once per column.
	 */
	public void revalidate(KeysTableModel model) {
		for (int i = 0; i < model.getRowCount(); ++i) {
			for (int j = 0; j < model.getColumnCount(); ++j) {
				validate(model, i, j);
			}
		}
	}

	/**
	 * The default value is recopied only when localization actually changed the empty message, so
	 * the default shows the localized text.
	 */
	@Override
	public void localize(Map<String, String> resourceMap) {
		super.localize(resourceMap);
		String emptyMessage = baseModel.getEmptyMessage();
		baseModel.setEmptyMessage(valueOrDefault(resourceMap, emptyMessage));
		// refresh the default value when the empty message was localized
		if (!Objects.equals(emptyMessage, baseModel.getEmptyMessage())) {
			defaultValue = (KeysTableModel)baseModel.copy();
		}
		for (Key<?> key : getColumnKeys()) {
			key.localize(resourceMap);
		}
	}

	/**
	 * Collects the strings this key needs localized: the base ones, the table's empty message and
	 * each column key's values.
	 */
	@Override
	public void localizationValues(List<String> list) {
		super.localizationValues(list);
		list.add(baseModel.getEmptyMessage());
		for (Key<?> key : getColumnKeys()) {
			key.localizationValues(list);
		}
	}

	/**
	 * Collects column keys, seed rows, widths and display options; build() turns them into the
	 * default model unless a default value was set explicitly.
	 */
	public static abstract class Builder<T extends Builder<T>> extends Key.Builder<KeysTableModel, T> {

		private Key<?>[] columnKeys;
		private int[] uiControls;
		private boolean useLastColumnAsDetail;
		private List<KeysTableRow> rows;
		private KeysTableRow defaultRow;
		private Map<Integer, Integer> columnWidth;
		private Map<Integer, Integer> fixedColumnWidth;
		private boolean unboundTableArea = true;
		/**
		 * A null value means automatic: the header is hidden only when the table has one column.
		 */
		private Boolean hideHeader;
		private int onOffColumn = -1;
		private String emptyMessage = null;
		private boolean defaultMessage;
		private int selectionMode;
		private Predicate<KeysTableRow> rowPredicate;
		private List<TableRowValidator> rowValidators;

		public Builder(String id, String labelKey, Key<?> ...columns) {
			super(id, labelKey);
			this.columnKeys = columns;
			setGrowY(true);
			setLabelPosition("top");
		}

		@Override
		protected abstract T self();

		/**
		 * When a default row exists, either set directly or created by addRow, the model takes its
		 * structure instead of the raw column keys.
		 */
		private KeysTableModel buildModel() {
			KeysTableModel model;
			if (defaultRow != null) {
				model = new KeysTableModel(defaultRow, uiControls, useLastColumnAsDetail, rows);
			} else {
				model = new KeysTableModel(columnKeys, uiControls, useLastColumnAsDetail, rows);
			}
			model.setColumnWidthMap(columnWidth);
			model.setFixedColumnWidthMap(fixedColumnWidth);
			model.setUnboundTableArea(unboundTableArea);
			model.setOnOffColumn(onOffColumn);
			if(hideHeader == null)
				model.setHideHeader(model.getColumnCount()==1);
			else
				model.setHideHeader(hideHeader);
			model.setEmptyMessage(emptyMessage);
			model.setDefaultMessage(defaultMessage);
			model.setSelectionMode(selectionMode);
			return model;
		}

		@Override
		public Object getDefaultValue() {
			// Without an explicit default, each call builds a fresh model.
			if (!isDefaultValue()) {
				return buildModel();
			}
			return super.getDefaultValue();
		}

		public TableKey build() {
			if (!isDefaultValue()) {
				setDefaultValue(buildModel());
			}
			return new TableKey(this);
		}

		public T setUiControls(int[] uiControls) {
			this.uiControls = uiControls;
			return self();
		}

		public T setUseLastColumnAsDetail(boolean useLastColumnAsDetail) {
			this.useLastColumnAsDetail = useLastColumnAsDetail;
			return self();
		}

		public T setColumnWidth(int column, int width) {
			if (columnWidth == null) {
				columnWidth = new HashMap<>();
			}
			columnWidth.put(column, width);
			return self();
		}

		public T setFixedColumnWidth(int column, int width) {
			if (fixedColumnWidth == null) {
				fixedColumnWidth = new HashMap<>();
			}
			fixedColumnWidth.put(column, width);
			return self();
		}

		/**
		 * Each row is a copy of the default row filled with the given values. The first call
		 * creates the default row from the column keys, so a later setDefaultRow throws.
		 */
		public T addRow(Object ...rows) {
			if (this.rows == null) {
				this.rows = new ArrayList<>();
			}
			if (defaultRow == null) {
				defaultRow = new KeysTableRow(new Keys(columnKeys));
			}
			KeysTableRow row = (KeysTableRow) defaultRow.copyRow();
			row.load(rows);
			this.rows.add(row);
			return self();
		}

		public T setUnboundTableArea(boolean unboundTableArea) {
			this.unboundTableArea = unboundTableArea;
			return self();
		}

		public T setHideHeader(Boolean hideHeader) {
			this.hideHeader = hideHeader;
			return self();
		}

		/**
		 * Throws if a default row is already present, including one created by addRow.
		 */
		public T setDefaultRow(KeysTableRow row) {
			if (defaultRow != null) {
				throw new RuntimeException("'defaultRow' already defined");
			}
			this.defaultRow = row;
			return self();
		}

		public T setOnOffColumn(int column) {
			this.onOffColumn = column;
			return self();
		}

		/**
		 * Flags the message as a default message and stores it as the empty message.
		 */
		public T setDefaultMessage(String message) {
			this.defaultMessage = true;
			return setEmptyMessage(message);
		}

		public T setEmptyMessage(String message) {
			this.emptyMessage = message;
			return self();
		}

		public T setSelectionMode(int selectionMode) {
			this.selectionMode = selectionMode;
			return self();
		}

		public T addRowValidator(TableRowValidator validator) {
			if (rowValidators == null) {
				rowValidators = new ArrayList<>(1);
			}
			rowValidators.add(validator);
			return self();
		}

		/**
		 * On build, this also makes the constructor append a predicate-based validator after any
		 * validators added with addRowValidator.
		 */
		public T setRowPredicate(Predicate<KeysTableRow> predicate) {
			this.rowPredicate = predicate;
			return self();
		}

		public T setDefaultRowPredicate() {
			return setRowPredicate(DEFAULT_VALID_ROW_PREDICATE);
		}

	}

	/**
	 * Concrete builder returned by builder(); it closes the self-typed chain.
	 */
	private static class Builder2 extends Builder<Builder2> {

		public Builder2(String id, String labelKey, Key<?>... columns) {
			super(id, labelKey, columns);
		}

		@Override
		protected Builder2 self() {
			return this;
		}

	}

	/**
	 * A rows-created event validates every cell of each new row, a cell-updated event validates
	 * only that cell, and other event types are ignored.
	 */
	@Override
	public void rowBasedTableChanged(RowBasedTableModelEvent e) {
		KeysTableModel model = (KeysTableModel) e.getModel();
		switch (e.getType()) {
		case 0: // rows created
			int[] rows = e.getRows();
			for (int i = 0; i < rows.length; ++i) {
				for (int column = 0; column < model.getColumnCount(); ++column) {
					validate(model, rows[i], column);
				}
			}
			break;
		case 2: // cell updated
			validate(model, e.getUpdatedRow(), e.getUpdatedColumn());
			break;
		default:
			break;
		}
	}
}
