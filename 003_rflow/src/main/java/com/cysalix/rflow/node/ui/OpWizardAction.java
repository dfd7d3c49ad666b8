/*
 * Swing action that opens an editor for a fresh copy of an operation and also supplies initialized
 * copies for drag transfer. The template is copied once at construction and again for each use, so
 * edits in an opened view never reach the template or other views.
 */
package com.cysalix.rflow.node.ui;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RPackage;
import com.cysalix.rflow.core.base.DevelSettings;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.item.Item;
import com.cysalix.rflow.ui.common.view.ViewOpenType;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JDialog;

import org.apache.commons.lang3.StringUtils;

public class OpWizardAction extends LoggableAction {

	public OpWizardAction(Operation model, Item item) {
		selectedModel = model.copy();
		this.item = item;

		putValue(Action.NAME, model.getTitle());
		putValue(Action.LARGE_ICON_KEY, model.getIcon());
		String[] installedRPackages = R.client().getInstalledPackagesCached();
		// An empty cached package list skips the check and shows the plain icon; otherwise missing
		// R packages add an error overlay and a tooltip listing them.
		if (installedRPackages.length > 0) {
			List<String> missingRPackages = RPackage.getMissingPackages(installedRPackages, RPackage.getRPackages(model));

			if (!missingRPackages.isEmpty()) {
				putValue(Action.SMALL_ICON, Icons.getOverlaidIcon(model.getSmallIcon(), "16/error.png", 10));
				putValue(Action.SHORT_DESCRIPTION, Messages.getString("Error.missing_r_package") + ": " + StringUtils.join(missingRPackages, ", "));
			} else
				putValue(Action.SMALL_ICON, model.getSmallIcon());
		} else
			putValue(Action.SMALL_ICON, model.getSmallIcon());
	}

	public Operation getModelForTransfer() {
		if (selectedModel == null)
			return null;
		Operation model = selectedModel.copy();

		// The copy is initialized first, and then receives the item's transferable data when an
		// item was given.
		model.initialize(false);

		if (item != null)
			model.importTransferable(item);

		return model;
	}

	@Override
	public void action(ActionEvent ev) {
		Operation model = selectedModel.copy();

		OpPagesView view;
		switch (Rflow.develSettings().getValue(DevelSettings.UINODE_WINDOW)) {
		// Any unrecognised setting value falls through to the tab layout in the flow pane; "left
		// bottom tab" uses the console pane, and "dialog" opens a 700 by 700 window.
		default:
		case "tab":
			view = new OpTabPagesView(model, item);
			Rflow.mainView().getDefaultFlowPane().openView(view, ViewOpenType.OPEN_NEW, true);
			break;
		case "left bottom tab":
			view = new OpTabPagesView(model, item);
			Rflow.mainView().getDefaultConsolePane().openView(view, ViewOpenType.OPEN_NEW, true);
			break;
		case "dialog":
			view = new OpPagesView(model, item);
			JDialog dialog = view.createDialog(Rflow.mainFrame(), view.getTitle(), false, new Dimension(700, 700));
			if (selectedModel != null && selectedModel.getSmallIcon() instanceof ImageIcon)
				dialog.setIconImage(((ImageIcon)selectedModel.getSmallIcon()).getImage());
			dialog.setVisible(true);
			break;
		}

		// Editing starts only after the view is opened or the dialog is shown.
		view.startEditing();
	}

	private Operation selectedModel;
	private Item item;
}
