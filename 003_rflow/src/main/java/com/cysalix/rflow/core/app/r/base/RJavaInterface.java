/*
 * Declares callbacks for frame selection, paging files, opening a browser, flushing the console
 * and viewing HTML. Only canBrowse and selectFrame return values.
 */
package com.cysalix.rflow.core.app.r.base;

public interface RJavaInterface {

    public int canBrowse();

    public void setFrame(int n);

    public int selectFrame();

    public void pager(String file, String header, String title, boolean deleteFile);

    public void browser(String url, boolean isInternalBrowser);

    public void flushConsole();

    public void view(String htmldoc, String docName);
    
}
