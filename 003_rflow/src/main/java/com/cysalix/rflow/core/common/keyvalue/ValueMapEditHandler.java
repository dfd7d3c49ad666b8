/*
 * Collects edits by listening for value changes and keeps the key's string form of each event
 * value by key id.
 */
package com.cysalix.rflow.core.common.keyvalue;

import java.util.LinkedHashMap;

public class ValueMapEditHandler implements ValueChangeEventHandler {
	private LinkedHashMap<String, String> map = new LinkedHashMap<>();

	public LinkedHashMap<String, String> getEdits() {
		return map;
	}

	@Override
	public void valueChanged(ValueChangeEvent e) {
		String id = e.getKey().getId();
		String value = e.getKey().valueToString(e.getValue());
		// A key changed twice keeps its first position, and the later string replaces the earlier
		// one.
		map.put(id, value);
	}

}
