/*
 * Keeps the keys and values of the ValueMap passed to its constructor and lets reads go through
 * ValueMap, while every writing, key-registering and XML or YAML loading method overridden here
 * throws UnsupportedOperationException at call time.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.util.YamlEx;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Element;

public class ImmutableValueMap extends ValueMap {
	/**
	 * The contents come only from ValueMap's constructor that takes another map; the overrides
	 * below then reject any later registration, put or load.
	 */
	public ImmutableValueMap(ValueMap valueMap) {
		super(valueMap);
	}
	
	@Override protected void registerKeys(Key<?>... keys) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Each putValue variant throws, including the quiet one and the one taking allowUndo.
	 */
	@Override public <V> V putValue(Key<V> key, Object value) {
		throw new UnsupportedOperationException();
	}
	
	@Override public <V> V putValue(Key<V> key, Object value, boolean allowUndo) {
		throw new UnsupportedOperationException();
	}
	
	@Override public <V> V putValueQuietly(Key<V> key, Object value) {
		throw new UnsupportedOperationException();
	}
	
	@Override public void loadElement(Element e, Key<?>[] keys) {
		throw new UnsupportedOperationException();
	}
	
	@Override public void loadElement(Element e, XmlContext context) {
		throw new UnsupportedOperationException();
	}
	
	@Override public void loadFromXml(File file) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	@Override public void loadFromYaml(File file) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override public void loadYamlValue(YamlEx yaml, Object value) {
		throw new UnsupportedOperationException();
	}
}
