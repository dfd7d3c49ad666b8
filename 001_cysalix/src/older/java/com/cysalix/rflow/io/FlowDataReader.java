/*
 * Parses flow XML with SAX, from a file or a string, and passes each element's start and end to
 * the readers registered for that element name. All given readers are merged into one lookup
 * before parsing, and text inside an element is buffered until its end tag.
 */
package com.cysalix.rflow.io;

import com.cysalix.rflow.exception.ReadException;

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

/**
 * RFlowのデータをXMLとして読み込むクラス.
 */
public class FlowDataReader implements FlowDataElements {

  /**
   * 指定したファイルからデータを読み込む.
   * @param file 読み込むファイル
   * @param readerManagers データの処理を行うインスタンスの配列
   * @throws ReadException XMLの解析に失敗した場合
   */
  public void read(final File file, final ElementReader[] readerManagers)
      throws ReadException, IOException {
    // The file is passed as a URI system id, so the parser opens it and resolves relative
    // references against it.
    this.read(new InputSource(file.toURI().toASCIIString()), readerManagers);
  }

  /**
   * 指定したStringからデータを読み込む.
   * @param data 読み込むデータ
   * @param readerManagers データの処理を行うインスタンスの配列
   * @throws ReadException XMLの解析に失敗した場合
   */
  public void read(final String data, final ElementReader[] readerManagers)
      throws ReadException, IOException {
    this.read(new InputSource(new StringReader(data)), readerManagers);
  }

  private void read(final InputSource inputSource, final ElementReader[] readerManagers)
      throws ReadException, IOException {
    SAXParserFactory factory;
    SAXParser saxParser;
    try {
      factory = SAXParserFactory.newInstance();
      // 外部エンティティを読み込まない
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      saxParser = factory.newSAXParser();
      // Parsing runs synchronously through the handler; SAX and parser configuration errors
      // surface as ReadException, and I/O errors are rethrown as they are.
      saxParser.parse(inputSource, new Handler(readerManagers));
    } catch (SAXException e) {
      e.printStackTrace();
      throw new ReadException();
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
      throw new ReadException();
    }
  }

  private class Handler extends DefaultHandler2 {
    private ElementReader readerManager;

    private StringBuffer sb;

    /**
     * Later arrays override earlier ones for the same element name, since putAll replaces existing
     * keys.
     */
    Handler(final ElementReader[] readerManagers) {
      this.readerManager = new ElementReader();
      for (ElementReader manager : readerManagers) {
        this.readerManager.addElementReader(manager);
      }
    }

    /**
     * The text buffer is reset at every start and end tag, so an end reader sees only the text
     * after the last child: for <a>x<b>y</b>z</a>, b gets "y" and a gets "z".
     */
    @Override
    public void startElement(final String namespaceURI, final String lName,
        final String qName, final Attributes attrs) throws SAXException {

      // 要素ごとに文字データを初期化する
      sb = new StringBuffer();
      SingleElementReader reader;
      // Elements with no registered reader are skipped, but they still reset the buffer.
      if ((reader = this.readerManager.getStartElementReader(qName)) != null) {
        reader.startElement(attrs);
      }
    }

    @Override
    public void endElement(final String namespaceURI, final String lName,
        final String qName) throws SAXException {
      SingleElementReader reader;
      if ((reader = this.readerManager.getEndElementReader(qName)) != null) {
        reader.endElement(sb.toString());
      }
      sb = new StringBuffer();
    }

    @Override
    public void characters(final char[] ch, final int start, final int length)
        throws SAXException {
      sb.append(new String(ch, start, length));
    }
  }



}
