/*
 * Defines a key whose value is a table: a ListModel of ValueMap rows whose columns come from a
 * ValueMapKey. Validation adds each row's own errors to the table's context, and search and
 * replace are passed on to the rows. The builder makes the table grow in both directions with its
 * label on top, and gives it an empty model as default when none was set.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.core.common.list.ListModel;
import com.cysalix.rflow.core.feature.search.SearchContext;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.resource.Messages;

import java.util.List;

public class ComponentTableKey extends ListModelKey<ValueMap> {

	protected ComponentTableKey(Builder<?> builder) {
		super(builder);
	}

	public static Builder<?> builder(String id, String title, ValueMapKey valueMapKey) {
		return new Builder2(id, title, valueMapKey);
	}

	@Override
	public ValueMapKey getColumnKey() {
		return (ValueMapKey) super.getColumnKey();
	}

	@Override
	protected void validate(ListModel<ValueMap> value, ValidationContext context) {
		super.validate(value, context);

		if (value == null) {
			return;
		}

		// Each row keeps its own validation context. Only rows that hold errors add them, all
		// under this table key.
		for (ValueMap line : value) {
			ValidationContext lineContext = line.getValidationContext();
			if (lineContext.isError()) {
				context.addAllErrors(this, lineContext.getAllErrors(0));
			}
		}
	}

	private static class Builder2 extends Builder<Builder2> {

		public Builder2(String id, String title, ValueMapKey valueMapKey) {
			super(id, title, valueMapKey);
		}

		@Override
		protected Builder2 self() {
			return this;
		}

	}

	public static abstract class Builder<T extends Builder<T>> extends ListModelKey.Builder<ValueMap, T> {

		public Builder(String id, String title, ValueMapKey key) {
			super(id, title, key);

			this.setGrowX(true);
			this.setGrowY(true);
			setLabelPosition("top");
		}

		@Override
		protected abstract T self();

		public ComponentTableKey build() {
			// Without an explicit default, each built key gets a model made by buildModel.
			if (!this.isDefaultValue()) {
				this.setDefaultValue(buildModel());
			}
			return new ComponentTableKey(this);
		}

	}

	@Override
	public boolean isSearchable() {
		return true;
	}

	@Override
	public void search(List<SearchResult> results, SearchContext context, Object value, ValueMap parent) {
		ListModel<ValueMap> model = (ListModel<ValueMap>) value;
		searchValueMapList(model.iterator(), results, context);
	}

	@Override
	public boolean replace(SearchContext context, String replacement, SearchResult result, List<SearchResult> results,
			Object value, ValueMap parent) {
		ListModel<ValueMap> model = (ListModel<ValueMap>) value;
		// The row lookup returns null for an index outside the model instead of reading past its
		// end.
		return replaceValueMapList(context, replacement, result, results, i -> {
			if (i >= 0 && i < model.getSize())
				return model.get(i);
			else
				return null;
		});
	}

	/**
	 * Gives a validator for a single row that adds a level 1, high-priority "row ignored" message
	 * when the row is empty. The message has no key, and it is added under the validator itself.
	 */
	public static Validator createIgnoreEmptyValidator(ValueMap row) {
		return new Validator() {
			@Override
			public void validate(Key<?> key, Object value, ValidationContext context) {
				if (row.isEmpty()) {
					BasicValueError err = new BasicValueError(1,
							Messages.getString("Message.row_ignored"), null);
					err.setHighPriority(true);
					context.addError(this, err);
				}
			}
		};
	}
}
