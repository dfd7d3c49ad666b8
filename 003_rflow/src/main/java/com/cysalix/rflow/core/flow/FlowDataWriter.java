/*
 * Serializes a flow by letting each ElementWriter write its part in order. With the header, the
 * output is a UTF-8 XML document with an internal DTD and an "rflow" root wrapping the parts;
 * without it, only the parts' fragments are written. Writing to a file always includes the header,
 * and writeToString never does.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.core.util.XMLException;
import com.cysalix.rflow.core.util.XMLWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

public class FlowDataWriter {

    private static final String RFLOW = "rflow";

    public void write(File file, ElementWriter[] elementWriters) throws IOException, XMLException {
        // Written as UTF-8 to match the encoding declared in the header.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        XMLWriter xmlWriter = new XMLWriter(writer);

        write(xmlWriter, elementWriters, true);
    }

    public String writeToString(ElementWriter[] elementWriters) throws XMLException {
        StringWriter sw = new StringWriter();

        @SuppressWarnings("resource")
		XMLWriter writer = new XMLWriter(sw); // Note: Stringwriter.close() does nothing

        write(writer, elementWriters, false);
        
        return sw.getBuffer().toString();
    }
    
    /**
     * Closes the writer once done.
     */
    public void write(XMLWriter writer, ElementWriter[] elementWriters, boolean withHeader) throws XMLException{
    	write(writer,elementWriters,withHeader,true);
    }

    /**
     * @param writer
     * @param elementWriters
     * @param withHeader
     * @param isCloseWriter ここで閉じなくても大丈夫な場合はfalseを指定
     * @throws XMLException
     */
    public void write(XMLWriter writer, ElementWriter[] elementWriters, boolean withHeader, boolean isCloseWriter) throws XMLException {
    	// The finally block closes the writer even when a part fails, unless isCloseWriter is
    	// false.
    	try{
    		this.writeInternal(writer, elementWriters, withHeader);
    	}finally{
    		if(isCloseWriter && writer!=null) writer.close();
    	}
    }
    
    private void writeInternal(XMLWriter writer, ElementWriter[] elementWriters, boolean withHeader) throws XMLException {
        if (withHeader) {
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeDTD(getDTD());
            writer.writeStartElement(RFLOW);
        }

        for (ElementWriter elementWriter : elementWriters) {
            elementWriter.write(writer);
        }

        if (withHeader) {
            writer.writeEndElement();
            writer.writeEndDocument();
        }
    }

    private String getDTD() {
        // Declares the five predefined XML entities in an internal subset, which FlowDataReader's
        // parser still processes.
        return "<!DOCTYPE rflow [\n" +
        "<!ENTITY lt \"&#38;#60;\">\n" +
        "<!ENTITY gt \"&#62;\">\n" +
        "<!ENTITY amp \"&#38;#38;\">\n" +
        "<!ENTITY apos \"&#39;\">\n" +
        "<!ENTITY quot \"&#34;\">\n" +
        "]>";
    }

}
