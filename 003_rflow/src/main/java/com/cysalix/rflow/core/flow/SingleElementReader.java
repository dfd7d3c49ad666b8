package com.cysalix.rflow.core.flow;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * XMLを読み込むFlowDataReaderにおいて、まとまったXML要素を先にDOMに変換せずにハンドリングすることを表すルートクラス。
 *
 *
 * <p>
 * FlowDataReaderはSAXで読み込み処理を行うが、構造が
 * 複雑な場所については特定の要素をDOM構造にして
 * 別クラスで処理を行う。
 * </p>
 *
 * <p>
 * 本クラスではstartElement/endElementについては何もしない
 * </p>
 *
 *
 */
public abstract class SingleElementReader {

	public SingleElementReader() {  }


    /**
     * 要素の開始時に呼ばれる
     * @param attributes　属性
     * @throws SAXException SAX例外
     */
    public void startElement(Attributes attributes) throws SAXException
    { }


    /**
     * 要素の終了時に呼ばれる
     * @param qName QName
     * @param node 要素
     * @throws SAXException SAX例外
     */
    public void endElement(String qName, Element node) throws SAXException
    { }
}
