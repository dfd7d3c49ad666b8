/*
 * Lists the add-on operation nodes whose model is valid and offers a toolbar Remove action. Remove
 * asks for confirmation first. When the model is an RAddonOp, it deletes the add-on's file under
 * the custom UI folder. Only after that does it unregister the node from OpManager and drop it
 * from the list. A failed delete therefore leaves the node both registered and listed.
 */
package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.core.app.r.RAddonOp;
import com.cysalix.rflow.core.base.UserFolder;
import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.node.ui.OpManager;
import com.cysalix.rflow.node.ui.OpTreeNode;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.view.Page;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;

/**
 * Lists the add-on (custom) nodes; a removed one is dropped from the toolbar and its file
 * deleted from the custom UI folder.
 */
@SuppressWarnings("serial")
public class CustomNodeManagerView extends Page {
	private DefaultListModel<OpTreeNode> model = new DefaultListModel<OpTreeNode>();
	private JList<OpTreeNode> list = new JList<OpTreeNode>(model);
	private ManagerActions actions = new ManagerActions();

	public CustomNodeManagerView() {
		setLayout(new BorderLayout());
		// Nodes with an invalid model never enter the list, so they cannot be removed from this
		// view.
		for (OpTreeNode node : OpManager.getInstance().getAddon()) {
			if (node.isModelValid()) {
				model.addElement(node);
			}
		}
		// The rows show each add-on's name; the node's own text is empty.
		ListCellRenderer<Object> renderer = Utility.cast(list.getCellRenderer());
		// Wraps the default renderer and hands it the name instead of the node, so the rows keep
		// the default look.
		list.setCellRenderer((l, node, index, selected, focus) -> renderer.getListCellRendererComponent(l, node.getName(), index, selected, focus));
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.add(actions.get(Remove.class));
		add(toolBar, BorderLayout.NORTH);
		add(new JScrollPane(list), BorderLayout.CENTER);
	}

	private class ManagerActions extends Actions {
		ManagerActions() {
			put(new Remove());
		}
	}

	private class Remove extends LoggableAction {
		Remove() {
			putValue(Action.NAME, Messages.getString("Action.remove"));
			putValue(Action.SMALL_ICON, Icons.getIcon("16/delete.png"));
		}

		@Override
		public void action(ActionEvent e) {
			OpTreeNode node = list.getSelectedValue();
			// With no selection, or when the confirmation is declined, the action ends without any
			// change.
			if (node == null || !UIUtility.showDeleteConfirm(CustomNodeManagerView.this)) {
				return;
			}
			if (node.getModel() instanceof RAddonOp) {
				// The add-on's stored path is resolved against the custom UI folder.
				File file = new File(UserFolder.getCustomUIDir(), ((RAddonOp) node.getModel()).getData().getPath());
				// A file that is already gone counts as deleted. A failed delete shows an error
				// and returns before the node is unregistered.
				if (file.exists() && !file.delete()) {
					UIUtility.showErrorDialog(CustomNodeManagerView.this, Messages.getString("Error.file.delete") + ": " + file);
					return;
				}
			}
			OpManager.getInstance().removeAddon(node);
			model.removeElement(node);
		}
	}
}
