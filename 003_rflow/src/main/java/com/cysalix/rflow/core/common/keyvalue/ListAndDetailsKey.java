/*
 * A TableKey for a list whose entries open into details, with an optional popup MenuElement. Its
 * value is a KeysTableModel whose column 0 holds one ValueMap per row. search walks those maps
 * through ValueMapIterator into searchValueMapList. replace looks a hit's row back up by index and
 * then hands off to replaceValueMapList.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.core.feature.search.SearchContext;
import com.cysalix.rflow.core.feature.search.SearchResult;

import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

public class ListAndDetailsKey extends TableKey {
	public static abstract class Builder<T extends Builder<T>> extends TableKey.Builder<T> {
		private MenuElement menu;
		
		public Builder(String entitiesKeyName, String entitiesLabel, Key<?>... keys) {
			super(entitiesKeyName, entitiesLabel, keys);
			// These defaults run in the constructor, before any setter a caller chains, so a
			// caller can still override each one: last column as detail, UI_DEFAULT2 controls,
			// unbound table area off, hidden header and growth in both directions.
			setUseLastColumnAsDetail(true); 
			setUiControls(GeneralTableModel.UI_DEFAULT2);
			setUnboundTableArea(false);
			setHideHeader(true);
			setGrowY(true);
			setGrowX(true);
		}
		
		/**
		 * 設定對於表單可執行的操作爲一個彈出式的功能選單。
		 */
		public T setMenu(MenuElement menu) {
			this.menu = menu;
			return self();
		}
		
		@Override public ListAndDetailsKey build() {
			return new ListAndDetailsKey(this);
		}
	}
	
	private MenuElement menu;
	
	protected ListAndDetailsKey(Builder<?> builder) {
		super(builder);
		this.menu = builder.menu;
	}
	
	/**
	 * Reports -1 whatever width was set on the builder.
	 */
	@Override public int getWidth() {
		return -1;
	}
	
	public MenuElement getMenu() {
		return menu;
	}

	/**
	 * Builder2 only supplies self(); the entity key is the only key passed on as the table's keys.
	 */
	public static ListAndDetailsKey.Builder<?> builderForCatalog(String entitiesKeyName, String entitiesLabel, ValueMapKey entityKey) {
		return new Builder2(entitiesKeyName, entitiesLabel, entityKey);
	}
	
	@SuppressWarnings("unchecked")
	@Override 
	public void search(List<SearchResult> result, SearchContext searchContext, Object value, ValueMap valueMap) {
		KeysTableModel tableModel = (KeysTableModel)value;
		Iterator<ValueMap> valueMapIt = new ValueMapIterator(tableModel);
		searchValueMapList(valueMapIt, result, searchContext);
	}
	
	@SuppressWarnings("unchecked")
	@Override 
	public boolean replace(SearchContext searchContext, String oldText, SearchResult replaceSearchResult, List<SearchResult> searchResult, Object value, ValueMap valueMap) {
		final KeysTableModel tableModel = (KeysTableModel)value;
		// An index outside the table gives null, and replaceValueMapList then returns false. For
		// example, a hit at row 5 after the table shrank to 3 rows is not replaced.
		Function<Integer, ValueMap> getValueMapAt = new Function<Integer, ValueMap>() {
			@Override public ValueMap apply(Integer index) {
				if(index >= 0 && index < tableModel.getRowCount()) {
					return (ValueMap)tableModel.getValueAt(index, 0);
				}
				else {
					return null;
				}
			}
		};
		
		return replaceValueMapList(searchContext, oldText, replaceSearchResult, searchResult, getValueMapAt);
	}
	
	private static class ValueMapIterator implements Iterator<ValueMap> {
		private Iterator<KeysTableRow> iterator;
		
		public ValueMapIterator(KeysTableModel tableModel) {
			iterator = tableModel.iterator();
		}
		
		@Override public boolean hasNext() {
			return iterator.hasNext();
		}
		
		@Override public ValueMap next() {
			KeysTableRow row = iterator.next();
			
			// Column 0 of each row must hold a ValueMap; the index searchValueMapList counts
			// follows this iteration order.
			return (ValueMap) row.getValue(0);
		}
	}
	
	private static class Builder2 extends Builder<Builder2> {
		 public Builder2(String entitiesKeyName, String entitiesLabel, Key<?>... keys) {
			 super(entitiesKeyName, entitiesLabel, keys);
		 }

		@Override protected Builder2 self() {
			return this;
		}
	}
}
