/*
 * Search has two modes. A script search scans the node's generated R command text and marks every
 * hit non-replaceable. Any other search lets each key of the subclass's value map look for matches
 * in its own value. Replace handles only key results: it gathers every result for the target's key
 * and hands them to that key to rewrite its value. Value change events received as a handler are
 * re-announced through fireNodeModelEvent.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.feature.search.KeySearchResult;
import com.cysalix.rflow.core.feature.search.SearchContext;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.core.feature.search.SearchUtility;
import com.cysalix.rflow.core.feature.search.TextSearchResult;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.flow.ViewLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for closed subflow node models, whose settings are held in a
 * value map.
 */

public abstract class ClosedSubflowNodeModel extends SubflowNodeModel implements ValueChangeEventHandler {
	public ClosedSubflowNodeModel() {
		super();
	}
	
	public ClosedSubflowNodeModel(int id) {
		super(id);
	}
	
	public ClosedSubflowNodeModel(SubflowNodeModel model, boolean forCopying) {
		super(model, forCopying);
	}
	
	public ClosedSubflowNodeModel(ViewLayout layout) {
		super(layout);
	}
	
	public ClosedSubflowNodeModel(ViewLayout[] layouts) {
		super(layouts);
	}
	
	protected abstract ValueMap getValueMap();
	
	@Override
	public boolean isOpenSubflow() {
		return false;
	}

	@Override
	public SearchResult[] search(SearchContext context) {
		if (context.isScriptSearch()) {
			// Scans the generated command text, built with new lines inserted, rather than the
			// stored settings.
			List<TextSearchResult> list = SearchUtility.searchRScript(context, getCommand(false, new FlowRunOption().setInsertNewLine(true)));
			if (list.isEmpty()) {
				// Both branches return null, not an empty array, when nothing is found.
				return null;
			}
			for (TextSearchResult tsr : list) {
				// These hits lie in generated text and not in stored values, so they cannot be
				// replaced.
				tsr.setCanReplace(false);
			}
			return list.toArray(new SearchResult[list.size()]);
		}
		
		List<SearchResult> results = new ArrayList<SearchResult>();
		ValueMap vm = getValueMap();
		Iterator<Key<?>> itr = vm.keyIterator();
		while (itr.hasNext()) {
			// The raw Key type lets each value, whatever its type, go to its key's search, which
			// appends its own matches to results.
			Key key = itr.next();
			key.search(results, context, vm.getValue(key), vm);
		}
		if (results.isEmpty()) {
			return null;
		}
		return results.toArray(new SearchResult[results.size()]);
	}
	
	@Override
	public boolean replace(SearchContext context, String str, SearchResult[] results, int index) {
		SearchResult result = results[index];
		if (!(result instanceof KeySearchResult)) {
			return false;
		}
		
		KeySearchResult target = (KeySearchResult)result;
		
		// Collects the inner result of every key result that shares the target's key, the target
		// included, so the key sees all of its matches.
		List<SearchResult> sameKeyResults = new ArrayList<SearchResult>();
		for (SearchResult r : results) {
			if (r instanceof KeySearchResult) {
				KeySearchResult ksr = (KeySearchResult) r;
				if (ksr.getKey().equals(target.getKey())) {
					sameKeyResults.add(ksr.getResult());
				}
			}
		}
		
		return target.getKey().replace(context, str, target.getResult(), sameKeyResults, getValueMap().getValue(target.getKey()), getValueMap());
	}
	
	//from ValueChangeEventHandler
	@Override
	public void valueChanged(ValueChangeEvent event) {
		// Any value change is passed on as a node model event.
		fireNodeModelEvent();
	}
}
