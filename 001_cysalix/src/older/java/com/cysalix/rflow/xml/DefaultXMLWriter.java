/*
 * Streams XML text to a Writer while keeping a stack of elements whose start tag may still be
 * pending, so attributes can follow writeStartElement. A start or empty element is only pushed;
 * its tag, with escaped attributes, is written when the next start, empty element, text or end
 * call flushes it. writeEndElement flushes if needed, then pops and writes the closing tag, so
 * start and end calls must pair up.
 */
package com.cysalix.rflow.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DefaultXMLWriter implements XMLWriter {
    private Writer out;
    /**
     * Stack of open elements, innermost last; an empty element leaves it as soon as its tag is
     * flushed.
     */
    private LinkedList<Element> openElements;
    
    /**
     * コンストラクタ
     * 
     * @param out 出力Writer
     */
    public DefaultXMLWriter(Writer out) {
        this.out = out;
        this.openElements = new LinkedList<Element>();
    }
    
    public void close() throws XMLException {
        try {
            out.close();
        } catch (IOException e) {
            throw new XMLException(e);
        } 
    }

    public void writeAttribute(String localName, String value)
            throws XMLException {
        // Must directly follow writeStartElement or writeEmptyElement: once the innermost tag has
        // been flushed, added attributes are kept but not written.
        if(openElements.isEmpty())
            throw new XMLException();
        getCurrentOpenElement().addAttribute(new Attribute(localName, value));
    }

    public void writeCharacters(String text) throws XMLException {
        // Flushing first closes any pending start tag, so text lands inside the element, e.g.
        // start a then text x gives <a>x.
        flushOpenElement();
        try {
            out.write(replaceChar(text));
        } catch (IOException e) {
            throw new XMLException(e);
        } 
    }

    public void writeDTD(String dtd) throws XMLException {
        try {
            out.write(dtd);
        } catch (IOException e) {
            throw new XMLException(e);
        } 
    }

    public void writeEndDocument() throws XMLException {
    }

    public void writeEndElement() throws XMLException {
        if(openElements.isEmpty())
            throw new XMLException();
        try {
            // A start element with no content still has its tag pending, so <a> then </a> is
            // written rather than a self-closing tag.
            if(!getCurrentOpenElement().doneWrite)
                flushOpenElement();
            out.write("</" + popOpenElement().name + ">");
        } catch (IOException e) {
            throw new XMLException(e);
        } 
    }

    public void writeEmptyElement(String localName) throws XMLException {
        flushOpenElement();
        // Marked empty, the element is popped by the flush that writes <name/>, so the next end
        // call closes its parent instead.
        openElements.add(new Element(localName, true));
    }

    public void writeStartDocument(String encoding, String version)
            throws XMLException {
        try {
            out.write("<?xml version=\"" + version + "\" encoding=\"" + encoding + "\"?>");
        } catch (IOException e) {
            throw new XMLException(e);
        } 
    }

    public void writeStartElement(String localName) throws XMLException {
        flushOpenElement();
        openElements.add(new Element(localName, false));
    }
    
    private Element getCurrentOpenElement() {
        if(openElements.isEmpty())
            return null;
        else
            return openElements.getLast();
    }
    
    /**
     * Runs only for a tag not yet written; the finally block marks it written even if the write
     * fails, so a later flush will not repeat a partial tag.
     */
    private void flushOpenElement() throws XMLException {
        Element openElement = getCurrentOpenElement();
        if(openElement != null) {
            if(!openElement.doneWrite) {
                try {
                    out.write("<" + openElement.name);
                    for(Attribute attr : openElement.attrs)
                        out.write(" " + attr.name + "=\"" + replaceChar(attr.value) + "\"");
                    if(openElement.isEmpty)
                        out.write("/>");
                    else
                        out.write(">");
                } catch (IOException e) {
                    throw new XMLException(e);
                } finally {
                    openElement.doneWrite = true;
                    if(openElement.isEmpty)
                        openElements.removeLast();
                }
            }
        }
    }
    
    private Element popOpenElement() throws XMLException {
        if(openElements.isEmpty())
            throw new XMLException();
        else
            return openElements.removeLast();
    }
    
    private String replaceChar(String str) {
        // Ampersand goes first so the & in entities added by later steps is not escaped again,
        // e.g. a<b&c becomes a&lt;b&amp;c.
        str = str.replaceAll("&", "&amp;");
        str = str.replaceAll("<", "&lt;");
        str = str.replaceAll(">", "&gt;");
        str = str.replaceAll("'", "&apos;");
        str = str.replaceAll("\"", "&quot;");
        return str;
    }
    

    private class Element {
        String name;
        List<Attribute> attrs = new ArrayList<Attribute>();
        boolean doneWrite = false;
        boolean isEmpty;
        
        public Element(String name, boolean isEmpty) {
            this.name = name;
            this.isEmpty = isEmpty;
        }
        
        public void addAttribute(Attribute attr) {
            attrs.add(attr); 
        }
    }
    
    private class Attribute {
        String name;
        String value;
        
        public Attribute(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
