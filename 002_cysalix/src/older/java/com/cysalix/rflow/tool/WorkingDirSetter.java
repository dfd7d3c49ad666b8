/*
 * Asks the user for a default working directory, creates it if needed, optionally copies the
 * sample files into it and stores its path in the settings file. setWorkingDir shows the modal
 * AskMakeDirDialog, which hands back the chosen folder and the sample choice through its fields
 * after closing. Declining or failing to create the folder restarts the flow by a recursive call
 * with no directory, so the dialog reopens at the platform default. copySamples places each sample
 * in a subfolder of the chosen folder derived from the sample's path.
 */
package com.cysalix.rflow.tool;

import com.cysalix.rflow.FileResource;
import com.cysalix.rflow.Platform;
import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.Setting;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.util.FileChooserUtility;
import com.cysalix.rflow.util.FileControl;
import com.cysalix.rflow.util.FileUtility;
import com.cysalix.rflow.util.PropertiesUtility;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

// asks for the default working dir, creates it and stores it in the settings

public class WorkingDirSetter {
	/**
	 * Returns true once a directory is stored or the given one already exists, and false only when
	 * the dialog ends without a choice.
	 */
	public static boolean setWorkingDir(FileControl fileControl, Frame parent, File dir) {
		File workDir;
		boolean copySample = false;
		
		if (dir != null) { // if dir is specified and missing, ask again starting from it
			// An existing directory is accepted as is: nothing is asked, copied or stored.
			if (dir.exists()) return true;
			
			JOptionPane.showMessageDialog(parent, Messages.getString("WorkingDirSetter.set_def_dir_notexist"), Messages.getString("Error.title.error"), JOptionPane.INFORMATION_MESSAGE);
			workDir = dir;
		} else {
			workDir = Platform.getUserWorkingDir();
		}
		
		// whether do want to change or not
		AskMakeDirDialog dialog = new AskMakeDirDialog(parent, workDir);
		// Being modal, setVisible blocks until a button handler disposes the dialog, so its fields
		// are settled when read below.
		dialog.setVisible(true);
		dialog.dispose();
		
		// workDir is null after the no button and also when the dialog is closed from its frame,
		// as the field starts null.
		if (dialog.workDir == null) return false;
		workDir = dialog.workDir;
		copySample = dialog.copySample;
		
		// ask whether to make not existing dir
		if (!workDir.exists()) {
			int ret = JOptionPane.showConfirmDialog(parent, Messages.getString("WorkingDirSetter.dir_notexist_ask_create"), Messages.getString("Message.confirm"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			// Starts over from the platform default rather than the typed path.
			if (ret != JOptionPane.OK_OPTION) return setWorkingDir(fileControl, parent, null);
			
			boolean ok = fileControl.makeDir(workDir);
			if (!ok) return setWorkingDir(fileControl, parent, null);
		}
		
		// copy files
		if (copySample) {
			try {
				copySamples(fileControl, workDir);
			} catch (Exception e) {
				// A failed sample copy only shows an error; the directory is still stored and true
				// returned.
				JOptionPane.showMessageDialog(parent, Messages.getString("Error.sample_copy"), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
			}
		}
		
		// save to setting properties
		Rflow.setting.setProperty(Setting.Key.DEFAULT_WORKING_DIRECTORY, workDir.getAbsolutePath());
		try {
			PropertiesUtility.store(Rflow.setting, FileResource.SETTING_FILE);
		} catch (IOException e) {
			// A settings write failure is ignored apart from a debug stack trace, though the
			// in-memory setting has already changed.
			if (Rflow.DEBUG > 0) e.printStackTrace();
		}
		
		return true;
	}
	
	public static void copySamples(FileControl fileControl, File workDir) throws IOException {
		for (File f : FileResource.SAMPLE_FILE) {
			File abs = FileUtility.makeAbstractPath(FileResource.SAMPLE_FOLDER, f);
			File outFolder = new File(workDir, abs.getParentFile().getPath());
			// A failed folder creation or copy ends the loop with a bare IOException, leaving
			// samples copied before it in place.
			if (!outFolder.exists() && !fileControl.makeDir(outFolder)) throw new IOException();
			
			if (!fileControl.copyFile(f, outFolder, 2, false)) throw new IOException();
		}
	}
	
	static class AskMakeDirDialog extends JDialog {
		File workDir;
		boolean copySample;
		
		AskMakeDirDialog(final Frame parent, File dir) {
			super(parent, Messages.getString("WorkingDirSetter.set_def_workdir_title"), true);
			
			// label
			JLabel label = new JLabel(Messages.getString("WorkingDirSetter.set_def_workdir_label"));
			Box labelBox = Box.createHorizontalBox();
			labelBox.add(label);
			labelBox.add(Box.createHorizontalGlue());
			
			// input & file chooser
			final JTextField input = new RflowTextField(dir.getAbsolutePath());
			
			JButton ref = new JButton("...");
			ref.addActionListener(new ActionListener(){
				@Override public void actionPerformed(ActionEvent e) {
					// The chooser opens at the currently typed path; a null result leaves the text
					// as it was.
					File f = FileChooserUtility.chooseDir(parent, new File(input.getText()));
					if (f == null) return;
					
					input.setText(f.getAbsolutePath());
				}
			});
			
			Box inputBox = Box.createHorizontalBox();
			// Caps the row at 20 pixels high so the vertical box does not stretch the text field
			// when the dialog grows.
			inputBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
			inputBox.setPreferredSize(new Dimension(400, 20));
			inputBox.add(input);
			inputBox.add(ref);
			
			// check box for copying sample
			final JCheckBox sample = new JCheckBox(Messages.getString("WorkingDirSetter.copy_sample"), true);
			Box sampleBox = Box.createHorizontalBox();
			sampleBox.add(Box.createHorizontalStrut(20));
			sampleBox.add(sample);
			sampleBox.add(Box.createHorizontalGlue());
			
			// buttons
			ActionListener yesAction = new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) {
					// The typed text is taken unchecked; whether it exists is dealt with
					// afterwards in setWorkingDir.
					File f = new File(input.getText());
					workDir = f;
					copySample = sample.isSelected();
					dispose();
				}
			};
			
			ActionListener noAction = new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) {
					workDir = null;
					dispose();
				}
			};
			
			ButtonPanel buttonPanel = new ButtonPanel(yesAction, noAction);
			
			Box main = Box.createVerticalBox();
			main.setBorder(new EmptyBorder(15, 15, 15, 15));
			main.add(labelBox);
			main.add(Box.createVerticalStrut(10));
			main.add(inputBox);
			main.add(Box.createVerticalStrut(10));
			main.add(sampleBox);
			main.add(Box.createVerticalStrut(15));
			main.add(buttonPanel);
			
			getContentPane().add(main);
			pack();
			setLocationRelativeTo(parent);
		}
	}
}
