package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.core.feature.search.KeySearchResult;
import com.cysalix.rflow.core.feature.search.ListSearchResult;
import com.cysalix.rflow.core.feature.search.SearchContext;
import com.cysalix.rflow.core.feature.search.SearchResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Base for keys whose values are structured; they have no one-line text form, so both string
 * conversions throw.
 */
public abstract class NonAtomicKey<V> extends Key<V> {
	public NonAtomicKey(String keyName, V defaultValue) {
		super(keyName, defaultValue);
	}
	
	public NonAtomicKey(String keyName, String label, V defaultValue) {
		super(keyName, label, defaultValue);
	}
	
	public NonAtomicKey(Map<?, ?> attributes) {
		super(attributes);
	}

	protected NonAtomicKey(Builder<V, ?> builder) {
		super(builder);
	}

	/**
	 * Reports false, telling callers to treat the value as structured rather than as a single text
	 * value.
	 */
	@Override
	public boolean isAtomic() {
		return false;
	}
	
	@Override
	public Object stringToValue(String text) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String valueToString(Object value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Searches the searchable keys of each value map; a hit is added as this key's hit at the
	 * map's index, holding the map key's hit.
	 */
	protected void searchValueMapList(Iterator<ValueMap> valueMaps, List<SearchResult> results, SearchContext context) {
		List<SearchResult> mapResults = new ArrayList<>();
		for (int index = 0; valueMaps.hasNext(); index++) {
			ValueMap valueMap = valueMaps.next();
			for (Key<?> key : valueMap.keys()) {
				if (valueMap.isSearchable(key)) {
					mapResults.clear();
					key.search(mapResults, context, valueMap.getValue(key), valueMap);
					for (SearchResult r : mapResults) {
						results.add(new KeySearchResult(this, new ListSearchResult(index, r)));
					}
				}
			}
		}
	}

	/**
	 * Replaces a hit found by {@link #searchValueMapList} in the value map that valueMapAt gives
	 * for its index.
	 */
	protected boolean replaceValueMapList(SearchContext context, String replacement, SearchResult result,
			List<SearchResult> results, Function<Integer, ValueMap> valueMapAt) {
		ListSearchResult listResult = (ListSearchResult) result;
		ValueMap valueMap = valueMapAt.apply(listResult.getIndex());
		if (valueMap == null) {
			return false;
		}
		KeySearchResult keyResult = (KeySearchResult) listResult.getResult();
		// The other hits of the same key in the same map are moved by the replacement.
		List<SearchResult> keyResults = new ArrayList<>();
		for (SearchResult r : results) {
			if (r instanceof ListSearchResult && ((ListSearchResult) r).getIndex() == listResult.getIndex()) {
				KeySearchResult kr = (KeySearchResult) ((ListSearchResult) r).getResult();
				if (kr.getKey().equals(keyResult.getKey())) {
					keyResults.add(kr.getResult());
				}
			}
		}
		Key<?> key = keyResult.getKey();
		return key.replace(context, replacement, keyResult.getResult(), keyResults, valueMap.getValue(key), valueMap);
	}
}
