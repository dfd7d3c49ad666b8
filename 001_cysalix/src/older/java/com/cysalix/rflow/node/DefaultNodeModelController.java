/*
 * Controller that edits a model in a modal dialog with two tabs: the subclass's option panel and
 * the shared property panel. getNodeModel clears the model field, shows the dialog on a copy of
 * the original, and blocks until it closes. OK stores the option panel's model with the property
 * tab applied, while cancel leaves the field null, which becomes a CanceledException.
 * createNewModel runs the same dialog on a fresh instance from newModelInstance.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.exception.CanceledException;
import com.cysalix.rflow.tool.ButtonPanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public abstract class DefaultNodeModelController extends AbstractNodeModelController {
	/**
	 * Result slot shared by getNodeModel and the dialog's button listeners; null after the dialog
	 * closes means the edit was canceled.
	 */
	NodeModel model = null;
	Window parentWindow;
	
	List<NodeModelChangeListener> modelChangeListener =
		new ArrayList<>();

	public DefaultNodeModelController(Window parent) {
		parentWindow = parent;
	}

	@Override
	public NodeModel createNewModel() throws CanceledException {
		return getNodeModel(newModelInstance());
	}

	/**
	 * このモデルコントローラの親ウィンドウを返します。
	 * 
	 * @return	親ウィンドウ
	 */
	public Window getParentWindow() {
		return parentWindow;
	}

	/**
	 * このモデルのウィンドウを設定します。
	 * 
	 * @param parentWindow このモデルの親ウィンドウ
	 */
	public void setParentWindow(Window parentWindow) {
		this.parentWindow = parentWindow;
	}

	protected abstract NodeModel newModelInstance();
	
	protected abstract NodeOptionPanel createNodeOptionPanel(NodeModel model);
	
	private JButton ok;
	/**
	 * Only acts once a dialog has been built and its OK button is visible; ok refers to the button
	 * of the most recently built dialog.
	 */
	protected final void requestOkButtonFocus() {
		if (ok != null && ok.isVisible()) {
			ok.requestFocus();
		}
	}

	@Override
	public NodeModel getNodeModel(NodeModel orgModel) throws CanceledException {
		// Reset first, so closing the dialog from its title bar, which runs neither listener,
		// counts as cancel instead of returning an earlier result.
		model	= null;
		// The dialog works on a copy, so the original model stays untouched when the user cancels.
		NodeOptionDialog dialog = new NodeOptionDialog(parentWindow, orgModel.copy());
		// The dialog is modal, so this call returns only after OK, cancel or a window close.
		dialog.setVisible(true);
		dialog.dispose();
		if (model == null) {
			throw new CanceledException();
		}
		return model;
	}

	@SuppressWarnings("serial")
	private class NodeOptionDialog extends JDialog {
		NodeOptionPanel panel;
		NodePropertyPanel propertyPanel;
		
		public NodeOptionDialog(Window parent, NodeModel model) {
			// Accepts any Window as owner, for example a Frame or a Dialog.
			super(parent, "編集", Dialog.DEFAULT_MODALITY_TYPE);
			// Both tabs are built on the same copy; the option panel comes from the subclass.
			panel = createNodeOptionPanel(model);
			propertyPanel = new NodePropertyPanel(model);
			
			JTabbedPane tabbedPane	= new JTabbedPane();
			tabbedPane.add(panel, "設定");
			tabbedPane.add(propertyPanel, "プロパティ");

			ActionListener okAction	= new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					setOption();
					dispose();
				}
			};
			
			ActionListener cancelAction	= new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					DefaultNodeModelController.this.model	= null;
					dispose();
				}
			};
			
			ButtonPanel buttonPanel	= new ButtonPanel(okAction, cancelAction);
			// Stored in the outer controller so requestOkButtonFocus can reach this dialog's
			// button.
			ok	= buttonPanel.getOkButton();
			
			Box box	= Box.createVerticalBox();
			final int sp	= 20;
			box.setBorder(new EmptyBorder(sp, sp, sp, sp));
			box.add(tabbedPane);
			box.add(Box.createVerticalStrut(20));
			box.add(buttonPanel);
			
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(box);
			
			pack();
			setLocationRelativeTo(parent);
			
			// Runs after pack and positioning; the default initFocus does nothing.
			panel.initFocus();
		}
		
		public void setOption()
		{
			// The option panel may return a different object from the copy it was given. The
			// property tab is applied afterwards, so its appearance group and comment overwrite
			// those on the returned model.
			model	= panel.getModel();
			propertyPanel.setPropertiesToModel(model);
		}
	}
}
