/*
 * Parses flow XML from a file or a string with SAX and hands each element's attributes and text to
 * the SingleElementReader registered for its qualified name. The ElementReader maps are merged
 * into one when the handler is built, so a name registered twice fails before parsing starts.
 * Elements with no registered reader are passed over, although their end tag still resets the text
 * buffer. Parse and parser-setup errors surface as ReadException, while I/O errors are rethrown
 * unchanged.
 */
package com.cysalix.rflow.io;

import com.cysalix.rflow.exception.ReadException;
import com.cysalix.rflow.explorer.PartsTreeElements;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class FlowDataReader implements PartsTreeElements
{
    public FlowDataReader()
    {
    }

    public void read(File file, ElementReader[] readerManagers) throws ReadException, IOException
    {
	// The file's URI becomes the input's system ID, so the parser opens the file itself.
	read(new InputSource(file.toURI().toASCIIString()), readerManagers);
    }

    public void read(String data, ElementReader[] readerManagers) throws ReadException, IOException
    {
	read(new InputSource(new StringReader(data)), readerManagers);
    }

    private void read(InputSource inputSource, ElementReader[] readerManagers) throws ReadException, IOException
    {
	try
	{
	    SAXParserFactory factory = SAXParserFactory.newInstance();
	    // external entities and DTDs are not resolved; the internal DTD subset still applies
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    SAXParser saxParser = factory.newSAXParser();
	    // Each call gets a new handler, so every parse starts with a fresh merged table and text
	    // buffer.
	    saxParser.parse(inputSource, new FlowDataReader.Handler(readerManagers));
	}
	catch (SAXException e)
	{
	    e.printStackTrace();
	    // The SAX error is printed here, and the ReadException carries no cause.
	    throw new ReadException();
	}
	catch (IOException e)
	{
	    e.printStackTrace();
	    throw e;
	}
	catch (ParserConfigurationException e)
	{
	    e.printStackTrace();
	    throw new ReadException();
	}
    }

    private static class Handler extends DefaultHandler2
    {
	/**
	 * Single lookup table built from all the managers passed to the constructor.
	 */
	private ElementReader readerManager = new ElementReader();
	private StringBuffer sb;

	Handler(ElementReader[] readerManagers)
	{
	    for (ElementReader manager : readerManagers)
	    {
		readerManager.addElementReader(manager);
	    }
	}

	/**
	 * Text is buffered from the start of each element and reset at each end tag, so a parent's
	 * endElement sees only text after its last child ended.
	 */
	@Override
	public void startElement(String namespaceURI, String lName, String qName, Attributes attrs) throws SAXException
	{
	    sb = new StringBuffer();

	    // Lookup is by qName, so prefixed element names must be registered with their prefix.
	    SingleElementReader reader = readerManager.getSingleElementReader(qName);
	    if (reader != null)
		reader.startElement(attrs);
	}

	@Override
	public void endElement(String namespaceURI, String lName, String qName) throws SAXException
	{
	    SingleElementReader reader = readerManager.getSingleElementReader(qName);
	    if (reader != null)
		reader.endElement(sb.toString());
	    sb = new StringBuffer();
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException
	{
	    // SAX may split one text run across several calls, so the pieces are appended rather than
	    // assigned.
	    sb.append(new String(ch, start, length));
	}
    }
}
