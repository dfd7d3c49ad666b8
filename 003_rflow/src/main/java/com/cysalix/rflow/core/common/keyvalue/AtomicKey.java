/*
 * Base for keys whose value is stored as a single string. XML output appends one text node built
 * by the subclass's valueToString, and reading back parses the element's text with stringToValue.
 */
package com.cysalix.rflow.core.common.keyvalue;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public abstract class AtomicKey<V> extends Key<V> {

	public AtomicKey(String id, V defaultValue) {
		super(id, defaultValue);
	}

	public AtomicKey(String id, String title, V defaultValue) {
		super(id, title, defaultValue);

	}

	public AtomicKey(Map<?, ?> yamlMap) {
		super(yamlMap);
	}

	protected AtomicKey(Builder<V, ?> builder) {
		super(builder);
	}

	@Override
	public void valueToElement(Document doc, Element parent, Object value) {
		Text text = doc.createTextNode(valueToString(value));
		parent.appendChild(text);
	}

	/**
	 * getTextContent joins the text of every descendant, so the element should hold only the text
	 * node written by valueToElement.
	 */
	@Override
	public Object elementToValue(Element parent) {
		return stringToValue(parent.getTextContent());
	}
	
	@Override
	public boolean isAtomic() {
		return true;
	}

}
