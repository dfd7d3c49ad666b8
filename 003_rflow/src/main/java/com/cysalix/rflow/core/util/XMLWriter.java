package com.cysalix.rflow.core.util;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.w3c.dom.Node;

/**
 * Writes XML element by element. A start tag is written when its first child, text or end tag
 * comes, so attributes can be added until then.
 */
public class XMLWriter {

	/**
	 * Internal class for storing element information
	 * 
	 */
	private static class Element {
		/**
		 * doneWrite is true once the start tag is written. isEmpty marks elements from
		 * writeEmptyElement. isText keeps the element on one line.
		 */
		String name;
		List<Attribute> attrs;
		boolean doneWrite;
		boolean isEmpty;
		boolean isText;

		public Element(String name, boolean isEmpty) {
			attrs = new ArrayList<Attribute>();
			doneWrite = false;
			this.isText = false;

			this.name = name;
			this.isEmpty = isEmpty;
		}

		public void addAttribute(Attribute attr) {
			attrs.add(attr);
		}
	}

	/**
	 * Internal class for storing attribute information
	 * 
	 */
	private static class Attribute {
		String name;
		String value;

		public Attribute(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	private Writer out;
	/**
	 * The innermost open element is on top; the stack size sets the indent depth.
	 */
	private Stack<Element> openElements;
	private boolean indent;

	/**
	 * Create an XMLWriter that puts each element on its own line, indented with tabs
	 * 
	 * @param out
	 *            the output stream to write to
	 */
	public XMLWriter(Writer out) {
		this(out, true);
	}

	/**
	 * @param indent
	 *            false writes no line breaks or indents (for elements whose white space counts)
	 */
	public XMLWriter(Writer out, boolean indent) {
		this.out = out;
		this.indent = indent;
		// Each writer starts with no open element, so a first attribute or text call throws.
		openElements = new Stack<Element>();
	}

	/**
	 * @return true if the innermost open element is named name
	 */
	public boolean isCurrentElement(String name) {
		Element e = getCurrentOpenElement();
		return e != null && e.name.equals(name);
	}

	/**
	 * Write a DOM element with its attributes, child elements and text
	 * 
	 * @throws XMLException
	 */
	public void writeElement(org.w3c.dom.Element element) throws XMLException {
		// Attributes are added before any child is written, since they only go out with the start
		// tag.
		writeStartElement(element.getTagName());
		for (int i = 0; i < element.getAttributes().getLength(); i++) {
			Node attr = element.getAttributes().item(i);
			writeAttribute(attr.getNodeName(), attr.getNodeValue());
		}
		// Only element, text and CDATA children are written; CDATA is written as escaped text, and
		// comments and processing instructions are dropped.
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				writeElement((org.w3c.dom.Element) n);
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				writeCharacters(n.getNodeValue());
			}
		}
		writeEndElement();
	}

	/**
	 * Close the writer
	 * 
	 * @throws XMLException
	 */
	public void close() throws XMLException {
		try {
			// This closes the underlying writer but does not check that all elements were ended.
			out.close();
		} catch (IOException e) {
			throw new XMLException(e);
		}
	}

	/**
	 * Add an attribute to the current open element. This must be called after
	 * an start element has been called.
	 * 
	 * @param attrName
	 *            name of the attribute
	 * @param attrValue
	 *            value of the attribute
	 * @throws XMLException
	 */
	public void writeAttribute(String attrName, String attrValue) throws XMLException {
		// Attributes can only go to an element already pushed onto the stack.
		if (openElements.isEmpty()) {
			throw new XMLException();
		}
		getCurrentOpenElement().addAttribute(new Attribute(attrName, attrValue));
	}

	/**
	 * Add characters to current open element
	 * 
	 * @param value
	 *            text to write
	 * @throws XMLException
	 */
	public void writeCharacters(String value) throws XMLException {

		if (openElements.isEmpty()) {
			throw new XMLException();
		}

		// Marking the element as text keeps its start tag, its text and its end tag on one line:
		// the newline after the start tag and the indent before the end tag are skipped.
		getCurrentOpenElement().isText = true;

		// Writes the pending start tag, ending it with ">", before any text follows it.
		flushOpenElement(false);
		try {
			// The text is escaped, e.g. "a<b" is written as "a&lt;b".
			out.write(replaceChar(value));
		} catch (IOException e) {
			throw new XMLException(e);
		}
	}

	/**
	 * Write a DTD
	 * 
	 * @param dtd
	 *            DTD in text format
	 * @throws XMLException
	 */
	public void writeDTD(String dtd) throws XMLException {
		try {
			out.write(dtd);

			// Adds a line break only when the DTD text lacks one, so the next output starts on its
			// own line.
			if (!dtd.endsWith("\n")) {
				// With indent off, newLine writes nothing, so the next output follows the DTD
				// directly.
				newLine();
			}
		} catch (IOException e) {
			throw new XMLException(e);
		}
	}

	/**
	 * End the document. Nothing is written here.
	 * 
	 * @throws XMLException
	 */
	public void writeEndDocument() throws XMLException {
	}

	/**
	 * Close an element
	 * 
	 * @throws XMLException
	 */
	public void writeEndElement() throws XMLException {
		if (openElements.isEmpty()) {
			throw new XMLException();
		}

		try {
			// An element whose start tag is already written needs a separate end tag. One that was
			// never written is instead closed in the else branch as a single self-closing tag.
			if (getCurrentOpenElement().doneWrite || getCurrentOpenElement().isEmpty) {
				if(getCurrentOpenElement().isEmpty) {
					flushOpenElement(true);
				}
				
				Element e = getCurrentOpenElement();

				if (!e.isText) {
					tabs();
				}

				// Written before the pop, so the indent from tabs() lines up with the matching
				// start tag.
				out.write("</" + e.name + ">");
				// The line break lets the next sibling start on its own line.
				newLine();
				popOpenElement();
			} else {
				flushOpenElement(true);
			}
		} catch (IOException e) {
			throw new XMLException(e);
		}

	}

	/**
	 * Write an empty element
	 * 
	 * @param name
	 *            name of the element
	 * @throws XMLException
	 */
	public void writeEmptyElement(String name) throws XMLException {
		// Writes the parent's pending start tag first, while the stack depth still gives the
		// parent's indent.
		flushOpenElement(false);
		// The empty element is only pushed. It goes out as a self-closing tag with its attributes
		// when the next start, text or end call flushes it.
		pushOpenElement(new Element(name, true));
	}

	/**
	 * Write the start of the document. This must be the first method called. It
	 * defines the header
	 * 
	 * @param encoding
	 *            text encoding
	 * @param version
	 *            xml version
	 * @throws XMLException
	 */
	public void writeStartDocument(String encoding, String version) throws XMLException {
		try {
			// Version and encoding are written as given. The encoding is only declared; the real
			// one is whatever out uses.
			out.write("<?xml version=\"" + version + "\" encoding=\"" + encoding + "\"?>");
			newLine();
		} catch (IOException e) {
			throw new XMLException(e);
		}
	}

	/**
	 * Begin a tag. The tag must be closed using writeEndElement()
	 * 
	 * @param name
	 *            name of the tag
	 * @throws XMLException
	 */
	public void writeStartElement(String name) throws XMLException {
		// Start tags are written lazily, so attributes can be added until a child, text or end tag
		// forces the output.
		flushOpenElement(false);
		pushOpenElement(new Element(name, false));
	}

	/*
	 * Add an open element to the stack
	 */
	private void pushOpenElement(Element e) {
		openElements.push(e);
	}

	/*
	 * Get the current open element
	 */
	private Element getCurrentOpenElement() {
		// Returns null rather than throwing, so flushOpenElement can treat an empty stack as
		// nothing to write.
		if (openElements.isEmpty()) {
			return null;
		}

		return openElements.peek();
	}

	/*
	 * Flush the current open (start) element.
	 * 
	 * @param closed flag showing that the element is being closed
	 * 
	 * @throws XMLException
	 */
	private void flushOpenElement(boolean closed) throws XMLException {
		Element e = getCurrentOpenElement();

		if (e == null) {
			return;
		}
		// A start tag is written only once, so attributes added after this point are not written.
		if (e.doneWrite) {
			return;
		}

		try {
			tabs();

			out.write("<" + e.name);
			// write attributes
			for (Attribute attr : e.attrs) {
				// Values are escaped, but names are written as given.
				out.write(" " + attr.name + "=\"" + replaceChar(attr.value) + "\"");
			}
			
			// A start tag is self-closing when the element was declared empty or is being closed
			// before any content was written. For example, <a x="1"/>.
			if(!e.isEmpty && !closed) {
				out.write(">");
			} else {
				out.write("/>");
			}

			if (!e.isText) {
				newLine();
			}

			// finished writing
			e.doneWrite = true;

			// A self-closing tag needs no end tag, so the element is dropped from the stack here.
			if (e.isEmpty || closed) {
				// remove from stack
				openElements.pop();
			}
		} catch (IOException e1) {
			throw new XMLException(e1);
		}
	}

	/*
	 * Pop an open element from the stack
	 * 
	 * @throws XMLException
	 */
	private Element popOpenElement() throws XMLException {
		if (openElements.isEmpty()) {
			throw new XMLException();
		}

		return openElements.pop();
	}

	/*
	 * Replace illegal characters
	 * 
	 * @param str string to modify
	 * 
	 * @return modified string
	 */
	private String replaceChar(String str) {
		// The ampersand must be replaced first, or the "&" in the later entities would be escaped
		// again. None of these patterns is special in a regex.
		str = str.replaceAll("&", "&amp;");
		str = str.replaceAll("<", "&lt;");
		str = str.replaceAll(">", "&gt;");
		// Both quote characters are escaped, so the value can sit inside the double-quoted
		// attribute.
		str = str.replaceAll("\'", "&apos;");
		str = str.replaceAll("\"", "&quot;");
		return str;
	}

	/*
	 * Write tab indent
	 * 
	 * @throws IOException
	 */
	private void tabs() throws IOException {
		if (!indent) {
			return;
		}
		// The root element, at stack size 1, gets no indent. Each deeper level adds one tab.
		for (int i = 0; i < (openElements.size() - 1); i++) {
			out.write("\t");
		}
	}

	/*
	 * Write new line
	 * 
	 * @throws IOException
	 */
	private void newLine() throws IOException {
		if (!indent) {
			return;
		}
		// Always "\n", whatever the platform.
		out.write("\n");
	}

}
