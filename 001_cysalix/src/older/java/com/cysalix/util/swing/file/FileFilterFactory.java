/*
 * Builds preset MyFileFilter instances for CSV, HTML and XML by listing their extensions and a
 * description.
 */
package com.cysalix.util.swing.file;

/**
 * ファイルフィルタ生成Factory
 */
public class FileFilterFactory {
    public static MyFileFilter createCsvFileFilter() {
        MyFileFilter filter = new MyFileFilter();
        filter.addExtention("csv");
        filter.setDescription("CSVファイル(*.csv)");
        return filter;
    }
    public static MyFileFilter createHtmlFileFilter() {
        MyFileFilter filter = new MyFileFilter();
        filter.addExtention("html");
        filter.addExtention("htm");
        filter.setDescription("HTMLファイル(*.html)");
        // HTML accepts two extensions, so html is named as the one appended when a save name has
        // neither, e.g. index becomes index.html.
        filter.setDelegateExtension("html");
        return filter;
    }
    public static MyFileFilter createXmlFileFilter() {
        MyFileFilter filter = new MyFileFilter();
        filter.addExtention("xml");
        filter.setDescription("XMLファイル(*.xml)");
        return filter;
    }
}
