/*
 * Serializes flow data by letting each ElementWriter write itself, in array order, to an
 * XMLWriter. With the header flag, the output is a full UTF-8 document: an internal DTD followed
 * by an rflow root element that wraps the writers' output. Without the flag, only the writers'
 * fragments are written. The writer is closed afterwards unless the caller asks otherwise.
 */
package com.cysalix.rflow.io;

import com.cysalix.rflow.explorer.PartsTreeElements;
import com.cysalix.rflow.xml.DefaultXMLWriter;
import com.cysalix.rflow.xml.XMLException;
import com.cysalix.rflow.xml.XMLWriter;
import com.cysalix.rflow.xml.XMLWriterFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;

public class FlowDataWriter implements PartsTreeElements
{
    public FlowDataWriter()
    {
    }

    public void write(File file, ElementWriter[] elementWriters) throws IOException, XMLException
    {
	// File output always gets the document header and root element.
	write(XMLWriterFactory.createUTF8XMLWriter(new FileOutputStream(file)), elementWriters, true);
    }

    public String writeToString(ElementWriter[] elementWriters) throws XMLException
    {
	StringWriter stringWriter = new StringWriter();
	// String output has no header or root element, so the result is a fragment.
	write(new DefaultXMLWriter(stringWriter), elementWriters, false);
	return stringWriter.getBuffer().toString();
    }

    public void write(XMLWriter out, ElementWriter[] elementWriters, boolean header) throws XMLException
    {
	write(out, elementWriters, header, true);
    }

    public void write(XMLWriter out, ElementWriter[] elementWriters, boolean header, boolean close)
	    throws XMLException
    {
	try
	{
	    writeInternal(out, elementWriters, header);
	}
	finally
	{
	    // Closing happens in finally, so it runs even when a writer throws. Pass close as false to
	    // keep writing to the same XMLWriter.
	    if (close && out != null)
		out.close();
	}
    }

    private void writeInternal(XMLWriter out, ElementWriter[] elementWriters, boolean header) throws XMLException
    {
	if (header)
	{
	    out.writeStartDocument("UTF-8", "1.0");
	    out.writeDTD(getDTD());
	    out.writeStartElement("rflow");
	}

	for (ElementWriter writer : elementWriters)
	    writer.write(out);

	if (header)
	{
	    out.writeEndElement();
	    out.writeEndDocument();
	}
    }

    private String getDTD()
    {
	StringBuilder sb = new StringBuilder();
	sb.append("<!DOCTYPE ").append("rflow").append(" [\n");
	// lt and amp are double-escaped so that their replacement text is still a character reference
	// rather than a bare markup character.
	sb.append("<!ENTITY lt \"&#38;#60;\">\n");
	sb.append("<!ENTITY gt \"&#62;\">\n");
	sb.append("<!ENTITY amp \"&#38;#38;\">\n");
	sb.append("<!ENTITY apos \"&#39;\">\n");
	sb.append("<!ENTITY quot \"&#34;\">\n");
	sb.append("]>");
	return sb.toString();
    }
}
