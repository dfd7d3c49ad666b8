/*
 * Describes a key whose value is an insertion-ordered map from strings to values of another key,
 * and hands each entry's copying and its XML and YAML conversion to that inner key. Instances come
 * from builder, which supplies the inner key and an empty map as the default value. Maps are
 * written as one "v" element per entry with a "key" attribute, or as a YAML mapping, and read back
 * into a LinkedHashMap so entry order is kept.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.core.common.xml.XmlUtility;
import com.cysalix.rflow.core.util.YamlEx;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MapKey<V> extends NonAtomicKey<Map<String, V>> {
	private Key<V> innerKey;

	protected MapKey(Builder<V, ?> builder) {
		super(builder);
		this.innerKey = builder.innerKey;
	}

	public static <V> Builder<V, ?> builder(String id, String title, Key<V> innerKey) {
		return new Builder2<>(id, title, innerKey);
	}

	@Override
	public Map<String, V> copyValue(Map<String, V> value) {
		// This is a deep copy, since each value goes through the inner key's copyValue; value must
		// be non-null because its size is read first.
		Map<String, V> result = new LinkedHashMap<>(value.size());
		for (Map.Entry<String, V> e : value.entrySet()) {
			result.put(e.getKey(), innerKey.copyValue(e.getValue()));
		}
		return result;
	}

	@Override
	public void valueToElement(Document doc, Element parent, Object value) {
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
			// Entries with null values are skipped, so after a round trip through XML such a key
			// is absent rather than mapped to null.
			if (entry.getValue() != null) {
				Element e = doc.createElement("v");
				e.setAttribute("key", entry.getKey().toString());
				innerKey.valueToElement(doc, e, entry.getValue());
				parent.appendChild(e);
			}
		}
	}

	@Override
	public Object elementToValue(Element element) {
		NodeList list = element.getChildNodes();
		Map<String, V> map = new LinkedHashMap<>(list.getLength());
		for (Element child : XmlUtility.elements(element)) {
			String key = child.getAttribute("key");
			// Child elements whose key attribute is missing or empty are ignored.
			if (key != null && !key.isEmpty()) {
				map.put(key, (V) innerKey.elementToValue(child));
			}
		}
		return map;
	}

	@Override
	public Object valueToYamlValue(YamlEx yamlEx, Object value, boolean useAlias) {
		Map<?, ?> m = (Map<?, ?>) value;
		Map<String, Object> map = new LinkedHashMap<>(m.size());
		for (Map.Entry<?, ?> entry : m.entrySet()) {
			if (entry.getValue() != null) {
				map.put(entry.getKey().toString(), innerKey.valueToYamlValue(yamlEx, entry.getValue(), useAlias));
			}
		}
		return map;
	}

	@Override
	public Object yamlValueToValue(YamlEx yamlEx, Object yamlValue) throws Exception {
		Map<?, ?> m = (Map<?, ?>) YamlEx.typeCheck(Map.class, yamlValue);
		Map<String, V> map = new LinkedHashMap<>(m.size());
		for (Map.Entry<?, ?> entry : m.entrySet()) {
			// Keys are converted with toString, so a YAML integer key 1 becomes the string "1";
			// unlike writing, null values are still passed to the inner key.
			map.put(entry.getKey().toString(), (V) innerKey.yamlValueToValue(yamlEx, entry.getValue()));
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<?> getJavaClass() {
		return Map.class;
	}

	//////////////////////////////

	public abstract static class Builder<V, T extends Builder<V, T>> extends Key.Builder<Map<String, V>, T> {
		private Key<V> innerKey;

		public Builder(String id, String title, Key<V> innerKey) {
			super(id, title);
			setDefaultValue(new LinkedHashMap<>(4));
			this.innerKey = innerKey;
		}

		@Override
		protected abstract T self();

		public MapKey<V> build() {
			return new MapKey<>(this);
		}
	}

	private static class Builder2<V> extends Builder<V, Builder2<V>> {
		public Builder2(String id, String title, Key<V> childKey) {
			super(id, title, childKey);
		}

		@Override
		protected Builder2<V> self() {
			return this;
		}
	}
}
