/*
 * Keeps each saved flow linked to its own data folder. That folder is a randomly named directory
 * under the flow file's sibling ".raf" directory, and its name is stored as the FOLDER property of
 * the flow's FlowSetting. setFolderDefault and setNewFolder choose that name. checkFlowFolder runs
 * when the name recorded for the folder no longer matches the flow file's base name, and it lets
 * the user copy the folder, relink it, or drop the cached results. The private save rewrites the
 * flow file so a changed FOLDER value is stored, and cleanFlowDir removes a folder that holds
 * neither cache nor temporary files.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.flow.FlowSetting;
import com.cysalix.rflow.flow.FlowState;
import com.cysalix.rflow.flow.GraphWriter;
import com.cysalix.rflow.flow.ViewLayout;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.io.ElementWriter;
import com.cysalix.rflow.io.FlowDataWriter;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.tool.OptionDialog;
import com.cysalix.rflow.util.ExtensionUtility;
import com.cysalix.rflow.util.FileControl;
import com.cysalix.rflow.util.RandomStringUtility;

import java.awt.Component;
import java.io.File;

import javax.swing.JOptionPane;

public class FlowFolderSupport {
	/**
	 * Length of the random alphanumeric folder name generated by setNewFolder.
	 */
	public static final int RANDOM_LENGTH = 10;

	/**
	 * True when the flow has at least one cache node, that is, data that lives in the flow folder
	 * rather than in the flow file.
	 */
	public static boolean isAdditionalData(FlowState state) {
		// If you add additional data, modify if statement to check such data is
		// included.
		if (state.getCacheNodes().size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public static void setFolderDefault(FlowSetting flowSetting,
			File workingFile) {
		// This method run always after file opened/saved, so file should be
		// exists
		if (workingFile == null) {
			// A flow that was never opened from or saved to a file has no parent directory to put
			// a folder under.
			return;
		}

		String folder = (String) flowSetting.getProperty(FlowSetting.Key.FOLDER);

		// A name is assigned only while the property still holds its default, so an existing link
		// is never replaced here.
		if (folder.equals(FlowSetting.Key.FOLDER.getDefaultValue())) {
			setNewFolder(flowSetting, workingFile, false);
		}
	}

	public static void setNewFolder(FlowSetting flowSetting, File file,
			boolean acceptIfNameEquals) {
		String newFolder = RandomStringUtility.getRandomAlphanumeric(RANDOM_LENGTH);
		// For a flow file /a/b.rflow this gives /a/b/../.raf plus a name, i.e. /a/.raf/<10 random
		// characters>.
		File fNewFolder = new File(file.getParent() + "/" + ".raf"
				+ "/" + newFolder);
		// Draws new names until one does not exist yet, so a fresh flow never reuses another
		// flow's folder.
		while (fNewFolder.exists()) {
			if (acceptIfNameEquals) {
				String s = Constants.getFileName(fNewFolder);

				if (s != null) {
					// With acceptIfNameEquals, an existing folder whose recorded name equals the
					// flow file's base name is reused instead of skipped.
					if (s.equals(ExtensionUtility.removeExtension(file))) {
						break;
					}
				}
			}
			newFolder = RandomStringUtility.getRandomAlphanumeric(RANDOM_LENGTH);
			fNewFolder = new File(file.getParent() + "/" + ".raf"
					+ "/" + newFolder);
		}
		flowSetting.setProperty(FlowSetting.Key.FOLDER, fNewFolder.getName());
	}

	public static boolean checkFlowFolder(Rflow rflow, ViewLayout layout,
			FlowState state) {
		File workFile = rflow.getWorkingFile();
		File orginalFlowDir = rflow.getFlowDir();
		

		FlowSetting flowSetting = rflow.getFlowSetting(); 
		

		// A null name means the folder records no flow name, so there is nothing to compare and
		// the flow counts as linked.
		String nameFileName = Constants.getFileName(orginalFlowDir);
		if (nameFileName == null) {
			return true;
		}

		String fileName = ExtensionUtility.removeExtension(workFile);
		if (!nameFileName.equals(fileName)) {
			// Confirm user
			String[] options = new String[] {
					Messages.getString("Message.unlinked_option_copy"),
					Messages.getString("Message.unlinked_option_alter"),
					Messages.getString("Message.unlinked_option_do_nothing") };

			Integer selected = OptionDialog.showOptionDialog(rflow.frame,
					Messages.getString("Message.confirm"),
					Messages.getString("Message.unlinked_flow_cache"), options);

			// Dialog cancelled
			if (selected == null) {
				// Returning false tells the caller that the user cancelled and the folder was not
				// reconciled.
				return false;
			}

			switch (selected) {
			case 0:
				setNewFolder(flowSetting, workFile, false);
				// Read again after setNewFolder has changed the FOLDER property.
				File newFlowDir = rflow.getFlowDir();

				// When mkdirs fails, nothing is copied or saved, yet the method still returns
				// true.
				if (newFlowDir.mkdirs()) {
					// Copy files in flow to new directory
					for (File f : orginalFlowDir.listFiles()) {
						rflow.fileControl.copyFile(f, newFlowDir, 1,
								false);
					}

					if (!renameNameFile(rflow.frame, flowSetting, nameFileName, fileName, newFlowDir)){
						return false;
					}
						
					// Saves the flow file so that it points at the copied folder.
					save(workFile, layout, flowSetting, rflow.frame);
				}
				break;

			case 1:
				// Relinks in place: only the FILE_ marker in the existing folder is renamed to the
				// new base name.
				if (!renameNameFile(rflow.frame, flowSetting, nameFileName, fileName,
						orginalFlowDir)) {
					return false;
				}
				break;

			// Covers "do nothing" and any other index. The flow gets a fresh empty folder, and
			// every cache node is marked invalid because its data stays in the old folder.
			default:
				setNewFolder(flowSetting, workFile, false);

				for (FlowNode node : state.getCacheNodes()) {
					node.getCacheData().setValid(false);
				}
				save(workFile, layout, flowSetting, rflow.frame);
				break;
			}
		}
		return true;
	}

	private static boolean renameNameFile(Component parent,
			FlowSetting flowSetting, String oldName, String newName,
			File dir) {

		// The folder's link to its flow is a marker file named "FILE_" plus the flow's base name.
		File nf = new File(dir, "FILE_" + oldName);
		File nf2 = new File(dir, "FILE_" + newName);
		if (!nf.renameTo(nf2)) {
			JOptionPane.showMessageDialog(parent, Messages
					.getString("Error.file.rename")
					+ ": " + nf.getPath(), Messages
					.getString("Error.title.error"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	private static void save(File file, ViewLayout layout,
			FlowSetting setting, Component parent) {
		// Only the graph element is written, which carries the layout together with the updated
		// FlowSetting.
		ElementWriter[] elementWriters = new ElementWriter[] {
				new GraphWriter(layout, setting),
				};

		try {
			FlowDataWriter flowDataWriter = new FlowDataWriter();
			flowDataWriter.write(file, elementWriters);
		} catch (Exception e) {
			// Save errors are not passed on; the user sees a dialog, and a stack trace is printed
			// only when DEBUG is above zero.
			if (Rflow.DEBUG > 0) {
				e.printStackTrace();
			}
			JOptionPane.showMessageDialog(parent, Messages.getString("Error.save"),
					Messages.getString("Error.title.error"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	public static void cleanFlowDir(FileControl fileControl, File flowFolder) {
		if(!flowFolder.exists()){
			return;
		}
		
		File cacheFolder = new File(flowFolder, "cache");
		File tempFolder = new File(flowFolder, "tmp");
		
		// A missing folder counts the same as an empty one.
		boolean noCache=!cacheFolder.exists()||cacheFolder.listFiles().length==0;
		boolean noTemp=!tempFolder.exists()||tempFolder.listFiles().length ==0;
		
		if(noCache&&noTemp){
			fileControl.delete_file(flowFolder, false);
		}
		
	}
}
