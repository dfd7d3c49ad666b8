package com.cysalix.rflow.io;

import java.util.HashMap;
import java.util.Map;

/**
 * 読み込んだ要素を処理するためのクラス.
 * <p>
 * {@link FlowDataReader}で読み込んだ要素（文字データを含む）
 * を本クラスのインスタンスに処理させるようにすることで
 * データを読み込みながら処理を行うことができる。
 * <p>
 * 個々の処理は{@link SingleElementReader}を作成して本インスタンスで
 * 実行させる。
 * <p>
 * 本クラスは、渡された{@link SingleElementReader}のうち
 * 開始タグが処理対象となるSingleElementReaderを保持する{@link #startReaderMap}と
 * 終了タグが処理対象となるSingleElementReaderを保持する{@link #endReaderMap}
 * の2つを内部に保持して処理を行う。
 *
 * @see SingleElementReader
 */
public class ElementReader {
	/**
	 * 開始イベントに対応するSingleElementReaderを要素名ごとに持つ.
	 */
  Map<String, SingleElementReader> startReaderMap
      = new HashMap<String, SingleElementReader>();

	/**
	 * 終了イベントに対応するSingleElementReaderを要素名ごとに持つ.
	 */
  Map<String, SingleElementReader> endReaderMap
      = new HashMap<String, SingleElementReader>();

  /**
   * SingleElementReaderを登録する.
   * <p>
   * {@link SingleElementReader#readStartElement()}が{@code true}
   * の場合には{@link #startReaderMap}に加える。{@link SingleElementReader#readEndElement()}が
   * {@code true} の場合には{@link #endReaderMap}に加える。
   * @param element 処理対象の要素名
   * @param elementReader 登録を行うSingleElementReader
   */
  void addSingleElementReader(final String element,
        final SingleElementReader elementReader) {
    // A reader can be registered in both maps when it handles both the start tag and the end tag.
    if (elementReader.readStartElement()) {
      this.startReaderMap.put(element, elementReader);
    }
    if (elementReader.readEndElement()) {
      this.endReaderMap.put(element, elementReader);
    }
  }

  /**
   * Merges another reader's maps into this one. On a duplicate element name, the entry from the
   * merged reader wins, so later arrays override earlier ones.
   */
  void addElementReader(final ElementReader readerManager) {
  	this.startReaderMap.putAll(readerManager.startReaderMap);
  	this.endReaderMap.putAll(readerManager.endReaderMap);
  }

  /**
   * 開始タグの要素名に対応するSingleElementReaderを返す.
   * @param qName 開始タグの要素名
   * @return 対応するSingleElementReader,なければ{@code null}
   */
  SingleElementReader getStartElementReader(final String qName) {
    return startReaderMap.get(qName);
  }

  /**
   * 終了タグの要素名に対応するSingleElementReaderを返す.
   * @param qName 終了タグの要素名
   * @return 対応するSingleElementReader,なければ{@code null}
   */
  SingleElementReader getEndElementReader(final String qName) {
    return endReaderMap.get(qName);
  }

}
