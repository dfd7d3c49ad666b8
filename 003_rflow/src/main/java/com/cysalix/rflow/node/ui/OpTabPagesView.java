/*
 * Tabbed variant of the operation pages view. It puts a toolbar above the pages with run, an
 * optional preview, the current page's tools and a drag-to-add button. It greys out its own tab
 * while a node is dragged onto a flow, and before the tab closes it asks to save the operation's
 * file edit.
 */
package com.cysalix.rflow.node.ui;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.FileEdit;
import com.cysalix.rflow.core.base.FileEditSupplier;
import com.cysalix.rflow.node.base.SubflowNodeView;
import com.cysalix.rflow.ui.base.FileEditUIUtilty;
import com.cysalix.rflow.ui.common.item.Item;
import com.cysalix.rflow.ui.common.view.ToolbarSupport;
import com.cysalix.rflow.ui.common.view.ViewTabbedPane;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JToolBar;

public class OpTabPagesView extends OpPagesView {

	public OpTabPagesView(Operation operation, Item initialItem) {
		super(operation, initialItem);

		setBorder(BorderFactory.createEmptyBorder());

		add(createButtons(), BorderLayout.NORTH);
	}

	@Override
	protected boolean isTab() {
		return true;
	}

	@Override
	protected void addButtons() {
		initButtons();
	}

	@Override
	protected JToolBar createButtons() {
		JToolBar buttons = new JToolBar();
		buttons.setFloatable(false);
		buttons.add(runButton);
		if (getOperation().supportsPreview())
			buttons.add(new JButton(new PreviewRun()));
		// The current page's view adds its own toolbar items between the run/preview buttons and
		// the drag button.
		ToolbarSupport.configureToolBar(((OpPage)getCurrentPage()).getView(), buttons);
		buttons.add(dragToAddButton);

		return buttons;
	}

	@Override
	protected void startNodeDrag() {
		// While dragging, this tab is disabled and the last active flow view is brought to front;
		// cancelNodeDrag enables the tab again.
		setTabEnabled(false);
		SubflowNodeView activeFlowView = Rflow.mainView().getLastActiveFlowView();
		if (activeFlowView != null)
			activeFlowView.toFront();
	}

	@Override
	protected void cancelNodeDrag(boolean done) {
		setTabEnabled(true);
		if (!done)
			toFront();
	}

	private void setTabEnabled(boolean enabled) {
		ViewTabbedPane tabbedPane = getParentTabbedPane();
		if (tabbedPane == null)
			return;
		int index = tabbedPane.getIndexOfView(getRootView());
		// Does nothing when the view is not hosted in a tabbed pane or its tab index is not found.
		if (index < 0 || index >= tabbedPane.getTabCount())
			return;

		tabbedPane.setEnabledAt(index, enabled);
	}

	@Override
	public boolean viewWillClose() {
		if (askSave(false)) {
			if (!super.viewWillClose())
				return false;
		} else {
			return false;
		}

		return true;
	}

	public boolean askSave(boolean execute) {
		FileEdit fileEdit;

		// When result is 1 there is no prompt. Otherwise the user is asked only when executing, or
		// when the protect count is exactly 1. A false answer from confirmAndSave returns false,
		// which cancels the close in viewWillClose.
		if (result != 1) {
			fileEdit = getFileEdit();

			if (fileEdit != null && (execute || fileEdit.getProtectCount() == 1))
				if (!FileEditUIUtilty.confirmAndSave(fileEdit))
					return false;
		}

		return true;
	}

	public FileEdit getFileEdit() {
		if (getOperation() instanceof FileEditSupplier) {
			FileEditSupplier fileEditSupplier = (FileEditSupplier)getOperation();
			if (fileEditSupplier != null)
				return fileEditSupplier.getFileEdit();
		}

		return null;
	}
}
