/*
 * The first test writes a DOM element through XMLWriter's nested start, attribute and end calls
 * and reads the file back with XmlUtility. The second stores a Session with XmlUtility.writeXml,
 * where each Entry becomes an "entry" child tagged with a "type" attribute. It then loads the file
 * back by mapping that type to Entry.
 */
package com.cysalix.rflow.core.common.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cysalix.rflow.core.util.XMLWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A project-like document (a flow's elements with attributes and text, a session of typed
 * entries) written and read back.
 */
public class XmlRoundTripTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void elementsWrittenWithXmlWriterReadBack() throws Exception {
		Document doc = XmlUtility.createDocument();
		Element node = doc.createElement("node");
		// The title holds a less-than sign, an ampersand and quotes, all of which have to come
		// back unchanged.
		node.setAttribute("title", "a < b & \"c\"");
		Element command = doc.createElement("command");
		command.appendChild(doc.createTextNode("x <- c(1, 2)\nprint(x > 1)"));
		node.appendChild(command);
		node.appendChild(doc.createElement("option"));

		File file = tmp.newFile("flow.rflow");
		try (BufferedWriter w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			XMLWriter writer = new XMLWriter(w);
			// The calls nest like the elements they write: the document start comes first, each
			// start element is closed by its own end element, and the document end comes last.
			writer.writeStartDocument("UTF-8", "1.0");
			writer.writeStartElement("rflow");
			writer.writeAttribute("version", "0.8");
			writer.writeElement(node);
			writer.writeEndElement();
			writer.writeEndDocument();
		}

		Element root = XmlUtility.readXml(file).getDocumentElement();
		assertEquals("0.8", XmlUtility.getAttribute(root, "version", null));
		List<Element> nodes = XmlUtility.elements(root);
		assertEquals(1, nodes.size());
		Element read = nodes.get(0);
		assertEquals("a < b & \"c\"", read.getAttribute("title"));
		assertEquals("x <- c(1, 2)\nprint(x > 1)", XmlUtility.getChild("command", read).getTextContent());
		assertEquals(1, XmlUtility.getChildren("option", read).size());
		// A missing child gives null from getChild, and a missing attribute asked for with a null
		// default gives null from getAttribute.
		assertNull(XmlUtility.getChild("ui", read));
		assertNull(XmlUtility.getAttribute(read, "id", null));
	}

	@Test
	public void sessionOfTypedEntriesReadsBack() throws IOException {
		Session session = new Session();
		session.entries = List.of(new Entry("a.rflow"), new Entry("b.R"));
		File file = tmp.newFile("session.xml");
		XmlUtility.writeXml(file, "session", session);

		Session read = XmlUtility.readXml(file, new Session());
		assertEquals(2, read.entries.size());
		assertEquals("b.R", read.entries.get(1).file);
	}

	public static class Entry implements XmlElement {
		String file;

		public Entry() {
		}

		Entry(String file) {
			this.file = file;
		}

		@Override
		public void storeToElement(XmlContext context, Document doc, Element element) {
			// The "type" value written here, "file", is the key that Session.loadElement maps to
			// Entry.class when it chooses the class for each "entry" element.
			element.setAttribute("type", "file");
			element.setAttribute("file", file);
		}

		@Override
		public void loadElement(Element element, XmlContext context) {
			file = element.getAttribute("file");
		}
	}

	private static class Session implements XmlElement {
		List<Entry> entries;

		@Override
		public void storeToElement(XmlContext context, Document doc, Element element) {
			for (Entry e : entries) {
				XmlUtility.addElement(context, doc, element, "entry", e);
			}
		}

		@Override
		public void loadElement(Element element, XmlContext context) {
			// A fresh list is made on each load, so loading replaces any earlier entries instead
			// of adding to them.
			entries = new ArrayList<>();
			for (Element e : XmlUtility.getChildren("entry", element)) {
				try {
					entries.add(XmlUtility.loadElement(context, e, "type", Collections.singletonMap("file", Entry.class)));
				} catch (IOException ex) {
					throw new AssertionError(ex);
				}
			}
		}
	}
}
