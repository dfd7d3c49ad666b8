/*
 * Key for ListModel values whose elements are handled by a column key. Elements are written to XML
 * as <v> children and to YAML as a plain list. Reading from XML or YAML and copying produce
 * BasicListModel instances. When isDefaultValue() is false, the builder builds a model with
 * buildModel and makes it the default. validElements drops items the column key reports as empty.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.core.common.list.BasicListModel;
import com.cysalix.rflow.core.common.list.ListModel;
import com.cysalix.rflow.core.common.xml.XmlUtility;
import com.cysalix.rflow.core.util.YamlEx;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ListModelKey<V> extends NonAtomicKey<ListModel<V>> {
	public static abstract class Builder<V, T extends Builder<V, T>> extends Key.Builder<ListModel<V>, T> {
		private Key<V> columnKey;
		
		public Builder(String keyName, String lable, Key<V> columnKey) {
			super( keyName, lable );
			
			this.columnKey = columnKey;
		}
		
		@Override protected abstract T self();
		protected ListModel<?> buildModel() {
			return new BasicListModel<V>();
		}
		
		/**
		 * While isDefaultValue() is false, each call builds a new model, so two calls give two
		 * separate instances.
		 */
		@Override public Object getDefaultValue() {
			if(!isDefaultValue()) {
				return buildModel();
			}
			else {
				return super.getDefaultValue();
			}
		}
		
		public ListModelKey<V> build() {
			// build fixes one model as the default here; a subclass can override buildModel to
			// change the model type.
			if(!isDefaultValue()) {
				setDefaultValue(buildModel());
			}
			
			return new ListModelKey<>(this);
		}
	};
	
	private static class Builder2<V> extends Builder<V, Builder2<V>> {
		
		public Builder2(String keyName, String lable, Key<V> columnKey) {
			super(keyName, lable, columnKey);
		}
		
		@Override protected Builder2<V> self() {
			return this;
		}
	}
	
	public static <V> ListModelKey.Builder<V, ?> builder(String keyName, String lable, Key<V> columnKey) {
		return new ListModelKey.Builder2<>(keyName, lable, columnKey);
	}
	
	private Key<V> columnKey;
	
	protected ListModelKey(ListModelKey.Builder<V, ?> builder) {
		super(builder);
		this.columnKey = builder.columnKey;
	}
	
	public Key<V> getColumnKey() {
		return columnKey;
	}
	
	public List<V> validElements(ListModel<V> list) {
		List<V> result = new ArrayList<>(list.size());
		for(V item: list) {
			// Order is kept, and emptiness is judged by the column key: items [x, empty, y] give
			// [x, y].
			if(!columnKey.isValueEmpty(item)) {
				result.add(item);
			}
		}
		return result;
	}

	@Override @SuppressWarnings("unchecked")
	public void valueToElement(Document doc, Element e, Object value) {
		// Any List implementation is accepted here, not only BasicListModel.
		List<V> list = (List<V>)value;
		for( V v: list ) {
			Element child = doc.createElement("v");
			columnKey.valueToElement(doc, child, v);
			e.appendChild(child);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override public Object elementToValue(Element e) {
		NodeList children = e.getChildNodes();
		// The capacity counts every child node, but only element children become items.
		List<V> list = new BasicListModel<>(children.getLength());
		for( Element child: XmlUtility.elements(e)) {
			list.add( (V) columnKey.elementToValue(child) );
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object valueToYamlValue(YamlEx yaml, Object value, boolean defaultOmitted) {
		List<Object> result = new ArrayList<>();
		List<V> list = (List<V>)value;
		for( V v: list ) {
			result.add(columnKey.valueToYamlValue(yaml, v, false));
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Object yamlValueToValue(YamlEx yaml, Object yamlValue) throws Exception {
		List<?> list = YamlEx.typeCheck(List.class, yamlValue);
		// Decoded lists become BasicListModel, the same as elementToValue and copyValue produce.
		List<V> result = new BasicListModel<>(list.size());
		for( Object item: list ) {
			V data = (V) columnKey.yamlValueToValue(yaml, item);
			result.add(data);
		}
		return result;
	}
	
	@Override public Class<?> getJavaClass() {
		return ListModel.class;
	}
	
	@Override public ListModel<V> copyValue(ListModel<V> value) {
		// Builds a new model and copies each element through columnKey.copyValue, so how deep the
		// copy goes depends on the column key.
		BasicListModel<V> list = new BasicListModel<>(value.size());
		for(V v: value) {
			list.add(columnKey.copyValue(v));
		}
		return list;
	}	
}
