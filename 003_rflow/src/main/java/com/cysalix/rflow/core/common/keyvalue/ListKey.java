/*
 * Key for List values whose elements are each handled by an inner key. XML writes one <v> child
 * per element, the string form joins escaped element strings with ':', and YAML uses a plain list.
 * copyValue copies element by element through the inner key. Both the builder and the constructors
 * start from an empty ArrayList as the default.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.common.xml.XmlUtility;
import com.cysalix.rflow.core.util.YamlEx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ListKey<V> extends NonAtomicKey<List<V>> {
	
	public static abstract class Builder<V, T extends Builder<V, T>> extends Key.Builder<List<V>, T> {
		private Key<V> innerKey;
		
		public Builder(String keyName, String lablel, Key<V> $innerKey) {
			super(keyName, lablel);
			setDefaultValue(new ArrayList<V>(4));
			innerKey = $innerKey;
		}
		
		@Override protected abstract T self();

		public ListKey<V> build() {
			return new ListKey<V>(this);
		}
	}
	private static class Builder2<V> extends Builder<V, Builder2<V>> {
		public Builder2(String keyName, String lablel, Key<V> innerKey) {
			super(keyName, lablel, innerKey);
		}

		@Override protected Builder2<V> self() {
			return this;
		}
	};
	
	public static <V> Builder<V, ?> builder(String keyName, String lablel, Key<V> $innerKey) {
		return new Builder2<>(keyName, lablel, $innerKey);
	}
	
	private Key<V> innerKey;
	
	public ListKey(String keyName, String label, Key<V> $innerKey) {
		this(keyName, label, $innerKey, new ArrayList<V>());
	}
	
	public ListKey(String keyName, String label, Key<V> $innerKey, ArrayList<V> defaultValue) {
		super(keyName, label, defaultValue);
		innerKey = $innerKey;
	}

	protected ListKey(Builder<V, ?> builder) {
		super(builder);
		innerKey = builder.innerKey;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void valueToElement(Document doc, Element e, Object value) {
		// The value must be an ArrayList, since the cast rejects other List types.
		ArrayList<V> list = (ArrayList<V>)value;
		for( V v: list ) {
			Element child = doc.createElement("v");
			innerKey.valueToElement(doc, child, v);
			e.appendChild(child);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Object elementToValue(Element e) {
		NodeList children = e.getChildNodes();
		// The capacity counts all child nodes, text included, but only element children are read.
		ArrayList<V> list = new ArrayList<>(children.getLength());
		for( Element child: XmlUtility.elements(e)) {
			list.add( (V) innerKey.elementToValue(child) );
		}
		return list;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Object stringToValue(String text) {
		// The text is scanned once: a '\' takes the next character literally, and an unescaped
		// ':' ends the current item.
		ArrayList<V> list = new ArrayList<>();
		if( text.isEmpty() ) return list;
		StringBuilder slice = new StringBuilder();
		// For the text a\:b:c, the escaped colon stays in the first slice, giving two items parsed
		// from "a:b" and "c".
		for( int i = 0; i < text.length(); i++ ) {
			char c = text.charAt(i);
			// A lone '\' at the very end fails the bounds check and is kept as an ordinary
			// character.
			if( c == '\\' && i + 1 < text.length() ) {
				// Unescaping undoes escapeChar one character at a time.
				slice.append(text.charAt(++i));
			} else if( c == ':' ) {
				list.add( (V) innerKey.stringToValue( slice.toString() ) );
				slice.setLength(0);
			} else {
				slice.append(c);
			}
		}
		// The last slice has no closing ':', so it is added after the loop; n unescaped colons
		// therefore give n+1 items.
		list.add( (V) innerKey.stringToValue( slice.toString() ) );
		return list;
	}
	
	@Override
	public String valueToString(Object value) {
		StringBuffer buffer = new StringBuffer();
		@SuppressWarnings("unchecked")
		Iterator<V> it = ((List<V>)value).iterator();
		while( it.hasNext() ) {
			V v = it.next();
			// Backslashes are escaped before colons, and stringToValue reverses both, so an
			// element string a:b is written as a\:b.
			buffer.append(escapeChar(innerKey.valueToString(v),":"));
			// The separator goes only between elements, so an empty list gives an empty string,
			// which stringToValue reads back as an empty list.
			if( it.hasNext() ) buffer.append(":");
		}
		return buffer.toString();
	}
	
	@Override public List<V> copyValue(List<V> value) {
		List<V> list = new ArrayList<>(value.size());
		for( V v: value ) {
			list.add( innerKey.copyValue(v) );
		}
		
		return list;
	}
	
	@Override public Class<?> getJavaClass() {
		return List.class;
	}
	
	/**
	 * Backslashes are doubled first, so the backslash then placed before ch is not itself doubled:
	 * a\b:c with ch ":" becomes a\\b\:c.
	 */
	public static String escapeChar(String value, String ch) {
		return value.replace("\\", "\\\\")
					.replace(ch, "\\"+ch);
	}
	
	/**
	 * Undoes escapeChar with two replacements done in the opposite order.
	 */
	public static String unescapeChar(String value, String ch) {
		return value.replace("\\\\", "\\")
					.replace("\\"+ch, ch);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object valueToYamlValue(YamlEx yaml, Object value, boolean defaultOmitted) {
		List<Object> result = new ArrayList<>();
		List<V> list = Utility.cast(value);
		for( V v: list ) {
			// Each element is converted with defaultOmitted false, whatever the caller passed for
			// the list.
			result.add(innerKey.valueToYamlValue(yaml, v, false));
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Object yamlValueToValue(YamlEx yaml, Object yamlValue) throws Exception {
		// Each item goes through the inner key; an exception from any item propagates, and no
		// partial list is returned.
		List<?> list = YamlEx.typeCheck(List.class, yamlValue);
		List<V> result = new ArrayList<>(list.size());
		for( Object item: list ) {
			V data = (V) innerKey.yamlValueToValue(yaml, item);
			result.add(data);
		}
		return result;
	}
}
