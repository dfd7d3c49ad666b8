/*
 * Builds file-chooser filters for the file types the application reads or writes: R source, rflow
 * documents, and several image and YAML formats. Each factory makes a MyFileFilter, adds one or
 * two extensions without a leading dot, and sets a description looked up by key in the message
 * bundle.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.resource.Messages;

/**
 * ファイルフィルター生成ファクトリクラス
 */
public class FileFilterFactory {

    /**
     * R言語コードファイルのファイルフィルタを作成する。
     */
    @SuppressWarnings("nls")
    public static MyFileFilter createRFileFilter() {
        // A new filter is made on each call, so a caller can change it without affecting filters
        // handed out earlier.
        MyFileFilter filter = new MyFileFilter();
        // The extension is registered as an uppercase R, exactly as given.
        filter.addExtention("R");
        filter.setDescription(Messages.getString("FileFilter.rsource"));
        return filter;
    }

    /**
     * RFlowファイルのファイルフィルタを作成する。
     */
    @SuppressWarnings("nls")
    public static MyFileFilter createRflowFileFilter() {
        MyFileFilter filter = new MyFileFilter();
        // The extension matches the application's own document files.
        filter.addExtention("rflow");
        filter.setDescription(Messages.getString("FileFilter.rflow"));
        return filter;
    }
    
    /** 
     * png
     */
    @SuppressWarnings("nls")
    public static MyFileFilter createPngFileFilter() {
        MyFileFilter filter = new MyFileFilter();
        filter.addExtention("png");
        filter.setDescription(Messages.getString("FileFilter.png"));
        return filter;
    }

    /**
     * jpeg
     */
    @SuppressWarnings("nls")
    public static MyFileFilter createJpegFileFilter() {
        MyFileFilter filter = new MyFileFilter();
        filter.addExtention("jpg");
        // Both common spellings of the JPEG extension go into one filter, so a single chooser
        // entry covers either.
        filter.addExtention("jpeg");
        filter.setDescription(Messages.getString("FileFilter.jpeg"));
        return filter;
    }

    /**
     * emf
     */
    @SuppressWarnings("nls")
    public static MyFileFilter createEmfFileFilter() {
        MyFileFilter filter = new MyFileFilter();
        filter.addExtention("emf");
        filter.setDescription(Messages.getString("FileFilter.emf"));
        return filter;
    }

    /**
     * svg
     */
    @SuppressWarnings("nls")
    public static MyFileFilter createSvgFileFilter() {
        MyFileFilter filter = new MyFileFilter();
        filter.addExtention("svg");
        filter.setDescription(Messages.getString("FileFilter.svg"));
        return filter;
    }

    /**
     * eps
     */
    @SuppressWarnings("nls")
    public static MyFileFilter createEpsFileFilter() {
        MyFileFilter filter = new MyFileFilter();
        filter.addExtention("eps");
        filter.setDescription(Messages.getString("FileFilter.eps"));
        return filter;
    }
    
    /**
     * yaml
     */
    @SuppressWarnings("nls")
    public static MyFileFilter createYamlFileFilter() {
        MyFileFilter filter = new MyFileFilter();
        filter.addExtention("yaml");
        // Likewise, yaml and yml share one filter.
        filter.addExtention("yml");
        filter.setDescription(Messages.getString("FileFilter.yaml"));
        return filter;
    }    
}
