package com.cysalix.rflow.xml;

/**
 * XML書き込みインタフェース
 */
public interface XMLWriter {
    
    /**
     * 開始要素を出力します。
     * 
     * @param localName 要素名
     * @throws XMLException エラー
     */ 
    public void writeStartElement(String localName) throws XMLException;
    
    /**
     * 空要素を出力します。
     * 
     * @param localName 要素名
     * @throws XMLException エラー
     */ 
    public void writeEmptyElement(String localName) throws XMLException;
    
    /**
     * 終了要素を出力します。
     * 
     * @throws XMLException エラー
     */ 
    public void writeEndElement() throws XMLException;

    
    /**
     * 文書の終了を書き込みます。
     * 
     * @throws XMLException エラー
     */ 
    public void writeEndDocument() throws XMLException;

    
    /**
     * このライタの使用を終了します。
     * 
     * @throws XMLException エラー
     */ 
    public void close() throws XMLException;
    
    /**
     * 直前の開始タグまたは空要素に属性を追加します。
     * 
     * @param localName 属性名
     * @param value 属性値
     * @throws XMLException エラー
     */ 
    public void writeAttribute(String localName, String value) throws XMLException;
    
    
    
    /**
     * 文書型定義データを記述します。
     * 
     * @param dtd 文書型定義データ
     * @throws XMLException エラー
     */ 
    public void writeDTD(String dtd) throws XMLException;
    
    /**
     * 文書の開始と文書のXMLバージョンを記述します。
     * 
     * @param encoding 文字コード
     * @param version バージョン
     * @throws XMLException エラー
     */ 
    public void writeStartDocument(String encoding, String version) throws XMLException;
    
    /**
     * 文字列をデータとして出力します。
     * 
     * @param text 出力データ
     * @throws XMLException エラー
     */
    public void writeCharacters(String text) throws XMLException;
}
