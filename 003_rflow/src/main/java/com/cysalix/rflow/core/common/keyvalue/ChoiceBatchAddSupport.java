/*
 * Lets a user add many choices of a ChoiceKey to a table at once. getList collects the choice
 * values, and getViewModel shows them as a table of checkboxes and values. getSelections reads
 * back the checked values. apply appends a row to the target table for each selected value that
 * the choice key's column does not already contain.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChoiceBatchAddSupport implements BatchAddSupport<String> {

	private ChoiceKey key;

	public ChoiceBatchAddSupport(ChoiceKey choiceKey) {
		this.key = choiceKey;
	}

	@Override
	public List<String> getList(ValueMap valueMap) {
		List<Choice> choices = key.getChoices(valueMap);
		List<String> list = new ArrayList<>(choices.size());
		for (Choice choice : choices) {
			list.add(choice.getValue());
		}
		// Returns a new Guava ArrayList holding the collected values.
		return Lists.newArrayList(list);
	}

	@Override
	public ValueMap getViewModel(List<String> list) {
		return new ViewModel(list);
	}

	@Override
	public void apply(List<String> list, Key<?> key, ValueMap viewModel) {
		// The key passed in must be a TableKey, or the cast throws.
		KeysTableModel model = viewModel.getValue((TableKey) key);
		// The values already in this key's column are gathered first, so rows that are present are
		// not added again; for example, a table holding "a" with the list ["a","b"] adds only "b".
		Set<String> values = new HashSet<>(model.getValues(this.key));
		int index = model.getColumnIndex(this.key);
		// New rows are added between beginValueChange and endValueChange, and the end runs in
		// finally so that a failure partway through still closes the change.
		model.beginValueChange();
		try {
			for (String value : list) {
				if (!values.contains(value)) {
					// Each new row starts from the model's default row, with only the choice
					// column set.
					KeysTableRow defaultRow = model.getDefaultRow();
					defaultRow.setValue(value, index);
					model.addRow(defaultRow);
				}
			}
		} finally {
			model.endValueChange();
		}
	}

	@Override
	public List<String> getSelections(ValueMap viewModel) {
		return ((ViewModel) viewModel).asList();
	}

	protected static class ViewModel extends ValueMap {
		/**
		 * Column 0 is the selection checkbox and column 1 is the read-only value, and asList reads
		 * them by these indices.
		 */
		private static final BoolKey COL_ENABLED = BoolKey.builder("enabled", " ").build();
		private static final StrKey COL_VALUE = StrKey.builder("value", "Value").setEditable(false).build();

		private static final TableKey KEY_TABLE = TableKey.builder("table", "Table", ViewModel.COL_ENABLED,
				ViewModel.COL_VALUE)
				.setFixedColumnWidth(0, 30)
				.setUiControls(GeneralTableModel.UI_SELECTION)
				.setHideHeader(true)
				.setUnboundTableArea(false)
				.setLabelPosition("none")
				.build();

		public ViewModel(List<String> list) {
			// Registers the table key, then fills its model with one row per value, appended in
			// list order.
			registerKeys(getTableKey());
			KeysTableModel model = getValue(getTableKey());
			for (String value : list) {
				model.insertNewRow(model.getRowCount(), false, value);
			}
		}

		protected TableKey getTableKey() {
			return KEY_TABLE;
		}

		public List<String> asList() {
			List<String> list = new ArrayList<>();

			KeysTableModel model = getValue(getTableKey());
			for (KeysTableRow row : model) {
				// Unchecked rows are skipped, so only values whose checkbox is true are returned,
				// in table order.
				if (!(boolean) row.getValue(0)) {
					continue;
				}
				list.add((String) row.getValue(1));
			}

			return list;
		}
	}
}
