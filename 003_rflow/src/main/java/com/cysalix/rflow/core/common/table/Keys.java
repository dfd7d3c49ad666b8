/*
 * Holds a Key array and an id to index map built once, so getIndex finds a column by Key id or
 * plain id. Unknown ids give null, and a repeated id maps to its last index.
 */
package com.cysalix.rflow.core.common.table;

import com.cysalix.rflow.core.common.keyvalue.Key;

import java.util.HashMap;
import java.util.Map;

public class Keys {

	private Key<?>[] keys;

	private Map<String,Integer> map;

	public Keys(Key<?>[] keys) {
		this.keys = keys;
		map = new HashMap<>();
		for (int i = 0; i < keys.length; ++i) {
			map.put(keys[i].getId(), i);
		}
	}

	public Key<?>[] getKeys() {
		return keys;
	}

	public Integer getIndex(Key<?> key) {
		return map.get(key.getId());
	}

	public Integer getIndex(String id) {
		return map.get(id);
	}

}
