package com.cysalix.util.swing.file;

import java.io.File;
import java.util.Collection;

/**
 * 拡張子ユーティリティクラス
 */
public class ExtensionUtility {
    /**
     * 拡張子を追加します。
     * 
     * @param file ファイルパス
     * @param extension ファイルに拡張子が存在しなかった場合に追加する拡張子
     * @param delegateExtension 複数の拡張子を指定した場合に、デフォルトとなる拡張子
     * @return 拡張子を追加したファイルパス
     */
    public static String addExtension(String file, String[] extension, String delegateExtension) { 
        String newFile = new String(file);
        boolean hit = false;
        for(int i = 0; i < extension.length; ++i) {
            String ext = (extension[i].startsWith("."))
            ? extension[i]
            : "." + extension[i];
            // Matching includes the dot, so "xhtml" does not match the extension "html".
            if(file.toLowerCase().endsWith(ext.toLowerCase())) {
                hit = true;
                break;
            }
        }
        if(!hit) {
            newFile += (delegateExtension.startsWith("."))
                ? delegateExtension
                : "." + delegateExtension;
        }
        return newFile;
    }
    
    /**
     * 拡張子を追加します。
     * 
     * @param file ファイルパス
     * @param extension ファイルに拡張子が存在しなかった場合に追加する拡張子
     * @return 拡張子を追加したファイルパス
     */
    public static String addExtension(String file, String extension) {
        return addExtension(file, new String[] { extension }, extension);
    }
    
    /**
     * 拡張子を追加します。
     * 
     * @param file ファイルパス
     * @param extension ファイルに拡張子が存在しなかった場合に追加する拡張子
     * @param delegateExtension 複数の拡張子を指定した場合に、デフォルトとなる拡張子
     * @return 拡張子を追加したファイルパス
     */
    public static String addExtension(String file, Collection<String> extension, String delegateExtension) {
        return addExtension(file, 
                extension.toArray(new String[extension.size()]), delegateExtension);
    }
    
    /**
     * 拡張子を追加します。
     * 
     * @param file ファイル
     * @param extension ファイルに拡張子が存在しなかった場合に追加する拡張子
     * @return 拡張子を追加したファイル
     */
    public static File addExtension(File file, String extension) {
        String s = addExtension(file.getAbsolutePath(), extension);
        return new File(s);
    }
    
    /**
     * 拡張子を追加します。
     * 
     * @param file ファイル
     * @param extension ファイルに拡張子が存在しなかった場合に追加する拡張子
     * @param delegateExtension 複数の拡張子を指定した場合に、デフォルトとなる拡張子
     * @return 拡張子を追加したファイル
     */
    public static File addExtension(File file, String[] extension, String delegateExtension) {
        String s = addExtension(file.getAbsolutePath(), extension, delegateExtension);
        return new File(s);
    }
    
    /**
     * 拡張子を追加します。
     * 
     * @param file ファイル
     * @param extension ファイルに拡張子が存在しなかった場合に追加する拡張子
     * @param delegateExtension 複数の拡張子を指定した場合に、デフォルトとなる拡張子
     * @return 拡張子を追加したファイル
     */
    public static File addExtension(File file, Collection<String> extension, String delegateExtension) {
        String s = addExtension(file.getAbsolutePath(), extension, delegateExtension);
        return new File(s);
    }
    
    /**
     * 拡張子を取り除きます。
     * 
     * @param file ファイル
     * @return 拡張子を除いたファイル名
     */
    public static String removeExtension(File file) { 
        return removeExtension(file.getAbsolutePath());
    }
    /**
     * 拡張子を取り除きます。
     * 
     * @param file ファイルパス
     * @return 拡張子を除いたファイルパス
     */
    public static String removeExtension(String file) { 
        // Only a dot after the last separator counts, and both '/' and the platform separator are
        // checked. "/a.b/c" is returned unchanged, and "c.tar.gz" becomes "c.tar". A name starting
        // with its only dot loses the whole name: "/d/.rc" becomes "/d/".
        int index = file.lastIndexOf('.');
        int separator = Math.max(file.lastIndexOf('/'), file.lastIndexOf(File.separatorChar));
        if(index < 0 || index < separator) {
            return new String(file);
        }
        return file.substring(0, index);
    }
}
