/*
 * Stores typed settings in a java.util.Properties map by turning each value into text on write and
 * parsing it back on read, as the Type of its Key directs. Scalars use the wrapper classes'
 * toString and valueOf. List types escape commas inside elements, join the elements with commas,
 * and split them again on read. Reading a missing key gives the key's default, and a stored string
 * that fails to parse is replaced by that default. setDefaultProperties, update and setPropertyAll
 * fill, prune or copy entries in bulk.
 */
package com.cysalix.rflow.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

@SuppressWarnings("serial")
public class TypeDefProperties extends Properties {

	/**
	 * Each LIST_ constant holds its element type in generics and scalar constants leave it null;
	 * setProperty and listToString rely on this to tell lists from scalars.
	 */
	public static enum Type {
		STRING, BOOLEAN, INTEGER, FLOAT, DOUBLE, LIST_STRING(STRING), LIST_BOOLEAN(BOOLEAN), LIST_INTEGER(
				INTEGER), LIST_FLOAT(FLOAT), LIST_DOUBLE(DOUBLE);

		private Type() {
		}

		private Type(Type generics) {
			this.generics = generics;
		}

		private Type generics;
	}

	/**
	 * Describes one setting: the string used as the Properties key, the Type that drives
	 * conversion, and the value used when the entry is absent or unparsable.
	 */
	public static interface Key {
		public Type getType();

		public Object getDefaultValue();

		public String getKeyString();
	}

	/**
	 * Replaces a comma inside a list element so the bare comma can act as separator; e.g. the list
	 * ["a,b","c"] is stored as a[:comma;]b,c.
	 */
	private static final String COMMA_MARK = "[:comma;]";

	public synchronized Object setProperty(Key key, Object value) {
		// A list holding null is rejected first, because toString gives null for that element and
		// the join in listToString would throw.
		if ((key.getType().generics != null) && ((Collection<?>) value).contains(null)) {
			throw new NullPointerException();
		}
		Object o = setProperty(key.getKeyString(), toString(key.getType(), value));
		try {
			// Returns the previous value parsed with the key's type, or null if there was none or
			// it does not parse.
			return (o == null) ? null : valueOf(key.getType(), (String) o);
		} catch (Exception e) {
			return null;
		}
	}

	public synchronized Object getProperty(Key key) {
		String value = super.getProperty(key.getKeyString());
		if (value == null) {
			return key.getDefaultValue();
		} else {
			try {
				return valueOf(key.getType(), value);
			} catch (Exception e) {
				// A stored string that does not parse, e.g. "abc" under an INTEGER key, is
				// overwritten with the default so later reads skip the failing parse.
				setProperty(key, key.getDefaultValue());
				return key.getDefaultValue();
			}
		}
	}

	public synchronized Object remove(Key key) {
		return super.remove((key.getKeyString()));
	}

	public synchronized boolean containsKey(Key key) {
		return super.containsKey(key.getKeyString());
	}

	private static String toString(Type type, Object value) {
		if (value == null) {
			return null;
		}
		try {
			switch (type) {
			case STRING:
				return value.toString();
			case BOOLEAN:
				return Boolean.toString((Boolean) value);
			case INTEGER:
				return Integer.toString((Integer) value);
			case FLOAT:
				return Float.toString((Float) value);
			case DOUBLE:
				return Double.toString((Double) value);
			case LIST_STRING:
			case LIST_BOOLEAN:
			case LIST_INTEGER:
			case LIST_FLOAT:
			case LIST_DOUBLE:
				return listToString(type, value);
			default:
				break;
			}
		} catch (Exception e) {
			// Any failure while converting, e.g. a ClassCastException from a String passed for an
			// INTEGER key, is reported as this IllegalArgumentException.
			throw new IllegalArgumentException("the value Type don't match the Type of key");
		}
		throw new RuntimeException(new StringBuilder("Undefined type:").append(type.toString()).toString());
	}

	private static Object valueOf(Type type, String value) {
		switch (type) {
		case STRING:
			return value;
		case BOOLEAN:
			// Boolean.valueOf never throws, so any text other than "true" (ignoring case) reads as
			// false instead of falling back to the default.
			return Boolean.valueOf(value);
		case INTEGER:
			return Integer.valueOf(value);
		case FLOAT:
			return Float.valueOf(value);
		case DOUBLE:
			return Double.valueOf(value);
		case LIST_STRING:
		case LIST_BOOLEAN:
		case LIST_INTEGER:
		case LIST_FLOAT:
		case LIST_DOUBLE:
			return listValueOf(type, value);
		default:
			throw new RuntimeException(new StringBuilder("Undefined type:").append(
					type.toString()).toString());
		}
	}

	private static String listToString(Type type, Object value) {
		String ret = "";
		for (Object o : (List<?>) value) {
			String s = toString(type.generics, o);
			s = s.replaceAll(",", COMMA_MARK);
			ret += s + ",";
		}
		// Drops the trailing separator; an empty list gives the empty string.
		return ret.isEmpty() ? ret : ret.substring(0, ret.length() - 1);
	}

	private static Object listValueOf(Type type, String value) {
		String[] elements = value.split(",");
		List<Object> list = new ArrayList<Object>();
		for (String element : elements) {
			// The split happens before the mark is turned back into commas, so escaped commas stay
			// inside their element.
			String elem = element.replace(COMMA_MARK, ",");
			list.add(valueOf(type.generics, elem));
		}
		return list;
	}

	/**
	 * Writes every key's default, overwriting values already present, and returns the same object
	 * so calls can be chained.
	 */
	public static TypeDefProperties setDefaultProperties(final TypeDefProperties properties,
			Key[] keys) {
		for (Key key : keys) {
			properties.setProperty(key, key.getDefaultValue());
		}
		return properties;
	}

	public void update(Key[] keys) {
		// A copy of the key set is taken so entries can be removed below without changing the set
		// that is being iterated.
		HashSet<Object> keySet = new HashSet<Object>(keySet());
		for (Key key : keys) {
			// Only absent keys get their default; existing values are kept.
			if (!containsKey(key)) {
				setProperty(key, key.getDefaultValue());
			}
			keySet.remove(key.toString());
		}
		// Whatever is left in the copy was not removed by the loop above, and those entries are
		// deleted from this map.
		for (Object k : keySet) {
			remove((String) k);
		}
	}

	public void setPropertyAll(TypeDefProperties properties) {
		Enumeration<Object> keys = properties.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			// Copies the raw strings, so no type conversion or checking happens here.
			setProperty(key, properties.getProperty(key));
		}
	}
}
