/*
 * Wraps an output stream in a buffered UTF-8 writer and hands it to DefaultXMLWriter.
 */
package com.cysalix.rflow.xml;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * XML書き込みクラス生成Factory
 */
public class XMLWriterFactory {
    /**
     * 文字コードUTF-8のWriterを生成します。
     * 
     * @param out 出力先ストリーム
     * @return 文字コードUTF-8のXMLWriter
     */
    public static XMLWriter createUTF8XMLWriter(OutputStream out) {
        BufferedWriter bufOut;
        try {
            bufOut = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Returns null if the encoding name is rejected; UTF-8 is required on every Java
            // platform, so this branch is not expected to run.
            return null;
        }
        return new DefaultXMLWriter(bufOut);
    }
    
}
