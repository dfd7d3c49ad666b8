/*
 * Maps argument names to the values set explicitly, on top of a map of defaults that is consulted
 * but never changed here. Storing a value equal to its default removes the explicit entry instead.
 * Parameters are listed with default names first, then the remaining explicit names.
 */
package com.cysalix.rflow.node.base;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ArgList extends LinkedHashMap<String, String> {
	private LinkedHashMap<String, String> defaultMap;

	public ArgList(LinkedHashMap<String, String> defaultMap) {
		// Keeps a reference to the caller's map rather than a copy, so later changes to that map
		// affect lookups. A null map makes getValue and putArgument throw NullPointerException.
		this.defaultMap = defaultMap;
	}

	/**
	 * デフォルト値を含めて引数の値を取得する
	 */
	public String getValue(String param) {
		String value = get(param);
		if (value == null)
			return defaultMap.get(param);
		else
			return value;
	}

	/**
	 * 引数を追加するが、デフォルト値である引数は追加されない
	 */
	public synchronized String putArgument(String param, String value) {
		String v = defaultMap.get(param);
		// For example, with defaults {n=10}, putArgument("n", "10") removes any explicit n and
		// returns "10". getValue("n") still answers "10" through the defaults.
		if (v != null && v.equals(value)) {
			remove(param);
			return v;
		} else {
			return put(param, value);
		}
	}

	/**
	 * デフォルト値のマップを返す
	 */
	public Map<String, String> getDefaultMap() {
		return defaultMap;
	}

	/**
	 * デフォルト値を含めて引数のIteratorを取得する<br/>
	 * デフォルトの引数を先に返し、その後に残りの引数を返す
	 */
	public Iterator<String> paramIterator() {
		Iterator<String> iterator = new Iterator<String>() {
			// Walks the default names first. keys is a snapshot of the explicit names taken when
			// the iterator is created, and each default name returned is removed from it so it is
			// not repeated.
			private Iterator<String> iterator = defaultMap.keySet().iterator();
			private Set<Object> keys = new HashSet<Object>(keySet());
			private Iterator<Object> keyIterator = null;

			public boolean hasNext() {
				if (iterator.hasNext())
					return true;

				// Switches to the leftover explicit names only once the defaults are exhausted.
				// next relies on hasNext having made this switch, so callers must call hasNext
				// before each next.
				if (keyIterator == null) {
					// The leftover names come from a HashSet, so their order does not follow
					// insertion order.
					keyIterator = keys.iterator();
				}
				return keyIterator.hasNext();
			}

			public String next() {
				if (keyIterator == null) {
					String param = iterator.next();
					keys.remove(param);
					return param;
				} else {
					return (String) keyIterator.next();
				}
			}

			public void remove() {
				if (keyIterator == null)
					iterator.remove();
				else
					keyIterator.remove();
			}
		};
		return iterator;
	}

	/**
	 * 引数のリストを取得する
	 */
	public List<ArgEntry> getArgList() {
		List<ArgEntry> list = new ArrayList<ArgEntry>();
		Iterator<String> ite = paramIterator();
		while (ite.hasNext()) {
			String param = ite.next();
			String value = getValue(param);
			list.add(new ArgEntry(param, value));
		}
		return list;
	}

	public String list(boolean withDefaults) {
		String list = "(";
		Iterator<String> ite = paramIterator();
		while (ite.hasNext()) {
			String param = ite.next();
			String value;
			if (withDefaults) {
				value = getValue(param);
			} else {
				// Without defaults, parameters that have only a default value are skipped.
				value = get(param);
				if (value == null)
					continue;
			}
			list += param + "=" + value + ", ";
		}

		// Drops the trailing ", " only if at least one pair was appended. With no entries the
		// result is "()".
		if (list.length() > 1)
			list = list.substring(0, list.length() - 2);

		list += ")";
		return list;
	}
}
