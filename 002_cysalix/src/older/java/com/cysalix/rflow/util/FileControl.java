/*
 * Performs interactive file operations (delete, rename, move, copy, create folder) and reports
 * most failures through Swing dialogs owned by the parent window. Paths are checked against
 * MAX_PATH before writing. Directory copies and moves recurse through copyOrMoveDirectory, which
 * calls copyFile or moveFile for each file and passes the overwrite mode down. processOverwrite
 * decides per target whether to delete it, skip it or cancel. Copying a file onto itself is
 * redirected to a fresh name from getCopyFile.
 */
package com.cysalix.rflow.util;

import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.tool.TextGetter;

import java.awt.Window;
import java.io.File;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class FileControl {

	/**
	 * Byte limit for an absolute path, enforced by checkFileLength.
	 */
	private final int MAX_PATH;

	public static final int OVERWRITE_YES = 0;
	public static final int OVERWRITE_NO = 1;
	public static final int OVERWRITE_ASK = 2;

	private static final String COPY_SUFFIX = "_copy";
	/**
	 * Matches a name ending in _copy with an optional extension; for example, report_copy.txt
	 * becomes report_copy2.txt.
	 */
	private static final String COPY_PREFIX_REG0 = "(.*)(" + COPY_SUFFIX + ")(\\.[^.]*)?$";
	/**
	 * Group 2 holds the numeric counter; for example, report_copy2.txt gives 2.
	 */
	private static final String COPY_PREFIX_REG = "(.*" + COPY_SUFFIX + ")(\\d*)(\\.[^.]*)?$";

	/**
	 * Indexes into dirOverwriteOptions. The clicked label is mapped back to its position, so these
	 * values must stay aligned with the array order.
	 */
	private static final int DIR_OVERWRITE_OPTION_YES = 0;
	private static final int DIR_OVERWRITE_OPTION_YES_TO_ALL = 1;
	private static final int DIR_OVERWRITE_OPTION_NO = 2;
	private static final int DIR_OVERWRITE_OPTION_CANCEL = 3;
	private static final String[] dirOverwriteOptions = {Messages.getString("Button.yes"),
															Messages.getString("Button.yes_to_all"),
															Messages.getString("Button.no"),
															Messages.getString("Button.cancel")};

	private Window parent;

	/**
	 * processOverwrite results: write, skip but still report success, or abort.
	 */
	private static final int PROCESS_OVERWRITE_SUCCESS = 0;
	private static final int PROCESS_OVERWRITE_SKIPPED = 1;
	private static final int PROCESS_OVERWRITE_CANCELED = 2;

	public FileControl(int max_path, Window parent){

		this.MAX_PATH = max_path;
		this.parent = parent;
	}

	public boolean delete_file(File file){
		return delete_file(file,true);
	}

	/**
	 * Deletes a file, or a directory tree depth-first, stopping at the first child that cannot be
	 * removed. A directory itself is deleted only once its children are gone, and the dialog names
	 * the first path that failed.
	 */
	public boolean delete_file(File file,boolean errorMessage){

		if(!checkFileExists(file,errorMessage)){
			return false;
		}

		File failed = null;

		if(file.isFile()){
			if(file.delete()){
				return true;
			}else{
				failed = file;
			}
		}else if(file.isDirectory()){
			File[] children = file.listFiles();
			// listFiles returns null on an I/O error, which counts as a failure of this directory.
			if(children == null){
				failed = file;
			}else for(File child : children){
				if(!delete_file(child, errorMessage)){
					failed = child;
					break;
				}
			}

			if(failed == null){
				if(file.delete()){
					return true;
				}else{
					failed = file;
				}
			}
		}


		if(errorMessage){
			JOptionPane.showMessageDialog(parent,
											Messages.getString("Error.file.delete") +
											": " +
											failed.getPath(),
											Messages.getString("Error.title.error"),
											JOptionPane.ERROR_MESSAGE);
		}

		return false;
	}

	/**
	 * Renames within the same parent using a name prompt prefilled with the current name. A root
	 * path or a null answer returns without change.
	 */
	public void rename(File file){

		if(!checkFileExists(file)){
			return;
		}

		if(file.getParentFile() == null){
			return;
		}

		String newName = TextGetter.getText(parent,
												Messages.getString("Action.rename"),
												Messages.getString("Message.name"),
												file.getName());

		if(newName == null){
			return;
		}

		File renamed = new File(file.getParentFile(), newName);
		if(!checkFileLength(renamed)){
			return;
		}

		if(!file.renameTo(renamed)){
			JOptionPane.showMessageDialog(parent,
											Messages.getString("Error.file.rename") +
											": " +
											file.getPath(),
											Messages.getString("Error.title.error"),
											JOptionPane.ERROR_MESSAGE);
		}

	}

	/**
	 * Directories are moved recursively with isCopy false. A file is renamed onto dest after
	 * processOverwrite clears or keeps the target, and moving a file onto itself returns true.
	 * applayAll only reaches the confirmation dialog.
	 */
	public boolean moveFile(File source, File dest,int overwrite, boolean applayAll){

		if(!checkFileExists(source) || !checkFileLength(dest)){
			return false;
		}

		if(source.isDirectory()){
			return copyOrMoveDirectory(source,dest,false, overwrite);
		}else if(source.isDirectory() || dest.isDirectory()){
			throw new IllegalArgumentException("both source and dest must be file");
		}else{

			if(source.equals(dest)){
				return true;
			}

			// SKIPPED returns true so batch moves continue; CANCELED returns false; SUCCESS falls
			// through to the rename.
			switch(processOverwrite(dest, overwrite, applayAll)){
			case PROCESS_OVERWRITE_SKIPPED:
				return true;
			case PROCESS_OVERWRITE_CANCELED:
				return false;
			}

			if(!source.renameTo(dest)){
				JOptionPane.showMessageDialog(parent,
												Messages.getString("Error.file.move") +
												": " +
												source.getPath(),
												Messages.getString("Error.title.error"),
												JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;

	}

	/**
	 * mkdirs also creates missing parents but returns false when the folder already exists, so an
	 * existing folder shows the error too.
	 */
	public boolean makeDir(File newDir){

		if(checkFileLength(newDir) && newDir.mkdirs()) return true;

		JOptionPane.showMessageDialog(parent,
										Messages.getString("Error.file.create_folder"),
										Messages.getString("Error.title.error"),
										JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/**
	 * The parameter shadows the window field, hence this.parent for dialogs. Given a file, the
	 * folder is made beside it; mkdir creates one level only.
	 */
	public void createFolderAskName(File parent){

		if(!checkFileExists(parent)){
			return;
		}

		if(parent.isFile() && parent.getParentFile() == null){
			return;
		}

		String newName = TextGetter.getText(this.parent,
												Messages.getString("Action.new_folder"),
												Messages.getString("Message.name"),
												"");

		if(newName == null){
			return;
		}


		File newDir = null;

		if(parent.isDirectory()){
			newDir = new File(parent,newName);
		}else{
			newDir = new File(parent.getParentFile(),newName);
		}

		if(!newDir.mkdir()){
			JOptionPane.showMessageDialog(this.parent,
											Messages.getString("Error.file.create_folder"),
											Messages.getString("Error.title.error"),
											JOptionPane.ERROR_MESSAGE);
		}

	}

	/**
	 * Copies file into parent when that is a directory, otherwise into the directory containing
	 * parent, keeping the name. Directories go to copyOrMoveDirectory.
	 */
	public boolean copyFile(File file,File parent,int overwrite, boolean applayAll){

		if(!checkFileExists(parent)){
			return false;
		}

		if(!checkFileExists(file)){
			return false;
		}

		if(file.getParentFile() == null) return false;

		if(parent.isFile() && parent.getParentFile() == null){
			return false;
		}


		File newFile = null;

		if(parent.isDirectory()){
			newFile = new File(parent,file.getName());
		}else{
			newFile = new File(parent.getParentFile(),file.getName());
		}

		if(!checkFileLength(newFile)){
			return false;
		}

		if(file.isDirectory()){
			return copyOrMoveDirectory(file,newFile,true, overwrite);
		}

		File failed = null;

		// Copying onto its own path skips the overwrite prompt. For example, a.txt becomes
		// a_copy.txt, or a_copy2.txt if that name exists.
		if(newFile.equals(file)){

			File copyFile = getCopyFile(newFile);

			if(copyFile == null){
				failed = file;
			}else{
				newFile = copyFile;

				if(!checkFileLength(newFile)){
					return false;
				}
			}

		}else{


			switch(processOverwrite(newFile, overwrite,applayAll)){
				case PROCESS_OVERWRITE_SKIPPED:
					return true;
				case PROCESS_OVERWRITE_CANCELED:
					return false;
			}
		}

		if(failed == null){

			try{
				// Any IOException from the copy is reported as a failure of the source file.
				FileUtility.copy(file, newFile);

			}catch(IOException e){

				failed = file;
			}

		}

		if(failed != null){
			JOptionPane.showMessageDialog(this.parent,
											Messages.getString("Error.file.copy") +
											": " +
											failed.getPath(),
											Messages.getString("Error.title.error"),
											JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}

	/**
	 * Acts only when the target exists. ASK is turned into YES or NO by the confirmation dialog,
	 * or cancels. YES deletes the target through delete_file, so a directory goes too, and a
	 * failed delete cancels; NO skips.
	 */
	private int processOverwrite(File targetFile, int overwrite, boolean applayAll){

		if(targetFile.exists()){
			if(overwrite == OVERWRITE_ASK){
				int ret = ConfirmOverwrite.confirmYesNoCancel(targetFile,
						parent ,applayAll);
				// 0 = yes, 1 = no, 2 = cancel
				switch(ret){
					case 0:
						overwrite = OVERWRITE_YES;
						break;
					case 1:
						overwrite = OVERWRITE_NO;
						break;
					case 2:
						return PROCESS_OVERWRITE_CANCELED;
				}
			}
			
			if(overwrite == OVERWRITE_YES){
				if(!delete_file(targetFile)){
					JOptionPane.showMessageDialog(parent,
													Messages.getString("Error.file.overwrite") +
													": " +
													targetFile.getPath(),
													Messages.getString("Error.title.error"),
													JOptionPane.ERROR_MESSAGE);
					return PROCESS_OVERWRITE_CANCELED;
				}
			}else if(overwrite == OVERWRITE_NO){
				return PROCESS_OVERWRITE_SKIPPED;
			}
		}
		return PROCESS_OVERWRITE_SUCCESS;
	}

	/**
	 * Returns the argument if it does not exist. Otherwise it inserts _copy before the last dot
	 * and renumbers while the name is taken. Trace: a.txt becomes a_copy.txt, then a_copy2.txt,
	 * then a_copy3.txt. Past 255 it returns null, and the recursive call re-checks the final name.
	 */
	private File getCopyFile(File copyFile){

		if(copyFile.exists()){

			File parent = copyFile.getParentFile();

			if(parent == null){
				throw new RuntimeException("can not copy root");
			}

			String name = copyFile.getName();

			int dotIndex = name.lastIndexOf('.');

			if(dotIndex < 0){
				name += COPY_SUFFIX;
			}else{
				name = name.substring(0,dotIndex) + COPY_SUFFIX + name.substring(dotIndex,name.length());
			}


			while(new File(parent,name).exists()){

				if(name.matches(COPY_PREFIX_REG0)){

					try{
						name = name.replaceFirst(COPY_PREFIX_REG0,"$1" + COPY_SUFFIX + 2 + "$3");
					}catch(Exception e){
						// retry without the extension group
						name = name.replaceFirst(COPY_PREFIX_REG0,"$1" + COPY_SUFFIX + 2);
					}
				}else if(name.matches(COPY_PREFIX_REG)){

					String num = name.replaceFirst(COPY_PREFIX_REG,"$2");

					// The digit group is never empty here, because a bare _copy name matches REG0
					// first; for example, 7 becomes 8.
					int nextNum = Integer.valueOf(num)+ 1;

					if(nextNum > 255){
						// give up after 255 copies
						return null;

					}

					try{
						name = name.replaceFirst(COPY_PREFIX_REG, "$1" + nextNum + "$3");
					}catch(Exception e){
						// retry without the extension group
						name = name.replaceFirst(COPY_PREFIX_REG, "$1" + nextNum);
					}
				}
			}

			return getCopyFile(new File(parent,name));
		}

		return copyFile;
	}


	/**
	 * Copying a folder onto itself is redirected to a _copy folder. An existing destDir under ASK
	 * prompts; the answer sets fileOverwrite for this level's files, and yes-to-all also makes
	 * subfolders use YES. A missing destDir is created, while fileOverwrite stays NO. Any failure
	 * returns false immediately.
	 */
	private boolean copyOrMoveDirectory(File srcDir,File destDir,boolean isCopy, int overwrite){

		if(!checkFileLength(destDir)){
			return false;
		}

		if(!checkIsValidAction(srcDir, destDir)){
			return false;
		}

		int fileOverwrite = OVERWRITE_NO;

		if(isCopy && srcDir.equals(destDir)){

			File copyDir = getCopyFile(destDir);
			if(copyDir == null){

				JOptionPane.showMessageDialog(parent,
												Messages.getString("Error.file.copy") +
												": " +
												destDir.getPath(),
												Messages.getString("Error.title.error"),
												JOptionPane.ERROR_MESSAGE);
				return false;
			}

			return copyOrMoveDirectory(srcDir,copyDir,isCopy, overwrite);

		}


		if(destDir.exists()){

			int option = -1;

			switch(overwrite){
				case(OVERWRITE_ASK):

					JOptionPane optionPane = new JOptionPane(destDir.getName() +
																Messages.getString("Message.folder_overwrite"),
																JOptionPane.INFORMATION_MESSAGE);

					optionPane.setOptions(dirOverwriteOptions);

					JDialog dialog = optionPane.createDialog(parent,
																Messages.getString("Message.confirm_overwrite"));
					dialog.setVisible(true);
					dialog.dispose();

					String s = (String)optionPane.getValue();

					if(s != null){
						// A label that matches nothing leaves option at 4, which no case handles,
						// so files stay not overwritten. A null value, from closing the window,
						// cancels.
						for(option = 0; option < dirOverwriteOptions.length; option++){
							if(dirOverwriteOptions[option].equals(s)){
								break;
							}
						}
					}else{
						option = DIR_OVERWRITE_OPTION_CANCEL;
					}

					switch(option){
						case DIR_OVERWRITE_OPTION_YES:
							fileOverwrite = OVERWRITE_YES;
							break;
						case DIR_OVERWRITE_OPTION_YES_TO_ALL :
							overwrite = OVERWRITE_YES;
							fileOverwrite = OVERWRITE_YES;
							break;
						case DIR_OVERWRITE_OPTION_NO:
							fileOverwrite = OVERWRITE_NO;
							break;
						case DIR_OVERWRITE_OPTION_CANCEL:
							return false;
					}

					break;

				case(OVERWRITE_YES):

					fileOverwrite = OVERWRITE_YES;
					break;

				case(OVERWRITE_NO):

					fileOverwrite = OVERWRITE_NO;
					break;
			}

		}else{
			if(!destDir.mkdir()){
				JOptionPane.showMessageDialog(parent,
												Messages.getString("Error.file.create_folder"),
												Messages.getString("Error.title.error"),
												JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		File[] children = srcDir.listFiles();
		if(children == null){
			JOptionPane.showMessageDialog(parent,
											Messages.getString(isCopy ? "Error.file.copy" : "Error.file.move") +
											": " +
											srcDir.getPath(),
											Messages.getString("Error.title.error"),
											JOptionPane.ERROR_MESSAGE);
			return false;
		}

		for(File file : children){

			File newFile = new File(destDir,file.getName());

			if(file.isDirectory()){
				if(!copyOrMoveDirectory(file,newFile,isCopy, overwrite)) return false;

			}else{

				// copyFile receives destDir and rebuilds destDir/name itself, while moveFile needs
				// the full target. Both pass applayAll false.
				if(isCopy){

					if(!copyFile(file, destDir,fileOverwrite, false)){

						return false;
					}

				}else{
					if(!moveFile(file, newFile,fileOverwrite, false)){
						return false;
					}
				}
			}
		}

		// The source folder is deleted only after every child has moved out of it.
		if(!isCopy){
			if(!srcDir.delete()){
				JOptionPane.showMessageDialog(parent,
												Messages.getString("Error.file.delete") +
												": " +
												srcDir.getPath(),
												Messages.getString("Error.title.error"),
												JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		return true;
	}


	/**
	 * Compares the absolute path's byte count in the default charset with MAX_PATH. A character
	 * encoded in three bytes therefore uses three of the limit.
	 */
	public boolean checkFileLength(File file){

		if(file.getAbsolutePath().getBytes().length > MAX_PATH){
			JOptionPane.showMessageDialog(parent,
											Messages.getString("Error.file.exceed_path_limit") +
											": " + file.getPath(),
										   Messages.getString("Error.title.error"),
										   JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}

	public boolean checkFileExists(File file){
		return checkFileExists(file,true);
	}

	/**
	 * Shows the not-found dialog only when errorMessage is true; it returns existence either way.
	 */
	public boolean checkFileExists(File file, boolean errorMessage){

		if(!file.exists()){

			if(errorMessage){
				JOptionPane.showMessageDialog(parent,
												Messages.getString("Error.file.file_not_found") +
												": " +
												file.getPath(),
												Messages.getString("Error.title.error"),
												JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}
		return true;
	}

	/**
	 * Files always pass. For a directory, it fails with a dialog when FileUtility.isChild(src,
	 * dest) is true.
	 */
	public boolean checkIsValidAction(File src, File dest){

		if(src.isFile()){
			return true;
		}

		if(FileUtility.isChild(src, dest)){
			JOptionPane.showMessageDialog(parent,
											Messages.getString("Error.file.folder_to_subfolder"),
											Messages.getString("Error.title.error"),
											JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}


}
