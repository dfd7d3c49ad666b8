package com.cysalix.rflow.io;

import com.cysalix.rflow.xml.XMLException;
import com.cysalix.rflow.xml.XMLWriter;

/**
 * データを書き込むためのクラス.
 * 各種オブジェクトの書き込みで実装するインターフェース
 */
public interface ElementWriter {
  /**
   * インスタンスのデータをXMLとして書き込む.
   * @param out 書き込むのに使うXMLWriter
   * @throws XMLException 書き込みに失敗した時
   */
  void write(XMLWriter out) throws XMLException;
}
