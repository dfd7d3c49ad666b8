/*
 * Parses flow XML with SAX and hands each element to the SingleElementReader registered under its
 * name. The readers from every ElementReader passed in are first merged into one registry, so a
 * name registered twice fails before parsing starts. While parsing, the handler also builds a DOM
 * copy of each element, so at an end tag a reader receives both the collected text and the
 * finished element with its attributes and children.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.core.common.xml.XmlUtility;
import com.cysalix.rflow.core.util.ReadException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class FlowDataReader {

    public void read(File file, ElementReader[] elementReader) throws ReadException, IOException {
        // A file is passed as a URI so the parser resolves the document's location itself.
        InputSource inputSource = new InputSource(file.toURI().toASCIIString());

        read(inputSource, elementReader);
    }
    
    
    public void read(Reader reader,ElementReader[] elementReaders) throws ReadException, IOException{
    	InputSource inputSource = new InputSource(reader);
    	
        read(inputSource, elementReaders);
    }
    

    private void read(InputSource inputSource, ElementReader[] elementReaders) throws ReadException, IOException {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // internal DTD entities stay usable, external ones are not resolved
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            SAXParser parser = spf.newSAXParser();

            parser.parse(inputSource, new Handler(elementReaders));
        } catch (SAXException e) {
            throw new ReadException(e);
        } catch (IOException e) {
            throw e;
        } catch (ParserConfigurationException e) {
            throw new ReadException(e);
        }
    }

    private static class Handler extends DefaultHandler2 {
        /**
         * Merged registry of every element name this parse handles.
         */
        private ElementReader readerManager = new ElementReader();

        /**
         * Text collected since the last start or end tag.
         */
        private StringBuilder sb;
        
        /**
         * Scratch DOM document that owns the elements built during the parse; the root element is
         * never attached to it.
         */
        private Document document = XmlUtility.createDocument();
        
        /**
         * Currently open elements, innermost on top.
         */
        private Deque<Element> stack = new ArrayDeque<Element>();

        Handler(ElementReader[] elementReaders) {
            for (ElementReader elementReader : elementReaders) {
                readerManager.addElementReader(elementReader);
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Text before a child's start tag is discarded, so a mixed-content parent sees only
            // the text that follows its last child.
            sb = new StringBuilder();

            pushElement(qName, attributes, stack);
            // Lookup uses the qualified name, so a prefixed name such as "a:node" needs its own
            // registration.
            SingleElementReader singleElementReader = readerManager.getSingleElementReader(qName);
            if (singleElementReader == null) {
                return;
            }

            singleElementReader.startElement(attributes);
        }

        private void pushElement(String name, Attributes attributes, Deque<Element> stack) {
            Element e = document.createElement(name);
            for(int i=0;i<attributes.getLength();i++) {
            	e.setAttribute(attributes.getQName(i), attributes.getValue(i));
            }
            // The root has no parent on the stack and stays detached; every other element is
            // appended to the element that encloses it.
            if(!stack.isEmpty()) {
            	stack.peek().appendChild(e);
            }
            stack.push(e);
        }
        
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {

            String text = sb.toString();
            sb = new StringBuilder();
            
            Element e = stack.pop();
            // A text node is added only to elements without children; for example,
            // <title>abc</title> gets "abc", but whitespace between child elements is not stored.
            if(!(text.isEmpty())) {
            	if(!(e.hasChildNodes())) {
            		e.appendChild(document.createTextNode(text));
            	}
            }

            SingleElementReader singleElementReader = readerManager.getSingleElementReader(qName);
            if (singleElementReader == null) {
                return;
            }

            // Readers receive the element only after its whole subtree has been built.
            singleElementReader.endElement(text,e);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            sb.append(ch, start, length);          
        }
        
    }
}
