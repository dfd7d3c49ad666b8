package com.cysalix.rflow.core.common.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An object stored as an XML element (projects' sessions, value maps, table models, ...).
 */
public interface XmlElement {

	/**
	 * Writes this object into element (attributes and children); doc creates the children.
	 */
	void storeToElement(XmlContext context, Document doc, Element element);

	/**
	 * Restores this object from an element written by {@link #storeToElement}.
	 */
	void loadElement(Element element, XmlContext context);
}
