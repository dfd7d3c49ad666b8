/*
 * Decides whether an edited file may be closed, and offers to save its changes first.
 */
package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.FileEdit;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.component.RflowOptionPane;
import com.cysalix.rflow.ui.util.UIUtility;

import java.io.IOException;

import javax.swing.JOptionPane;

public class FileEditUIUtilty {

	/**
	 * Asks whether to save an edited file before it is closed. Returns false when the user
	 * cancels or the save fails; "No" drops the changes.
	 */
	public static boolean confirmAndSave(FileEdit fileEdit) {
		// A clean file closes without asking, and so does any file while the project is in
		// new-project save mode.
		if (!fileEdit.isDirty() || Rflow.project().isNewProjectSaveMode()) {
			return true;
		}
		String msg = Messages.format("Message.confirm_save_file", fileEdit.getFileEditName());
		switch (RflowOptionPane.showConfirmDialog(Rflow.mainFrame(), msg, Messages.getString("Message.confirm"), JOptionPane.QUESTION_MESSAGE)) {
		case JOptionPane.YES_OPTION:
			// A flow model is saved through the application's save action, and that action's
			// result decides the close. Any other file needs a file on disk to save to; without
			// one the close is refused.
			if (fileEdit instanceof FlowModel) {
				return Rflow.actions().save((FlowModel) fileEdit);
			}
			if (fileEdit.getFile() == null) {
				return false;
			}
			try {
				fileEdit.safeSave(fileEdit.getFile().toPath(), Rflow.project().getTempDir().toPath());
				return true;
			} catch (IOException e) {
				UIUtility.showErrorDialog(Rflow.mainFrame(), Messages.getString("Error.save"), e);
				return false;
			}
		case JOptionPane.NO_OPTION:
			fileEdit.setDirty(false);
			return true;
		// Cancel, or closing the dialog, keeps the file open.
		default:
			return false;
		}
	}
}
