/*
 * Builds a file popup menu with one wizard action for each of the two operations that accept the
 * selected files. The files are wrapped in one FileTransferable that every check and action
 * shares.
 */
package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.core.app.r.RImportObject;
import com.cysalix.rflow.core.app.r.RReadTable;
import com.cysalix.rflow.node.ui.OpWizardAction;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.ui.common.component.Actions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;

public class FileActions extends Actions {
	private List<Operation> exportActions = new ArrayList<>();

	public FileActions() {
		exportActions.add(new RImportObject());
		exportActions.add(new RReadTable());
	}

	/**
	 * Items are appended to the passed menu, and that same menu is returned.
	 */
	public JPopupMenu createPopupMenu(JPopupMenu menu, List<File> files) {
		FileTransferable transferable = new FileTransferable(files);
		for (Operation uiModel: exportActions) {
			if (uiModel.canImport(transferable))
				menu.add(new OpWizardAction(uiModel, transferable));
		}

		return menu;
	}
}
