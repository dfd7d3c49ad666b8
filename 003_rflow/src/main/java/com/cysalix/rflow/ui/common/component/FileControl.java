/*
 * Performs user-driven file operations (delete, rename, move, copy and folder creation) and
 * reports each failure in an error dialog owned by parent. Every destination is checked against a
 * path byte limit given at construction. Name clashes go through processOverwrite, which may ask
 * the user and deletes the existing target before a replace. Directories are moved or copied by
 * copyOrMoveDirectory, which recurses per entry and calls back into copyFile or moveFile for plain
 * files, carrying the overwrite choice downward. Copying an entry onto itself creates a new _copy,
 * _copy2 … name through getCopyFile.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

@SuppressWarnings({"nls", "javadoc" })
public class FileControl {

    // The limit that checkFileLength enforces on the byte length of an absolute path in the
    // platform default charset.
    private final int MAX_PATH;

    // Overwrite modes taken by moveFile, copyFile and processOverwrite: replace, skip, or ask at
    // each clash.
    public final static int OVERWRITE_YES = 0;
    public final static int OVERWRITE_NO = 1;
    public final static int OVERWRITE_ASK = 2;

    private final static String COPY_SUFFIX = "_copy";
    // Matches a name ending in _copy plus an optional final extension, with groups for stem,
    // suffix and extension, so a_copy.png splits into a, _copy and .png.
    private final static String COPY_SUFFIX_REG = "(.*)(" + COPY_SUFFIX + ")(\\.[^.]*)?$";
    // Matches _copy followed by digits, so a_copy2.png splits into a_copy, 2 and .png.
    private final static String NUMBERED_COPY_SUFFIX_REG= "(.*" + COPY_SUFFIX + ")(\\d*)(\\.[^.]*)?$";

    // These are indexes into dirOverwriteOptions, so that array's order must match these values,
    // because the chosen label is mapped back to its index.
    private static final int DIR_OVERWRITE_OPTION_YES = 0;
    private static final int DIR_OVERWRITE_OPTION_YES_TO_ALL = 1;
    private static final int DIR_OVERWRITE_OPTION_NO = 2;
    private static final int DIR_OVERWRITE_OPTION_CANCEL = 3;

    private static final String[] dirOverwriteOptions = {
            Messages.getString("Button.yes"),
            Messages.getString("Button.yes_to_all"),
            Messages.getString("Button.no"),
            Messages.getString("Button.cancel")
    };

    // Owner window for every dialog shown here.
    private Window parent;

    // Results of processOverwrite.
    public static final int PROCESS_OVERWRITE_SUCCESS = 0;
    public static final int PROCESS_OVERWRITE_SKIPPED = 1;
    public static final int PROCESS_OVERWRITE_CANCELED = 2;

    public FileControl(int maxPath, Window parent) {
        MAX_PATH = maxPath;
        this.parent = parent;
    }

    public boolean delete_file(File fileName) {
        // Shows an error dialog if the delete fails.
        return delete_file(fileName, true);
    }

    public boolean delete_file(File file, boolean showError) {

        if (!checkFileExists(file, showError)) {
            return false;
        }

        File errorFile = null;

        // delete target; a symbolic link is removed itself and never followed
        if (file.isFile() || Files.isSymbolicLink(file.toPath())) {

            if (file.delete()) {
                return true;
            }

            errorFile = file;

        // Directory
        } else if (file.isDirectory()) {

            // Children are deleted first because File.delete removes only an empty directory; the
            // first child that fails stops the loop and becomes the reported path.
            for (File f : file.listFiles()) {

                if (delete_file(f, showError) == false) {
                    errorFile = f;
                    break;
                }
            }

            if (errorFile == null) {
                if (file.delete()) {
                    return true;
                }

                errorFile = file;
            }

        }  // if (file.isDirectory()) {

        // The reported path is the child that failed, or this entry when its own delete failed.
        if (showError) {
            UIUtility.showErrorDialog(parent, Messages.getString("Error.file.delete") + ": " + errorFile.getPath());
        }

        return false;
    }

    /**
     * ファイルの名称を変更する。
     * @param srcFile 変更するファイル
     * @param destFile 変更後のファイル名
     */
    public void rename(File srcFile, File destFile) {

        // renameTo reports failure only through its boolean, so the dialog can show just the
        // source path.
        if (!srcFile.renameTo(destFile)) {
            UIUtility.showErrorDialog(parent, Messages.getString("Error.file.rename") + ": " + srcFile.getPath());
        }
    }

    /**
     * ユーザーから名前を入力させ、変更後のファイルを返す
     * @param srcFile 変更するファイル
     * @return 正常の場合、変更後のファイル, キャンセルまたはエラーの場合、null
     */
    public File renameName(File srcFile) {

        if (!checkFileExists(srcFile)) {
            return null;
        }

        // A root has no parent to hold the new name.
        if (srcFile.getParentFile() == null) {
            return null;
        }

        // The current name is pre-filled, and null means the user cancelled.
        String name = UIUtility.showInputDialog(parent, Messages.getString("Action.rename"), Messages.getString("Message.name"), srcFile.getName());

        if (name == null) {
            return null;
        }

        // The new name stays in the same parent; nothing is renamed here, because the caller
        // passes the result to rename.
        File newFile = new File(srcFile.getParentFile(), name);

        if (!checkFileLength(newFile)) {
            return null;
        }

        return newFile;
    }

    /**
     * ターゲットに移動する。
     * もし、同じ名前のファイルが存在する場合、overwriteModeに従ってオーバーライトの処理を行う。
     * @param fileFrom
     * @param fileTo
     * @param overwriteMode
     * @param disableMoreOption すべて実行の処理が無効かどうか。
     * @return
     */
    public boolean moveFile(File fileFrom, File fileTo, int overwriteMode, boolean disableMoreOption) {

        if (!checkFileExists(fileFrom)) {
            return false;
        }

        if (!checkFileLength(fileTo)) {
            return false;
        }

        // Moving an entry onto its own location leaves it as it is.
        if (fileFrom.getAbsoluteFile().equals(fileTo.getAbsoluteFile())) {
            return true;
        }

        if (fileFrom.isDirectory()) {
            // Directories are handled entry by entry with isCopy false, so the source folder is
            // deleted after its contents move.
            return copyOrMoveDirectory(fileFrom, fileTo, false, overwriteMode);
        }

        if (fileFrom.isDirectory() || fileTo.isDirectory()) {
            // Only a non-directory source reaches this point, so it throws when the destination is
            // a directory; callers must pass the full target file path.
            throw new IllegalArgumentException("both source and dest must be file");
        }

        // A skip counts as success so that a batch carries on, while a cancel aborts.
        switch (processOverwrite(fileTo, overwriteMode, disableMoreOption)) {

        case PROCESS_OVERWRITE_SKIPPED:
            return true;
        case PROCESS_OVERWRITE_CANCELED:
            return false;
        default:
            break;
        }

        // Files.move copies and deletes the source when a rename across file systems is not
        // possible.
        try {
            Files.move(fileFrom.toPath(), fileTo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            UIUtility.showErrorDialog(parent, Messages.getString("Error.file.move") + ": " + fileFrom.getPath());
            return false;
        }

        return true;
    }

    /**
     * ディレクトリを作成する。
     * @param f 作成するディレクトリ
     * @return 作成に成功したら、true
     */
    public boolean makeDir(File f) {

        if (checkFileLength(f)) {

            // mkdirs also creates missing parents, and it returns false when the directory already
            // exists, which is reported here as an error too.
            if (f.mkdirs()) {
                return true;
            }
        }

        UIUtility.showErrorDialog(parent, Messages.getString("Error.file.create_folder"));
        return false;
    }

    /**
     * ユーザーから名前を入力させ、指定されたディレクトリ(ファイルの場合はその親)にディレクトリを作成する。
     * @param currentDir
     */
    public void createFolderAskName(File currentDir) {

        if (!checkFileExists(currentDir)) {
            return;
        }

        // ファイル選択の場合、親が存在しないケースはエラー
        if (currentDir.isFile() && currentDir.getParentFile() == null) {
            // Nothing is shown to the user in this case; the method simply returns.
            return;
        }

        String result = UIUtility.showInputDialog(parent, Messages.getString("Action.new_folder"), Messages.getString("Message.name"), "");

        if (result == null) {
            return;
        }

        File newDir;

        // A directory receives the new folder itself; for a file, its parent does.
        if (currentDir.isDirectory()) {
            newDir = new File(currentDir, result);
        } else {
            newDir = new File(currentDir.getParentFile(), result);
        }

        // mkdir needs an existing parent and fails on a name already taken; the path length is not
        // checked here.
        if (!newDir.mkdir()) {
            UIUtility.showErrorDialog(parent, Messages.getString("Error.file.create_folder"));
        }
    }

    /**
     * ターゲット先にファイルをコピーする。<br>
     * fileFrom 単一ファイル、もしくはディレクトリを指定<br>
     * fileTo ディレクトリ、もしくはコピー先ディレクトリ内のファイルを指定<br>
     * コピー元と同じ場所にコピーする場合、名前に _copy を付けたファイルを作成する<br>
     * 例：ダミー.png -> ダミー_copy.png<br>
     * @param fileFrom コピー元
     * @param fileTo コピー先
     * @param overwriteMode すでにファイルが存在する場合の動作
     * @param disableMoreOption すべて実行の処理が無効かどうか。
     * @return コピーに成功した場合、またはスキップした場合、true
     */
    public boolean copyFile(File fileFrom, File fileTo, int overwriteMode, boolean disableMoreOption) {

        // The destination must exist, since it names either the target folder or a file inside it.
        if (!checkFileExists(fileTo)) {
            return false;
        }

        if (!checkFileExists(fileFrom)) {
            return false;
        }

        if (fileFrom.getParentFile() == null) {
            // never copy root
            return false;
        }

        if (fileTo.isFile() && fileTo.getParentFile() == null) {
            // 参照ファイルを指定して、ルートは指定できない。
            return false;
        }

        File newFileTo = null;

        // The copy keeps the source name, so copying /a/x.png to /b or to /b/y.png both give
        // /b/x.png.
        if (fileTo.isDirectory()) {
            newFileTo = new File(fileTo, fileFrom.getName());
        } else {
            newFileTo = new File(fileTo.getParentFile(), fileFrom.getName());
        }

        if (!checkFileLength(newFileTo)) {
            return false;
        }

        // Directory copies recurse with isCopy true and leave the source tree in place.
        if (fileFrom.isDirectory()) {
            return copyOrMoveDirectory(fileFrom, newFileTo, true, overwriteMode);
        }

        // fromとtoが同じ場合、(&同じ場所を指している場合、) コピーファイルを作成する。
        File errorTargetOfCopyFile = null;

        // Copying into the source's own folder never overwrites: a.png becomes a_copy.png, or
        // a_copy2.png if that name is taken too.
        if (newFileTo.equals(fileFrom)) {
            newFileTo = getCopyFile(newFileTo);

            if (newFileTo == null) {
                // No free name exists within the numbering limit, so this is reported below as a
                // copy error.
                errorTargetOfCopyFile = fileFrom;

            } else if (!checkFileLength(newFileTo)) {
                return false;
            }

        } else {

            // Only a distinct target goes through the overwrite check.
            switch (processOverwrite(newFileTo, overwriteMode, disableMoreOption)) {

            case PROCESS_OVERWRITE_SKIPPED:
                return true;
            case PROCESS_OVERWRITE_CANCELED:
                return false;
            default:
                break;
            }
        }

        if (errorTargetOfCopyFile == null) {

            try {

                Path from = fileFrom.toPath();
                Path to = newFileTo.toPath();

                // REPLACE_EXISTING lets Files.copy write over a target that still exists at this
                // point.
                Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);

            } catch (IOException e) {
                errorTargetOfCopyFile = fileFrom;
            }
        }

        // A missing copy name and an IOException both end up here and report the source path.
        if (errorTargetOfCopyFile != null) {
            UIUtility.showErrorDialog(parent, Messages.getString("Error.file.copy") + ": " + errorTargetOfCopyFile.getPath());
            return false;
        }

        return true;
    }

    /**
     * ターゲットのファイルと同じ名前のファイルが存在する場合、overwriteModeの動作で処理を行う。
     * @param fileTo
     * @param overwriteMode
     * @param disableMoreOption
     * @return PROCESS_OVERWRITE_SUCCESS:存在しない、もしくは処理を続行する場合、
     *         PROCESS_OVERWRITE_SKIPPED:上書きしない場合、
     *         PROCESS_OVERWRITE_CANCELED:キャンセル、もしくは除去できなかった場合
     */
    public int processOverwrite(File fileTo, int overwriteMode, boolean disableMoreOption) {

        // 上書き処理
        if (fileTo.exists() == false) {
            // A free target needs no decision.
            return PROCESS_OVERWRITE_SUCCESS;
        }

        if (overwriteMode == OVERWRITE_ASK) {
            // Answers 0, 1 and 2 map to yes, no and cancel; any other value leaves the mode at
            // OVERWRITE_ASK, which falls through to PROCESS_OVERWRITE_SUCCESS without deleting.
            switch (UIUtility.confirmYesNoCancel(fileTo, parent, disableMoreOption)) {
            case 0:
                overwriteMode = OVERWRITE_YES;
                break;
            case 1:
                overwriteMode = OVERWRITE_NO;
                break;
            case 2:
                return PROCESS_OVERWRITE_CANCELED;
            default:
                break;
            }
        }

        // set the logic with overwriteMode
        if (overwriteMode == OVERWRITE_YES) {

            // Replacing means deleting the old entry first, recursively for a directory, so that a
            // later copy or move finds the path free.
            if (!delete_file(fileTo)) {

                UIUtility.showErrorDialog(parent, Messages.getString("Error.file.overwrite") + ": " + fileTo.getPath());
                return PROCESS_OVERWRITE_CANCELED;
            }
        } else if (overwriteMode == OVERWRITE_NO) {
            return PROCESS_OVERWRITE_SKIPPED;
        }

        return PROCESS_OVERWRITE_SUCCESS;
    }

    /**
     * 存在しないコピー先のファイル名を作成する。
     * 拡張子を含む場合は拡張子の前に _copy を挿入し、既に存在する場合は _copy2, _copy3 ... とする。
     *
     * @param fileTo
     * @return コピー先のファイル。番号が255を超えた場合、null
     */
    private File getCopyFile(File fileTo) {

        // The first free candidate is returned as is, and the recursive call at the end returns
        // through here.
        if (!fileTo.exists()) {
            return fileTo;
        }

        File parentFile = fileTo.getParentFile();

        if (parentFile == null) {
            throw new RuntimeException("can not copy root");
        }

        String name = fileTo.getName();
        // lastIndexOf puts the suffix before the final extension only, so a.tar.gz becomes
        // a.tar_copy.gz, and a name without a dot gets the suffix at its end.
        int i = name.lastIndexOf('.');
        if (i < 0) {
            name += COPY_SUFFIX;
        } else {
            name = name.substring(0, i) + COPY_SUFFIX + name.substring(i, name.length());
        }
        while (new File(parentFile, name).exists()) {
            // On the first clash, a_copy.png becomes a_copy2.png; after that, the numbered pattern
            // bumps the digits.
            if (name.matches(COPY_SUFFIX_REG)) {
                try {
                    // $3 keeps the extension, and the catch retries the replacement without it.
                    name = name.replaceFirst(COPY_SUFFIX_REG, "$1" + COPY_SUFFIX + "2$3");
                } catch (Exception e) {
                    name = name.replaceFirst(COPY_SUFFIX_REG, "$1" + COPY_SUFFIX + "2");
                }
            } else if (name.matches(NUMBERED_COPY_SUFFIX_REG)) {
                // An unnumbered name never reaches here because COPY_SUFFIX_REG is tested first, so
                // group 2 always holds digits.
                int num = Integer.valueOf(name.replaceFirst(NUMBERED_COPY_SUFFIX_REG, "$2")).intValue();
                num++;
                // prohibite duplicate name
                if (num > 255) {
                    // Candidates stop at _copy255, and past that the caller reports an error.
                    return null;
                }
                try {
                    name = name.replaceFirst(NUMBERED_COPY_SUFFIX_REG, "$1" + num + "$3");
                } catch (Exception e) {
                    name = name.replaceFirst(NUMBERED_COPY_SUFFIX_REG, "$1" + num);
                }
            }
        }

        // The loop only ends on a name that does not exist, so this call returns it at once.
        return getCopyFile(new File(parentFile, name));
    }

    /**
     * ディレクトリをコピー、または移動する。
     * ターゲットのディレクトリが存在する場合、オーバーライドするかどうかをユーザーに確認する。
     * @param srcDir
     * @param targetDir
     * @param isCopy
     * @param overwriteMode
     * @return 処理に成功したかどうか
     */
    private boolean copyOrMoveDirectory(File srcDir, File targetDir, boolean isCopy, int overwriteMode) {

        // プロセス内のファイル名（A & A直下のa）の合計文字数をチェックする。
        if (!checkFileLength(targetDir)) {
            return false;
        }
        
        // Refuses to copy or move a folder into its own subtree.
        if (!checkIsValidAction(srcDir, targetDir)) {
            return false;
        }
        
        // 現在の、ターゲットに対するコピー、もしくは移動時のオーバーライド指定
        int nextOverwriteMode = OVERWRITE_NO;

        // 移動元、移動先のフォルダが同じ場合、可能であればコピーファイルを作成して、コピー処理を行う
        if (isCopy && srcDir.equals(targetDir)) {

            // Copying a folder onto itself picks a new target name the same way as for files, so a
            // folder named data becomes data_copy.
            File copyDir = getCopyFile(targetDir);
            if (copyDir == null) {
                UIUtility.showErrorDialog(parent, Messages.getString("Error.file.copy") + ": " + targetDir.getPath());
                return false;
            }

            // The recursive call re-runs the length and subtree checks against the new name.
            return copyOrMoveDirectory(srcDir, copyDir, isCopy, overwriteMode);
        }

        // ターゲット先のフォルダ存在チェック。フォルダがない場合は、フォルダを作成・存在し上書きの場合はすべて実行の判定を行う
        if (targetDir.exists()) {
            // nextOverwriteMode governs the files directly in this folder, while overwriteMode is
            // passed on to subfolders.
            switch (overwriteMode) {
            case OVERWRITE_YES:
                nextOverwriteMode = OVERWRITE_YES;
                break;
            case OVERWRITE_NO:
                nextOverwriteMode = OVERWRITE_NO;
                break;
            case OVERWRITE_ASK:

                JOptionPane op = new JOptionPane(targetDir.getName() + " " + Messages.getString("Message.folder_overwrite"), JOptionPane.INFORMATION_MESSAGE);

                op.setOptions(dirOverwriteOptions);

                JDialog dialog = op.createDialog(parent, Messages.getString("Message.confirm_overwrite"));
                dialog.setVisible(true);
                dialog.dispose();

                // A closed dialog yields null and counts as a cancel; otherwise the chosen label
                // is looked up by its position in dirOverwriteOptions.
                String value = (String) op.getValue();

                int id;

                if (value == null) {
                    id = DIR_OVERWRITE_OPTION_CANCEL;
                } else {
                    for (id = 0; id < dirOverwriteOptions.length; ++id) {
                        if (dirOverwriteOptions[id].equals(value)) {
                            break;
                        }
                    }
                }

                switch (id) {
                case DIR_OVERWRITE_OPTION_CANCEL:
                    return false;
                // Yes to all also switches overwriteMode, so subfolders replace without asking
                // again.
                case DIR_OVERWRITE_OPTION_YES_TO_ALL:
                    overwriteMode = OVERWRITE_YES;
                    nextOverwriteMode = OVERWRITE_YES;
                    break;
                // A plain yes covers only this folder's files, so subfolders still ask.
                case DIR_OVERWRITE_OPTION_YES:
                    nextOverwriteMode = OVERWRITE_YES;
                    break;
                case DIR_OVERWRITE_OPTION_NO:
                    nextOverwriteMode = OVERWRITE_NO;
                    break;
                }

                break;
            } // switch (overwriteMode) {
        } else {
            // A newly created folder has no clashes, so the OVERWRITE_NO left in nextOverwriteMode
            // skips nothing.
            if (!targetDir.mkdir()) {
                UIUtility.showErrorDialog(parent, Messages.getString("Error.file.create_folder"));
                return false;
            }
        }

        // 以下、フォルダ内のファイルの移動もしくはコピー
        for (File fileFrom : srcDir.listFiles()) {

            File fileTo = new File(targetDir, fileFrom.getName());

            if (fileFrom.isDirectory()) {
                // The first failing entry stops the whole operation, and entries already handled
                // stay where they are.
                if (!copyOrMoveDirectory(fileFrom, fileTo, isCopy, overwriteMode)) {
                    return false;
                }
                continue;
            }

            if (isCopy) {
                // copyFile receives the folder and takes the file name from the source itself.
                if (!copyFile(fileFrom, targetDir, nextOverwriteMode, false)) {
                    return false;
                }
            } else {
                if (!moveFile(fileFrom, fileTo, nextOverwriteMode, false)) {
                    return false;
                }
            }
        }

        // 現在のフォルダの削除
        if (!isCopy && !srcDir.delete()) {
            UIUtility.showErrorDialog(parent, Messages.getString("Error.file.delete") + ": " + srcDir.getPath());
            return false;
        }

        // For a move, the source folder is removed only after all its entries have gone, since
        // delete needs it to be empty.
        return true;
    }

    /**
     * ファイルパスの長さをチェックする
     */
    public boolean checkFileLength(File targetFile) {

        // getBytes uses the default charset, so multibyte names count for more: under UTF-8,
        // /tmp/ダミー.png is 12 characters but 18 bytes.
        if (targetFile.getAbsolutePath().getBytes().length > this.MAX_PATH) {
            UIUtility.showErrorDialog(parent, Messages.getString("Error.file.exceed_path_limit") + ": " + targetFile.getPath());
            return false;
        }

        return true;
    }
    
    /**
     * ファイルが存在するかどうか。
     * @param file
     * @return
     */
    public boolean checkFileExists(File file) {
    	return checkFileExists(file, true);
    }
    
    /**
     * ファイルが存在するかどうかをチェックします。 存在しない場合、エラーメッセージを表示して、falseを返します。
     * @param file
     * @return true = 存在する false= 存在しない
     */
    public boolean checkFileExists(File file, boolean showError) {

        // exists follows symbolic links, so a link whose target is gone counts as missing.
        if (!file.exists()) {

        	if (showError) {
                UIUtility.showErrorDialog(parent, Messages.getString("Error.file.file_not_found") + ": " + file.getPath());
        	}
            return false;
        }

        return true;
    }

    /**
     * コピーや移動を行う際のエラー判定
     * @param src コピー元
     * @param dist コピー先
     * @return true=有効な操作 false=無効な操作
     */
    public boolean checkIsValidAction(File src, File dist) {
    	
    	// A plain file can never contain the destination, so it always passes.
    	if (src.isFile()) {
    		return true;
    	}
    	
        // 移動元に移動先が含まれていないかを判定。
        if (!FileUtility.isChild(src, dist)) {
            // The operation is valid unless FileUtility.isChild reports dist inside src.
            return true;
        }
    	
        UIUtility.showErrorDialog(parent, Messages.getString("Error.file.folder_to_subfolder"));
        return false;
    }

}
