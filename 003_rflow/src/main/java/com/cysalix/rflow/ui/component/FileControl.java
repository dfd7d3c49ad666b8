/*
 * Carries out user-driven file operations: delete, rename, move, copy and create folder. Each
 * failure is reported in a modal dialog over the parent window instead of being thrown. moveFile
 * and copyFile first check existence and path length through checkFileExists and checkFileLength.
 * When the target exists they consult processOverwrite. They hand directories to
 * copyOrMoveDirectory, which recurses and calls back into copyFile or moveFile for each file. A
 * file copied into its own folder gets a fresh name from getCopyFile. The only instance state is
 * the byte limit and the parent window, both fixed at construction.
 */
package com.cysalix.rflow.ui.component;

import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class FileControl {
    /**
     * Upper bound on the absolute path length, which checkFileLength counts in bytes rather than
     * characters.
     */
    private final int MAX_PATH;

    /**
     * Overwrite policies passed to moveFile, copyFile and processOverwrite: replace the existing
     * target, keep it and skip, or prompt the user.
     */
    public static final int OVERWRITE_YES = 0;
    public static final int OVERWRITE_NO = 1;
    public static final int OVERWRITE_ASK = 2;
    
	private static final String COPY_SUFFIX = "_copy";
    
	/**
	 * Matches a name ending in a bare _copy, optionally followed by one extension: for
	 * report_copy.txt, $1 is report and $3 is .txt.
	 */
	private static final String COPY_SUFFIX_REG = "(.*)(_copy)(\\.[^.]*)?$";

	//$1 name up to _copy, $2 number, $3 may be extension
    private static final String NUMBERED_COPY_SUFFIX_REG = "(.*_copy)(\\d*)(\\.[^.]*)?$";
    
    /**
     * Indices into dirOverwriteOptions; copyOrMoveDirectory maps the clicked label back to its
     * position, so this order must match the array order.
     */
    private static final int DIR_OVERWRITE_OPTION_YES = 0;
    private static final int DIR_OVERWRITE_OPTION_YES_TO_ALL = 1;
    private static final int DIR_OVERWRITE_OPTION_NO = 2;
    private static final int DIR_OVERWRITE_OPTION_CANCEL = 3;
    private static final String[] dirOverwriteOptions = new String[] { Messages.getString("Button.yes"), Messages.getString("Button.yes_to_all"), Messages.getString("Button.no"), Messages.getString("Button.cancel") };

    private Window parent;

    public FileControl(int max_path, Window parent) {
        this.MAX_PATH = max_path;
        this.parent = parent;
    }

    /**
     * Deletes with error dialogs enabled.
     */
    public boolean delete_file(File file) {
        return delete_file(file, true);
    }
    
    /*return false unless everything was deleted*/
    public boolean delete_file(File file, boolean showError) {
        // A missing file counts as failure. Directories are emptied depth-first and then removed,
        // and the first child that cannot be deleted stops the walk. With showError set, each
        // level of the recursion shows its own dialog, so one failure deep in a tree gives one
        // dialog per level.
        if (!checkFileExists(file, showError)) {
            return false;
        }
        File errFile = null;
        if (file.isFile()) {
            if (!file.delete()) {
                errFile = file;
            }
            else {
                return true;
            }
        }
        else if (file.isDirectory()) {
            for (File subFile : file.listFiles()) {
                if (!delete_file(subFile, showError)) {
                    errFile = subFile;
                    break;
                }
            }
            // The directory itself is removed only after every child is gone, since File.delete
            // fails on a non-empty directory.
            if (errFile == null) {
                if (file.delete()) {
                    return true;
                }
                else {
                    errFile = file;
                }
            }
        }
        if (showError) {
            JOptionPane.showMessageDialog(parent, Messages.getString("Error.file.delete") + ": " + errFile.getPath(), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    public void rename(File src, File dst) {
        // renameTo signals failure only by returning false, so the dialog is the sole report;
        // nothing is returned to the caller.
        if (!src.renameTo(dst)) {
           JOptionPane.showMessageDialog(parent, Messages.getString("Error.file.rename") + ": " + src.getPath(), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Asks for a new name and returns the sibling File it would become, without renaming anything;
     * the result is meant for rename. Returns null for a missing file, a root with no parent, a
     * cancelled dialog or a path over the limit.
     */
    public File renameName(File file) {
        if (!checkFileExists(file)) {
            return null;
        }
        if (file.getParentFile() == null) {
            return null;
        }
        String newName = UIUtility.showInputDialog(parent, Messages.getString("Action.rename"), Messages.getString("Message.name"), file.getName());
        if (newName == null) {
            return null;
        }
        File newFile = new File(file.getParentFile(), newName);
        if (!checkFileLength(newFile)) {
            return null;
        }
        return newFile;
    }

    /**
     * Results of processOverwrite: go ahead with the write, leave the existing target as it is, or
     * abort the whole operation.
     */
    public static final int PROCESS_OVERWRITE_SUCCESS = 0;
    public static final int PROCESS_OVERWRITE_SKIPPED = 1;
    public static final int PROCESS_OVERWRITE_CANCELED = 2;
    
    /*return false if file is not exists*/
    public boolean moveFile(File src, File dst, int overwriteAction, boolean resetAction) {
        // Directories go to copyOrMoveDirectory with move semantics, and a file moved onto itself
        // succeeds without doing anything. A skipped overwrite returns true so a directory walk
        // continues, while a cancel returns false and stops it.
        if (!checkFileExists(src)  || !checkFileLength(dst)) {
            return false;
        }
        if (src.isDirectory()) {
            return copyOrMoveDirectory(src, dst, false, overwriteAction);
        }
        
        if (src.isDirectory() || dst.isDirectory()) {
            throw new IllegalArgumentException("both source and dest must be file");
        }
        if (dst.equals(src)) {
            return true;
        }
        switch (processOverwrite(dst, overwriteAction, resetAction)) {
        case PROCESS_OVERWRITE_SKIPPED:
            return true;
        case PROCESS_OVERWRITE_CANCELED:
            return false;
        default:
            break;
        }
        // If the target existed and overwriting was chosen, processOverwrite has already deleted
        // it, so renameTo sees a free name.
        if (!src.renameTo(dst)) {
            JOptionPane.showMessageDialog(parent, Messages.getString("Error.file.move") + ": " + src.getPath(), Messages.getString("Error.title.error"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /*
     * return fail if dir exists
     */
    public boolean makeDir(File f) {
        // A path over the limit shows the length dialog and then this one as well, since both
        // failures fall through to the same message.
        if (checkFileLength(f)) {
            if (f.mkdirs()) {
                return true;
            }
        }
        JOptionPane.showMessageDialog(parent, Messages.getString("Error.file.create_folder"), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
        return false;
    }

    /**
     * Prompts for a folder name and creates the folder inside prt, or beside prt when prt is a
     * file. mkdir creates one level only, so a name whose parent folders do not yet exist fails.
     */
    public void createFolderAskName(File prt) {
        if (!checkFileExists(prt)) {
            return;
        }
        if (prt.isFile()) {
            if (prt.getParentFile() == null) {
                return;
            }
        }
        String folder_name = UIUtility.showInputDialog(parent, Messages.getString("Action.new_folder"), Messages.getString("Message.name"), "");
        if (folder_name == null) {
            return;
        }
        File newFolder;
        if (prt.isDirectory()) {
            newFolder = new File(prt, folder_name);
        }
        else {
            newFolder = new File(prt.getParentFile(), folder_name);
        }
        if (!newFolder.mkdir()) {
            JOptionPane.showMessageDialog(parent, Messages.getString("Error.file.create_folder"), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
        }
    }

	/**
	 * Copies file into destDir, or into the folder holding destDir when destDir is a file, keeping
	 * the file name. Copying into the file's own folder yields a numbered copy instead of an
	 * overwrite: report.txt becomes report_copy.txt, then report_copy2.txt, and so on.
	 */
	public boolean copyFile(File file, File destDir, int overwriteAction, boolean resetAction) {
    	if (!checkFileExists(destDir) || !checkFileExists(file)) {
            return false;
        }
        if (file.getParentFile() == null) {
            return false;
        }
        if (destDir.isFile()) {
            if (destDir.getParentFile() == null) {
                return false;
            }
        }
        File dst;
        if (destDir.isDirectory()) {
            dst = new File(destDir, file.getName());
        }
        else {
            dst = new File(destDir.getParentFile(), file.getName());
        }
        if (!checkFileLength(dst)) {
            return false;
        }
        if (file.isDirectory()) {
			return copyOrMoveDirectory(file, dst, true, overwriteAction);
        }
        File errFile = null;
        // Source and target are the same path here, so the overwrite prompt is bypassed and
        // getCopyFile supplies a free name. A null from it means the numbering ran past its limit.
        if (dst.equals(file)) {
            dst = getCopyFile(dst);
            if (dst == null) {
                errFile = file;
            }
            else {
                if (!checkFileLength(dst)) {
                    return false;
                }
            }
        }
        else {
            switch (processOverwrite(dst, overwriteAction, resetAction)) {
            case PROCESS_OVERWRITE_SKIPPED:
                return true;
            case PROCESS_OVERWRITE_CANCELED:
                return false;
            default:
                break;
            }
        }
        if (errFile == null) {
            try {
                Files.copy(file.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            catch (IOException e) {
                // Any IOException is reported as a copy failure of the source file; its message is
                // not shown.
                errFile = file;
            }
        }
        if (errFile != null) {
            JOptionPane.showMessageDialog(parent, Messages.getString("Error.file.copy") + ": " + errFile.getPath(), Messages.getString("Error.title.error"),
            
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }
    
   /*
    * if file exists will ask to delete
    * returns one of the PROCESS_OVERWRITE_* results
    */
   public int processOverwrite(File dst, int overwriteAction, boolean resetAction) {
   	   // Returns SUCCESS at once when dst is absent. With OVERWRITE_ASK the user's answer picks
   	   // the policy. An answer other than 0, 1 or 2 leaves OVERWRITE_ASK in place, so neither
   	   // branch below runs and SUCCESS is returned without deleting anything.
   	   if (dst.exists()) {
           if (overwriteAction == OVERWRITE_ASK) {
               switch (UIUtility.confirmYesNoCancel(dst, parent, resetAction)) {
               case 0:
                   overwriteAction = OVERWRITE_YES;
                   break;
               case 1:
                   overwriteAction = OVERWRITE_NO;
                   break;
               case 2:
                   return PROCESS_OVERWRITE_CANCELED;
               default:
                   break;
               }
           }
           if (overwriteAction == OVERWRITE_YES) {
               // Overwriting means deleting the old target first, recursively if it is a
               // directory, so the caller then writes to a free path. A failed delete aborts with
               // CANCELED.
               if (!delete_file(dst)) {
                   JOptionPane.showMessageDialog(parent, Messages.getString("Error.file.overwrite") + ": " + dst.getPath(), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
                   return PROCESS_OVERWRITE_CANCELED;
               }
           }
           else if (overwriteAction == OVERWRITE_NO) {
           	return PROCESS_OVERWRITE_SKIPPED;
           }
            
        }
    	return PROCESS_OVERWRITE_SUCCESS;
    }

   /*return null if the copy number exceeds 255*/
   private File getCopyFile(File file) {
       // Works on names only. The first candidate inserts _copy before the last dot, and the loop
       // renames until no sibling has that name. Trace for notes.txt with two copies present:
       // notes_copy.txt exists, matches COPY_SUFFIX_REG and becomes notes_copy2.txt. That exists
       // too, matches the numbered pattern with $2 = 2 and becomes notes_copy3.txt. The recursive
       // call then finds the name free and returns it.
       if (file.exists()) {
           File parent = file.getParentFile();
           if (parent == null) {
               throw new RuntimeException("can not copy root");
           }
           String copyName = file.getName();
           int p = copyName.lastIndexOf('.');
           if (p < 0) {
               copyName += COPY_SUFFIX;
           }
           else {
               copyName = copyName.substring(0, p) + COPY_SUFFIX + copyName.substring(p, copyName.length());
           }
           while (new File(parent, copyName).exists()) {
               if (copyName.matches(COPY_SUFFIX_REG)) {
                   try {
                       copyName = copyName.replaceFirst(COPY_SUFFIX_REG, "$1_copy2$3");
                   }
                   catch (Exception e) {
                       copyName = copyName.replaceFirst(COPY_SUFFIX_REG, "$1_copy2");
                   }
               }
               else if (copyName.matches(NUMBERED_COPY_SUFFIX_REG)) {
                   // An empty $2 cannot occur here because names ending in a bare "_copy" were
                   // caught by COPY_SUFFIX_REG first.
                   int i = Integer.valueOf(copyName.replaceFirst(NUMBERED_COPY_SUFFIX_REG, "$2")) + 1;
                   // Numbering stops at 255; at 256 the caller treats the copy as failed.
                   if (i > 255) {
                       return null;
                   }
                   try {
                       copyName = copyName.replaceFirst(NUMBERED_COPY_SUFFIX_REG, "$1" + i + "$3");
                   }
                   catch (Exception e) {
                       copyName = copyName.replaceFirst(NUMBERED_COPY_SUFFIX_REG, "$1" + i);
                   }
               }
           }
           return getCopyFile(new File(parent, copyName));
       }
       return file;
   }

	/**
	 * Recursively merges src into dst. dirOverwriteAction is the policy for files directly inside
	 * dst, while overwriteAction is passed on to subfolders. So Yes covers this folder only, and
	 * Yes to all also covers everything below. With OVERWRITE_ASK each existing subfolder prompts
	 * again, but files never do, since they always receive YES or NO.
	 */
	private boolean copyOrMoveDirectory(File src, File dst, boolean isCopy, int overwriteAction) {
        if (!checkFileLength(dst)) {
            return false;
        }
        // Stops with the folder-to-subfolder error when FileUtility.isChild(src, dst) holds.
        if (!checkIsValidAction(src, dst)) {
			return false;
        }

    	int dirOverwriteAction = OVERWRITE_NO;

        // Copying a folder onto itself retries with a numbered sibling name from getCopyFile.
        if (isCopy && src.equals(dst)) {
            File copyDst = getCopyFile(dst);
            if (copyDst == null) {
                JOptionPane.showMessageDialog(parent, Messages.getString("Error.file.copy") + ": " + dst.getPath(), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            else {
            	return copyOrMoveDirectory(src, copyDst, isCopy, overwriteAction);
            }
        }
        else {
            if (dst.exists()) {
                switch (overwriteAction) {
                case OVERWRITE_YES:
                    dirOverwriteAction = OVERWRITE_YES;
                    break;
                case OVERWRITE_NO:
                    break;
                case OVERWRITE_ASK:
                    JOptionPane dialog = new JOptionPane(dst.getName() + " " + Messages.getString("Message.folder_overwrite"), JOptionPane.INFORMATION_MESSAGE);
                    dialog.setOptions(dirOverwriteOptions);
                    JDialog dlg = dialog.createDialog(parent, Messages.getString("Message.confirm_overwrite"));
                    dlg.setVisible(true);
                    dlg.dispose();
                    // getValue is null when the dialog is closed without pressing a button, which
                    // counts as cancel; otherwise the clicked label is mapped back to its index.
                    String value = (String)dialog.getValue();
                    int opt;
                    if (value == null) {
                        opt = DIR_OVERWRITE_OPTION_CANCEL;
                    } else {
                        for (opt = 0; opt < dirOverwriteOptions.length; opt++) {
                            if (dirOverwriteOptions[opt].equals(value)) {
                                break;
                            }
                        }
                    }
                    switch (opt) {
                    case DIR_OVERWRITE_OPTION_YES:
                        dirOverwriteAction = OVERWRITE_YES;
                        break;
                    case DIR_OVERWRITE_OPTION_YES_TO_ALL:
                        dirOverwriteAction = OVERWRITE_YES;
                        overwriteAction = OVERWRITE_YES;
                        break;
                    case DIR_OVERWRITE_OPTION_NO:
                        break;
                    case DIR_OVERWRITE_OPTION_CANCEL:
                        return false;
                    }
                    break;
                }
            }
            else {
                // A freshly made target has no conflicts, so the default NO policy for its files
                // never takes effect.
                if (!dst.mkdir()) {
                    JOptionPane.showMessageDialog(parent, Messages.getString("Error.file.create_folder"), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }

            for (File file : src.listFiles()) {
                File dstFile = new File(dst, file.getName());
                if (file.isDirectory()) {
                	if (!copyOrMoveDirectory(file, dstFile, isCopy, overwriteAction)) {
                		return false;
                	}
                }
                else if (isCopy) {
                    // copyFile takes the folder and appends the name itself, while moveFile needs
                    // the full target path, hence dst here and dstFile below.
                    if (!copyFile(file, dst, dirOverwriteAction, false)) {
                        return false;
                    }
                }
                else {
                    if (!moveFile(file, dstFile, dirOverwriteAction, false)) {
                    	return false;
                    }
                }
            }
            if (!isCopy) {
                // Only an empty folder can be deleted, so a file left behind by a skipped
                // overwrite makes this step show the delete error and return false.
                if (!src.delete()) {
                    JOptionPane.showMessageDialog(parent, Messages.getString("Error.file.delete") + ": " + src.getPath(), Messages.getString("Error.title.error"),
                                JOptionPane.ERROR_MESSAGE);
                    return false;
               }
            }
        }
		return true;
    }

    public boolean checkFileLength(File file) {
        // getBytes uses the platform default charset, so under UTF-8 each é counts as two bytes
        // against the limit.
        if (file.getAbsolutePath().getBytes().length > MAX_PATH) {
            JOptionPane.showMessageDialog(parent, Messages.getString("Error.file.exceed_path_limit") + ": " + file.getPath(),
                    Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }
    
    public boolean checkFileExists(File file) {
        return checkFileExists(file, true);
    }
    
    public boolean checkFileExists(File file, boolean showError) {
        if (!file.exists()) {
        	if (showError) {
	            JOptionPane.showMessageDialog(parent, Messages.getString("Error.file.file_not_found") + ": " + file.getPath(),
	            		Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
    		}
            return false;
        }
        return true;
    }

    public boolean checkIsValidAction(File src, File dst) {
        // A plain-file source always passes; only folder sources are checked.
        if (src.isFile()) {
            return true;
        } else if (FileUtility.isChild(src, dst)) {
            JOptionPane.showMessageDialog(parent, Messages.getString("Error.file.folder_to_subfolder"), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
	}
}
