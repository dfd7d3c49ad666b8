package com.cysalix.util.swing.file;

import java.awt.Component;
import java.io.File;

import javax.swing.JOptionPane;

/**
 * 既存ファイル上書き確認
 */
public class ConfirmOverwrite {
    /**
     * コンポーネントに対して、ダイアログを表示します。
     * 
     * @param file 既存ファイルパス
     * @param parent 親コンポーネント
     * @return ファイル上書きを許可する場合は、true
     */
    public static boolean confirm(String file, Component parent) {
        return confirm(new File(file), parent);
    }
    
    /**
     * コンポーネントに対して、ダイアログを表示します。
     * 
     * @param file 既存ファイル
     * @param parent 親コンポーネント
     * @return ファイル上書きを許可する場合は、true
     */
    public static boolean confirm(File file, Component parent) {
        // A file that does not exist is always allowed without showing a dialog.
        if(file.exists()) {
            int ret = JOptionPane.showConfirmDialog(parent,
                "\"" + file.getAbsolutePath() + "\"は既に存在します。上書きしますか?",
                "上書き保存",
                JOptionPane.YES_NO_OPTION
                );
            // Answering No or closing the dialog both count as refusing the overwrite.
            if(ret!=JOptionPane.YES_OPTION)
                return false;
        }
        return true;
    }
}
