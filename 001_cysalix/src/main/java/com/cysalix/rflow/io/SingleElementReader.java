/*
 * Per-element handler whose two constructor flags mark which events it wants; the default start
 * and end methods throw when their flag is set, so each enabled event must be overridden.
 */
package com.cysalix.rflow.io;

import org.xml.sax.Attributes;

public abstract class SingleElementReader {

	private boolean start;

	private boolean end;

	SingleElementReader(boolean start, boolean end) {
		this.start = start;
		this.end = end;
	}

	boolean readStartElement() {
		return start;
	}

	boolean readEndElement() {
		return end;
	}

	void startElement(Attributes attrs) {
		if (readStartElement()) {
			throw new RuntimeException("must override");
		}
	}

	void endElement(String text) {
		if (readEndElement()) {
			throw new RuntimeException("must override");
		}
	}
}
