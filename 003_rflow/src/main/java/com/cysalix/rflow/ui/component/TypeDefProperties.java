/*
 * Stores typed values in a Properties table as strings, keyed by Key objects that supply the
 * string key, a Type and a default. setProperty(Key) turns values into text through toString and
 * listToString, and getProperty(Key) parses them back through valueOf and listValueOf, falling
 * back to the default when the entry is absent or cannot be parsed. Lists are written
 * comma-separated, with commas inside elements replaced by COMMA_MARK on writing and restored on
 * reading.
 */
package com.cysalix.rflow.ui.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

public class TypeDefProperties extends Properties {
	public interface Key {
		public Type getType();

		public Object getDefaultValue();

		public String getKeyString();
	}

	public enum Type {
		STRING, BOOLEAN, INTEGER, LONG, FLOAT, DOUBLE, LIST_STRING(STRING), LIST_BOOLEAN(BOOLEAN), LIST_INTEGER(INTEGER), LIST_LONG(LONG), LIST_FLOAT(
				FLOAT), LIST_DOUBLE(DOUBLE);
		/**
		 * Null for scalar types; for list types it is the Type of each element, which both list
		 * conversions use to convert items one by one.
		 */
		private Type elementType;

		private Type() {
			this.elementType = null;
		}

		private Type(Type elementType) {
			this.elementType = elementType;
		}
	};

	private final static String COMMA_MARK = "[:comma;]";

	public synchronized Object setProperty(Key key, Object value) {
		// List values must not hold nulls, because each element goes through toString and a null
		// element would give listToString a null string.
		if (key.getType().elementType != null && ((Collection) value).contains(null))
			throw new NullPointerException();

		Object oldValue = setProperty(key.getKeyString(),
				toString(key.getType(), value));
		try {
			// Returns the previous value in typed form; if the old text does not parse under this
			// key's Type, null is returned instead of throwing.
			return oldValue == null ? null : valueOf(key.getType(),
					(String) oldValue);
		} catch (Exception e) {
			return null;
		}
	}

	public synchronized Object getProperty(Key key) {
		String stringValue = super.getProperty(key.getKeyString());
		if (stringValue == null)
			return key.getDefaultValue();

		try {
			return valueOf(key.getType(), stringValue);
		} catch (Exception e) {
			// An unparsable stored value is overwritten with the default, so it is not parsed
			// again on later reads.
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

	private static String toString(Type type, Object value) {
		if (value == null)
			return null;

		try {
			switch (type) {
			case STRING:
				return value.toString();
			case BOOLEAN:
				return Boolean.toString((Boolean) value);
			case INTEGER:
				return Integer.toString((Integer) value);
			case LONG:
				return Long.toString((Long) value);
			case FLOAT:
				return Float.toString((Float) value);
			case DOUBLE:
				return Double.toString((Double) value);
			case LIST_STRING:
			case LIST_BOOLEAN:
			case LIST_INTEGER:
			case LIST_LONG:
			case LIST_FLOAT:
			case LIST_DOUBLE:
				return listToString(type, value);
			default:
				break;
			}
		} catch (Exception e) {
			// A value whose class does not match the Type fails its cast here and is reported as
			// an IllegalArgumentException.
			throw new IllegalArgumentException(
					"the value Type don't match the Type of key");
		}
		throw new RuntimeException("Undefined type:" + type.toString());
	}

	private static Object valueOf(Type type, String value) {
		switch (type) {
		case STRING:
			return value;
		case BOOLEAN:
			return Boolean.valueOf(value);
		case INTEGER:
			return Integer.valueOf(value);
		case LONG:
			return Long.valueOf(value);
		case FLOAT:
			return Float.valueOf(value);
		case DOUBLE:
			return Double.valueOf(value);
		case LIST_STRING:
		case LIST_BOOLEAN:
		case LIST_INTEGER:
		case LIST_LONG:
		case LIST_FLOAT:
		case LIST_DOUBLE:
			return listValueOf(type, value);
		default:
			throw new RuntimeException("Undefined type:" + type.toString());
		}
	}

	private static String listToString(Type type, Object list) {
		String ans = "";
		for (Object e : (List) list) {
			String str = toString(type.elementType, e);
			// Example: elements "a,b" and "c" are written as "a[:comma;]b,c".
			str = str.replaceAll(",", TypeDefProperties.COMMA_MARK);
			ans += str + ",";
		}
		return ans.isEmpty() ? ans : ans.substring(0, ans.length() - 1);
	}

	private static Object listValueOf(Type type, String value) {
		// Splitting on every comma works because commas inside elements were already replaced by
		// listToString.
		String[] strArray = value.split(",");
		List<Object> list = new ArrayList<Object>();
		for (String str : strArray) {
			// literal replacement; the mark is not a regular expression
			str = str.replace(TypeDefProperties.COMMA_MARK, ",");
			list.add(valueOf(type.elementType, str));
		}
		return list;
	}

	public static TypeDefProperties setDefaultProperties(
			TypeDefProperties properties, Key[] keys) {
		for (Key key : keys) {
			properties.setProperty(key, key.getDefaultValue());
		}
		return properties;
	}

	public void update(Key[] keys) {
		// Collects every stored key; keys still in this set after the loop are deleted, and keys
		// not yet present are first filled with their defaults.
		HashSet<Object> removeSet = new HashSet<Object>(this.keySet());
		for (Key key : keys) {
			if (!this.containsKey(key)) {
				setProperty(key, key.getDefaultValue());
			}
			removeSet.remove(key.toString());
		}
		for (Object key : removeSet) {
			remove(key);
		}
	}

	/**
	 * set all property in properties to this TypeDefProperties
	 */
	public void setPropertyAll(TypeDefProperties properties) {
		Enumeration<Object> enumeration = properties.keys();
		while (enumeration.hasMoreElements()) {
			Object key = enumeration.nextElement();
			this.setProperty((String) key, properties.getProperty((String) key));
		}
	}
}
