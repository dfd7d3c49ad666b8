/*
 * Properties table whose entries are reached through Key objects that carry a type and a default.
 * Values are turned into text on write and parsed back on read. List types store their elements
 * comma-joined, with commas inside elements swapped for a marker. A read whose text fails to parse
 * stores and returns the key's default.
 */
package com.cysalix.rflow.core.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

@SuppressWarnings("serial")
public class TypeDefProperties extends Properties {
	/**
	 * E.g. LIST_STRING ["a,b","c"] is stored as "a[:comma;]b,c", so the split in listValueOf keeps
	 * "a,b" whole.
	 */
	private static final String COMMA_MARK = "[:comma;]";

	public static interface Key {
		Type getType();

		Object getDefaultValue();

		String getKeyString();
	}

	public enum Type {
		STRING, BOOLEAN, INTEGER, LONG, FLOAT, DOUBLE, LIST_STRING(STRING), LIST_BOOLEAN(BOOLEAN),
		LIST_INTEGER(INTEGER), LIST_LONG(LONG), LIST_FLOAT(FLOAT), LIST_DOUBLE(DOUBLE);

		/**
		 * Element type of the list types; it is null for scalar types, which is how setProperty
		 * tells collections apart.
		 */
		private Type generics;

		private Type() {
		}

		private Type(Type generics) {
			this.generics = generics;
		}
	}

	public synchronized Object setProperty(Key key, Object value) {
		if ((key.getType().generics != null) && ((Collection<?>) value).contains(null))
			throw new NullPointerException();
		Object res = setProperty(key.getKeyString(), toString(key.getType(), value));
		try {
			// The previous text is parsed with the key's type; an absent or unparseable previous
			// value gives null.
			return res == null ? null : valueOf(key.getType(), (String) res);
		} catch (Exception e) {
			return null;
		}
	}

	public synchronized Object getProperty(Key key) {
		String str = super.getProperty(key.getKeyString());
		if (str == null)
			return key.getDefaultValue();
		try {
			return valueOf(key.getType(), str);
		} catch (Exception e) {
			// E.g. an INTEGER key holding "abc" gets its default written back and returned.
			setProperty(key, key.getDefaultValue());
			return key.getDefaultValue();
		}
	}

	public synchronized Object remove(Key key) {
		return super.remove(key.getKeyString());
	}

	public synchronized boolean containsKey(Key key) {
		return super.containsKey(key.getKeyString());
	}

	private static String toString(Type type, Object data) {
		if (data == null)
			return null;
		try {
			switch (type) {
				case STRING:
					return data.toString();
				case BOOLEAN:
					return Boolean.toString((Boolean) data);
				case INTEGER:
					return Integer.toString((Integer) data);
				case LONG:
					return Long.toString((Long) data);
				case FLOAT:
					return Float.toString((Float) data);
				case DOUBLE:
					return Double.toString((Double) data);
				case LIST_STRING:
				case LIST_BOOLEAN:
				case LIST_INTEGER:
				case LIST_LONG:
				case LIST_FLOAT:
				case LIST_DOUBLE:
					return listToString(type, data);
				default:
					break;
			}
		} catch (Exception e) {
			// A failed cast, such as an Integer for a BOOLEAN key, including one inside a list,
			// becomes this exception.
			throw new IllegalArgumentException("the value Type don't match the Type of key");
		}
		throw new RuntimeException("Undefined type:" + type.toString());
	}

	private static Object valueOf(Type type, String str) {
		switch (type) {
			case STRING:
				return str;
			case BOOLEAN:
				return Boolean.valueOf(str);
			case INTEGER:
				return Integer.valueOf(str);
			case LONG:
				return Long.valueOf(str);
			case FLOAT:
				return Float.valueOf(str);
			case DOUBLE:
				return Double.valueOf(str);
			case LIST_STRING:
			case LIST_BOOLEAN:
			case LIST_INTEGER:
			case LIST_LONG:
			case LIST_FLOAT:
			case LIST_DOUBLE:
				return listValueOf(type, str);
			default:
				throw new RuntimeException("Undefined type:" + type.toString());
		}
	}

	private static String listToString(Type type, Object data) {
		String str = "";
		for (Object obj : (List<?>) data)
			str += toString(type.generics, obj).replaceAll(",", COMMA_MARK) + ",";
		// An empty list gives "" here, which is returned as is.
		return str.isEmpty() ? str : str.substring(0, str.length() - 1);
	}

	private static Object listValueOf(Type type, String str) {
		// E.g. LIST_INTEGER text "1,2" gives [1, 2].
		String[] strs = str.split(",");
		ArrayList<Object> arr = new ArrayList<>();
		for (String s : strs)
			arr.add(valueOf(type.generics, s.replace(COMMA_MARK, ",")));
		return arr;
	}

	public static TypeDefProperties setDefaultProperties(TypeDefProperties typeProperties, Key[] defaultProperties) {
		// Overwrites any existing value with each key's default and returns the same instance.
		for (Key key : defaultProperties)
			typeProperties.setProperty(key, key.getDefaultValue());
		return typeProperties;
	}

	public void update(Key[] currentKeys) {
		// Keeps existing values, adds defaults for missing keys and removes each stored key not
		// named in currentKeys; oldKeys is a copy, so the removals don't disturb it during the
		// loop.
		HashSet<Object> oldKeys = new HashSet<>(keySet());
		for (Key KEY : currentKeys) {
			if (!containsKey(KEY))
				setProperty(KEY, KEY.getDefaultValue());
			oldKeys.remove(KEY.getKeyString());
		}
		for (Object oldKey : oldKeys)
			remove(oldKey);
	}

	public void setPropertyAll(TypeDefProperties properties) {
		Enumeration<?> en = properties.keys();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			// Copies raw strings without type conversion; keys absent from the source are kept.
			setProperty(key, properties.getProperty(key));
		}
	}
}
