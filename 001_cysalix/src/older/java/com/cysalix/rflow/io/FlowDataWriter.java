/*
 * Serializes saved flow data by letting each ElementWriter write itself into an XMLWriter. The
 * output goes either to a new UTF-8 file, wrapped in an XML declaration, an inline DTD and an
 * rflow root element, or to a string as a bare fragment with none of that wrapping. Both paths
 * share one private write, which reports XMLException as IOException and closes the writer
 * afterwards.
 */
package com.cysalix.rflow.io;

import com.cysalix.rflow.xml.DefaultXMLWriter;
import com.cysalix.rflow.xml.XMLException;
import com.cysalix.rflow.xml.XMLWriter;
import com.cysalix.rflow.xml.XMLWriterFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;

/**
 * 保存データを出力するクラス
 * 
 */
public class FlowDataWriter implements FlowDataElements {

	/**
	 * Replaced by every call to write(File, ...); it is the stream the UTF-8 XMLWriter writes
	 * into.
	 */
	private FileOutputStream fileOut;

	/**
	 * ファイルを新規作成して、保存データを出力する
	 * 
	 * @param file
	 *            保存ファイル
	 * @param elementWriters
	 *            保存データの各要素
	 * @throws IOException
	 */
	public void write(File file, ElementWriter[] elementWriters)
			throws IOException {
		this.fileOut = new FileOutputStream(file);

		write(
				XMLWriterFactory.createUTF8XMLWriter(fileOut),
				elementWriters,
				true);
	}

	/**
	 * 文字列としてデータを出力する
	 */
	public String writeToString(ElementWriter[] elementWriters) {

		try {
			StringWriter stringWriter = new StringWriter();
			write(new DefaultXMLWriter(stringWriter), elementWriters, false);
			return stringWriter.getBuffer().toString();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only when writing fails: the error is printed and the caller gets null instead
		// of an exception.
		return null;
	}

	private void write(XMLWriter out, ElementWriter[] elementWriters,
			boolean dtdFlagment)
			throws IOException {
		try {
			// An XMLException is reported to callers as an IOException, and the writer is still
			// closed.
			writeInternal(out, elementWriters, dtdFlagment);
		}
		catch (XMLException e) {
			throw new IOException(e);
		}
		finally {
			try {
				if (out != null) {
					out.close();
				}
			}
			catch (XMLException e) {
				e.printStackTrace();
			}
		}
	}

	private void writeInternal(XMLWriter out, ElementWriter[] elementWriters,
			boolean dtdFlagment)
			throws XMLException {

		// The flag is true only on the file path, so the string form has no declaration, DTD or
		// root element and the elements simply follow one another.
		if (dtdFlagment) {
			out.writeStartDocument("UTF-8", "1.0");
			out.writeDTD(getDTD());
			out.writeStartElement("rflow");
		}

		for (ElementWriter elementElementWriter : elementWriters) {
			elementElementWriter.write(out);
		}

		if (dtdFlagment) {

			out.writeEndElement();
			out.writeEndDocument();
		}
	}

	private String getDTD() {
		StringBuilder dtd = new StringBuilder();

		// The DOCTYPE names the rflow root element written next and declares the five predefined
		// entities in an internal subset.
		dtd.append("<!DOCTYPE").append(" ").append("rflow").append(" ");
		dtd.append("[").append("\n");
		dtd.append("<!ENTITY lt \"&#38;#60;\">").append("\n");
		dtd.append("<!ENTITY gt \"&#62;\">").append("\n");
		dtd.append("<!ENTITY amp \"&#38;#38;\">").append("\n");
		dtd.append("<!ENTITY apos \"&#39;\">").append("\n");
		dtd.append("<!ENTITY quot \"&#34;\">").append("\n");
		dtd.append("]").append(">");

		return dtd.toString();
	}
}
