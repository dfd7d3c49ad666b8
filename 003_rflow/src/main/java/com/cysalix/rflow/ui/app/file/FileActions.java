package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.core.app.r.RImportObject;
import com.cysalix.rflow.core.app.r.RReadTable;
import com.cysalix.rflow.node.ui.UIModel;
import com.cysalix.rflow.node.ui.UIModelWizardAction;
import com.cysalix.rflow.ui.common.util.Actions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;

/**
 * Builds context-menu entries for files. The menu only offers import actions that accept the given
 * files.
 */
public class FileActions extends Actions {
	private List<UIModel> exportActions = new ArrayList<>();

	public FileActions() {
		exportActions.add(new RImportObject());
		exportActions.add(new RReadTable());
	}

	public JPopupMenu createPopupMenu(JPopupMenu menu, List<File> files) {
		// One transferable for the whole selection, so each action judges all the files together.
		FileTransferable transferable = new FileTransferable(files);
		for (UIModel uiModel: exportActions) {
			if (uiModel.isSupported(transferable))
				menu.add(new UIModelWizardAction(uiModel, transferable));
		}

		return menu;
	}
}
