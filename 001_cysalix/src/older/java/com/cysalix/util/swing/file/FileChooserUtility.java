/*
 * Shows Swing file dialogs for saving and opening. The save path builds a chooser from a title,
 * start directory and filters, shows it, adds the selected filter's default extension when a
 * MyFileFilter is active and the name lacks its extensions, then asks before overwriting an
 * existing file. Cancelling the dialog returns null; refusing to overwrite shows the dialog again.
 */
package com.cysalix.util.swing.file;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * ファイル選択汎用Utilityクラス
 */
public class FileChooserUtility {
    /**
     * ファイルを保存するファイル選択ダイアログを表示します。
     * 
     * @param chooserTitle 表示タイトル
     * @param currentDirectory カレントディレクトリ
     * @param filters ファイルフィルター
     * @param parent 親コンポーネント
     * @return 選択されたファイル(選択がキャンセルされた場合、<code>null</code>)
     */
    public static File chooseSaveFile(String chooserTitle, File currentDirectory,
            FileFilter[] filters, Component parent) {
        JFileChooser chooser = new JFileChooser(currentDirectory);
        chooser.setDialogTitle(chooserTitle);
        for(FileFilter filter : filters) {
            chooser.addChoosableFileFilter(filter);
        }
        return chooseSaveFile(chooser, parent);
    }
    /**
     * ファイルを保存するファイル選択ダイアログを表示します。
     * 
     * @param chooser 一時ダイアログ
     * @param parent 親コンポーネント
     * @return 選択されたファイル(選択がキャンセルされた場合、<code>null</code>)
     */
    public static File chooseSaveFile(JFileChooser chooser, Component parent) {
        int ret = chooser.showSaveDialog(parent);
        
        if(ret!=JFileChooser.APPROVE_OPTION ) {
            return null;
        }
        File file = chooser.getSelectedFile();
        // Only a MyFileFilter carries extensions; with the HTML filter, report becomes report.html
        // while page.htm is kept, and other filters leave the name as typed.
        if(chooser.getFileFilter() instanceof MyFileFilter) {
            MyFileFilter filter = (MyFileFilter)chooser.getFileFilter();
            file = ExtensionUtility.addExtension(file, filter.getExtension(), 
                    filter.getDelegateExtension());
        }
        if(!ConfirmOverwrite.confirm(file, parent)) {
            // A refused overwrite reopens the same chooser, keeping its directory and filter, and
            // recurses until the user approves or cancels.
            return chooseSaveFile(chooser, parent);
        }
        return file;
    }
    
    /**
     * ファイルを開くファイル選択ダイアログを表示します。
     * 
     * @param chooserTitle 表示タイトル
     * @param currentDirectory カレントディレクトリ
     * @param filters ファイルフィルター
     * @param parent 親コンポーネント
     * @return 選択されたファイル(選択がキャンセルされた場合、<code>null</code>)
     */
    public static File chooseOpenFile(String chooserTitle, File currentDirectory,
            FileFilter[] filters, Component parent) {
        JFileChooser chooser = new JFileChooser(currentDirectory);
        chooser.setDialogTitle(chooserTitle);
        for(FileFilter filter : filters) {
            chooser.addChoosableFileFilter(filter);
        }
        return chooseOpenFile(chooser, parent);
    }
    
    /**
     * No extension or overwrite handling on open; the file is returned as selected.
     */
    private static File chooseOpenFile(JFileChooser chooser, Component parent) {
        int ret = chooser.showOpenDialog(parent);
        if(ret!= JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        
        return file;
    }
}
