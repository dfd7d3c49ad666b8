/*
 * Pairs a set of keys with a function that computes a title from a value map; isLinked checks
 * whether an id matches any key's id, and getTitle applies the function.
 */
package com.cysalix.rflow.core.common.keyvalue;

import java.util.function.Function;

public class TitleLink {

	private Key<?>[] keys;
	private Function<ValueMap, String> titleFunction;

	public TitleLink(Function<ValueMap, String> titleFunction, Key<?> ...keys) {
		this.keys = keys;
		this.titleFunction = titleFunction;
	}
	
	public boolean isLinked(String id) {
		for (Key<?> key : keys) {
			if (key.getId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	public String getTitle(ValueMap valueMap) {
		return titleFunction.apply(valueMap);
	}
	
}
