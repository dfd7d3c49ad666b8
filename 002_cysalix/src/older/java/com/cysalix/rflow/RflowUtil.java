/*
 * Static helpers that turn R source text into node models for a ViewLayout, with the text coming
 * from a chosen file, the system clipboard or a string, plus version comparison and locating the R
 * binary directory. Text is parsed by RCommand.parseToNodes into SentenceInfo arrays, and
 * convertToModel maps each one to a FreeNodeModel or a SentenceNodeModel. A null parse result or
 * an IncompatibleCommandException produces null, and the two import methods report that with an
 * error dialog. getSentence uses a single-sentence parse to strip an assignment's left-hand side.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.exception.IncompatibleCommandException;
import com.cysalix.rflow.flow.ViewLayout;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.SentenceInfo;
import com.cysalix.rflow.node.base.FreeNodeModel;
import com.cysalix.rflow.node.base.SentenceNodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.tool.RflowFileFilterFactory;
import com.cysalix.rflow.util.FileChooserUtility;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * RフローをViewに操作する実用的な内部メソッドを提供する便利クラス
 *
 */
public class RflowUtil {

    /**
     * バージョンの比較を行う
     *
     * @param v1 バージョン1
     * @param v2 バージョン2
     * @return バージョン1がバージョン2より前ならtrue
     */
    public static boolean checkVersion(String v1, String v2) {
        // split takes a regular expression, so the dot is escaped to split on literal dots.
        String[] s1 = v1.split("\\.");
        String[] s2 = v2.split("\\.");
        try {
            // Parts are compared as numbers, so "1.0.7" against "1.0.10" gives 1=1, 0=0, 7<10 and
            // returns true, where a text comparison would not. Only the common length is compared,
            // so "1.0" against "1.0.1" counts as equal and returns false.
            for (int i = 0; i < s1.length && i < s2.length; i++) {
                // A non-numeric part such as "0b" throws NumberFormatException, which the catch
                // below turns into false.
                int t1 = Integer.valueOf(s1[i]);
                int t2 = Integer.valueOf(s2[i]);
                if (t1 < t2) {
                    return true;
                }
                if (t1 > t2) {
                    return false;
                }

            }
            // Equal versions are not "earlier", so the result is false.
            return false;

        } catch (RuntimeException e) {
        }
        return false;
    }

    /**
     * Javaの何ビット版か判定
     *
     * @return 象徴データモデルが32か64 null → 判別不能
     */
    public static String getJavaBitness() {
        String bit = System.getProperty("sun.arch.data.model");
        // Any value other than 32 or 64 becomes null, so callers only ever see "32", "64" or null.
        if (bit == null || bit.equals("32") || bit.equals("64")) {
            return bit;
        }
        return null;
    }

    /**
     * Rホームを解析し、正しいRパスを返す
     */
    public static File getRPath(File rhome) {
        // Returns null when rhome is null, does not exist or is not a directory.
        if (rhome != null && rhome.exists() && rhome.isDirectory()) {
            File bin = new File(rhome, "bin");
            String arch = null;
            String bit = getJavaBitness();
            //64bitならx64、それ以外ならi386を使う
            if (bit != null && bit.equals("64")) {
                arch = "x64";
            } else {
                arch = "i386";
            }
            // For example, a 64-bit JVM gives rhome/bin/x64. If that subfolder is absent,
            // rhome/bin itself is returned.
            File ret = new File(bin, arch);
            return ret.exists() ? ret : bin;
        }
        return null;
    }

    /**
     * Rソースファイルを開いてViewLayoutに変換する
     *
     * @param parent ファイル選択ウィンドウの親コンポーネント
     * @return ノードモデルが変換された構成書
     */
    public static ViewLayout importSource(Component parent) {
        FileFilter[] filters = {
            RflowFileFilterFactory.createRFileFilter()
        };

        File file = FileChooserUtility.chooseOpenFile(Messages.getString("Message.open"), Prefs.WORKING_DIRECTORY, filters, parent);
        // A null file means the chooser was cancelled, so this returns without showing an error.
        if (file == null) {
            return null;
        }
        // Passing true makes control statements free nodes rather than sentence nodes.
        NodeModel[] models = convertToModel(RCommand.parseToNodes(file), true);
        if (models == null) {
            JOptionPane.showMessageDialog(parent, Messages.getString("Error.read"), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return new ViewLayout(models);
    }

    /**
     * スケッチ構成書にクリップボードの内容を読み込む
     *
     * @param parent エラー時のダイアログの親コンポーネント
     * @return クリップボードの内容をモデル化した構成情報
     */
    public static ViewLayout importSourceFromClipboard(Component parent) {
        Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
        // If the clipboard holds no text, this returns null without a dialog.
        if (clip.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
            String data;
            try {
                data = (String) clip.getData(DataFlavor.stringFlavor);
            } catch (UnsupportedFlavorException e) {
                return null;
            } catch (IOException e) {
                JOptionPane.showMessageDialog(parent, e.getMessage(), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
                return null;
            }
            // Clipboard text follows the same conversion path as file import.
            NodeModel[] models = convertToModel(RCommand.parseToNodes(data), true);
            if (models == null) {
                JOptionPane.showMessageDialog(parent, Messages.getString("Error.read"), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
                return null;
            }
            return new ViewLayout(models);
        }
        return null;
    }

    /**
     * Rコマンド文字列を人間が読みやすいモデルに変換する
     *
     * @param command Rコマンド
     * @return 変換されたモデルのリスト
     */
    public static NodeModel[] convertToModel(String command) {
        return convertToModel(command, true);
    }

    /**
     * Rコマンド文字列を人間が読みやすい表現に変換する
     *
     * @param command Rコマンド
     * @param ctrlFuncIsFreeNode 制御文をフリーノードとして表示
     * @return 変換されたモデルのリスト
     */
    public static NodeModel[] convertToModel(String command, boolean ctrlFuncIsFreeNode) {
        return convertToModel(RCommand.parseToNodes(command), ctrlFuncIsFreeNode);
    }

    /**
     * コマンド配列を人間が読みやすい表現に変換する
     *
     * @param infos コマンド配列
     * @param ctrlFuncIsFreeNode 制御文をフリーノードとして表示
     * @return 変換されたモデルのリスト
     */
    public static NodeModel[] convertToModel(SentenceInfo[] infos, boolean ctrlFuncIsFreeNode) {
        if (infos == null) {
            return null;
        }
        // The result keeps the same length and order as infos.
        NodeModel[] models = new NodeModel[infos.length];
        for (int i = 0; i < infos.length; i++) {
            try {
                SentenceInfo info = infos[i];
                // When ctrlFuncIsFreeNode is false, control statements go through
                // SentenceNodeModel.setCommand, which may reject them.
                if (info.isControl() && ctrlFuncIsFreeNode) {
                    FreeNodeModel free = new FreeNodeModel();
                    free.setCommand(info.getLine());
                    models[i] = free;

                } else {
                    SentenceNodeModel sentence = new SentenceNodeModel();
                    sentence.setCommand(info);
                    models[i] = sentence;
                }

            } catch (IncompatibleCommandException e) {
                // A single incompatible sentence discards the whole array, not just that entry.
                return null;
            }
        }
        return models;
    }

    /**
     * コマンドを解析し、SentenceInfoを取得する。
     *
     * @param command コマンド
     * @return 解析情報
     */
    public static SentenceInfo retrieveSentenceInfo(String command) {
        SentenceInfo[] infos = RCommand.parseToNodes(command);
        // Empty input or input with several sentences counts as no match.
        if (infos == null || infos.length != 1) {
            return null;
        }
        return infos[0];
    }

    /**
     * テキストからコマンドを取得する。
     * 例: a = 10 => 10
     * a <- 10 => 10
     * 10 => 10
     *
     * @param command テキスト
     * @return コマンド
     */
    public static String getSentence(String command) {
        SentenceInfo info = retrieveSentenceInfo(command);
        if (info == null) {
            // Anything that is not exactly one sentence is returned unchanged.
            return command;
        }
        if (info.isAssign()) {
            // Assumes the command starts with the symbol text. For "a <- 10" the symbol "a" is
            // cut, leaving "<- 10" after trim. Because the first character is not '=', two
            // characters are dropped, and the second trim gives "10". For "a = 10" only one
            // character is dropped.
            String c = command.substring(info.getSymbol().length(), command.length());
            c = c.trim();
            c = c.substring(c.charAt(0) == '=' ? 1 : 2, c.length());
            return c.trim();
        }
        return command;
    }
}
