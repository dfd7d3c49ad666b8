package com.cysalix.rflow.core.common.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reading and writing XML files as DOM documents (UTF-8), and walking their elements.
 */
public class XmlUtility {

	public static Document createDocument() {
		return newDocumentBuilder().newDocument();
	}

	public static Document readXml(File file) throws IOException {
		try {
			// A new builder on every call means no builder is shared between callers.
			return newDocumentBuilder().parse(file);
		} catch (SAXException e) {
			// Parse errors become an IOException that names the file, while I/O errors pass
			// through as they are.
			throw new IOException("Failed to parse " + file.getPath(), e);
		}
	}

	public static Document readXml(InputStream in) throws IOException {
		try {
			return newDocumentBuilder().parse(in);
		} catch (SAXException e) {
			throw new IOException("Failed to parse XML", e);
		}
	}

	/**
	 * Loads element from the root element of the file.
	 *
	 * @return element
	 */
	public static <T extends XmlElement> T readXml(File file, T element) throws IOException {
		// Each file gets a fresh XmlContext.
		element.loadElement(readXml(file).getDocumentElement(), new XmlContext());
		return element;
	}

	/**
	 * Writes the document without indentation.
	 */
	public static void writeXml(File file, Document document) throws IOException {
		writeXml(file, document, 0);
	}

	/**
	 * @param indent spaces a level; 0 writes no line breaks between elements
	 */
	public static void writeXml(File file, Document document, int indent) throws IOException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			if (indent > 0) {
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				// The JDK's default transformer reads the indent width from this key.
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(indent));
			}
			// Writing to the file replaces any contents it already has.
			transformer.transform(new DOMSource(document), new StreamResult(file));
		} catch (TransformerException e) {
			throw new IOException("Failed to write " + file.getPath(), e);
		}
	}

	/**
	 * Writes element as the root element rootName of the file.
	 */
	public static void writeXml(File file, String rootName, XmlElement element) throws IOException {
		Document document = createDocument();
		Element root = document.createElement(rootName);
		document.appendChild(root);
		element.storeToElement(new XmlContext(), document, root);
		writeXml(file, document);
	}

	/**
	 * Stores child as a new element name under parent.
	 */
	public static void addElement(XmlContext context, Document document, Element parent, String name, XmlElement child) {
		Element element = document.createElement(name);
		parent.appendChild(element);
		child.storeToElement(context, document, element);
	}

	/**
	 * Creates the object of the class that typeMap gives for the element's typeAttribute and loads
	 * it from the element.
	 *
	 * @throws IOException if the type is unknown or its class can't be created
	 */
	public static <T extends XmlElement> T loadElement(XmlContext context, Element element, String typeAttribute,
			Map<String, Class<? extends T>> typeMap) throws IOException {
		String type = element.getAttribute(typeAttribute);
		// A missing attribute gives the empty string, which is looked up like any other type.
		Class<? extends T> cls = typeMap.get(type);
		if (cls == null) {
			throw new IOException("Unknown type: " + type);
		}
		T object;
		try {
			// The class needs a no-argument constructor that is reachable from here. Otherwise the
			// reflective failure becomes an IOException.
			object = cls.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IOException("Failed to create " + cls.getName(), e);
		}
		object.loadElement(element, context);
		return object;
	}

	/**
	 * @return the child elements of parent
	 */
	public static List<Element> elements(Element parent) {
		List<Element> list = new ArrayList<>();
		// Only direct children are collected, in document order. Text, comments and other
		// non-element nodes are skipped.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/**
	 * @return the child elements of parent named name
	 */
	public static List<Element> getChildren(String name, Element parent) {
		List<Element> list = new ArrayList<>();
		for (Element e : elements(parent)) {
			// getTagName includes any prefix, so "ns:item" does not match "item".
			if (e.getTagName().equals(name)) {
				list.add(e);
			}
		}
		return list;
	}

	/**
	 * @return the first child element of parent named name, or null
	 */
	public static Element getChild(String name, Element parent) {
		for (Element e : elements(parent)) {
			if (e.getTagName().equals(name)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * @return the attribute's value, or defaultValue if the element has no such attribute
	 */
	public static String getAttribute(Element element, String name, String defaultValue) {
		// hasAttribute tells an absent attribute from an empty one, since getAttribute returns ""
		// for both.
		return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
	}

	private static DocumentBuilder newDocumentBuilder() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// The default factory configuration is used, so this checked exception is rethrown as
			// unchecked.
			throw new IllegalStateException(e);
		}
	}
}
