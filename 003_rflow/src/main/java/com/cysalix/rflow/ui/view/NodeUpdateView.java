/*
 * Shows, for one node, a tab with a diff between the saved command and the newly generated one,
 * plus a read-only view of the saved script. The tab pane is built only on lazy load. Views added
 * before that are kept and opened at load time. The update button returns the node to NORMAL mode,
 * the checkbox switches between PRESERVED and UPDATE, and each change fires a node model change.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.core.common.keyvalue.BasicValueError;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.script.CodingStatusBar;
import com.cysalix.rflow.ui.app.r.script.RCodingScrollPane;
import com.cysalix.rflow.ui.app.r.script.RScriptUtility;
import com.cysalix.rflow.ui.app.r.script.RflowCodingTextAreaEx;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.util.LabelArea;
import com.cysalix.rflow.ui.common.view.LazyLoadView;
import com.cysalix.rflow.ui.common.view.RflowViewTabbedPane;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.common.view.ViewTabbedPane;
import com.cysalix.rflow.ui.component.CodingSearchBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.fife.ui.rsyntaxtextarea.ErrorStrip;

/**
 * 自動アップデートされたノードの更新内容を表示するビュー
 */
public class NodeUpdateView extends LazyLoadView {
	private FlowNode node;
	private ViewTabbedPane tabPane;

	/**
	 * Order matters: index 0 is the diff tab that carries the warning, and index 1 is the script
	 * view returned by getScriptView.
	 */
	private List<View> views = new ArrayList<View>(4);

	public NodeUpdateView(FlowNode node) {
		this.node = node;
		views.add(new NodeUpdateDiffView());
		views.add(new RScriptView());
	}

	public void addView(View view) {
		// Before loadContent the tab pane does not exist, so the view is only recorded here and
		// opened during loading.
		if (tabPane != null) {
			tabPane.openView(view);
		}
		views.add(view);
	}

	public View getScriptView() {
		return views.get(1);
	}

	//////////////////////////////////////////////////////////
	// Impl

	@Override
	protected void loadContent() {
		tabPane = new RflowViewTabbedPane(false);
		for (View view : views) {
			tabPane.openView(view);
		}
		add(tabPane);
		refreshWarning();
	}

	private void refreshWarning() {
		// Uses tabPane, so it must run only after loadContent has created it. Only UPDATE mode
		// marks tab 0 with a warning, and any other mode clears the mark.
		if (node.getModel().getNodeMode() == NodeModel.NodeMode.UPDATE) {
			tabPane.setValueError(0, new BasicValueError(com.cysalix.rflow.core.common.keyvalue.ValueError.WARNING,
					Messages.getString("Message.node_update"), null));
		} else {
			tabPane.setValueError(0, null);
		}
	}

	//////////////////////////////////////////////////////////
	// Inner Class

	private class NodeUpdateDiffView extends LazyLoadView implements ActionListener, ItemListener {

		public NodeUpdateDiffView() {
			setTitle(Messages.getString("Message.node_update"));
			setIcon(Icons.getIcon("16/update.png"));
			setIconOnly(true);
		}

		@Override
		protected void loadContent() {
			DiffView diffView = new DiffView();
			NodeModel model = node.getModel();
			// The left pane shows the saved command and the right pane shows the freshly built
			// command from getCommandImpl(false).
			diffView.load(Messages.getString("View.NodeUpdate.current_script"), model.getSavedCommand(),
					Messages.getString("View.NodeUpdate.new_script"), model.getCommandImpl(false));
			add(diffView, BorderLayout.CENTER);

			// NORTH
			JButton updateButton = new JButton(Messages.getString("View.NodeUpdate.update_node"));
			updateButton.addActionListener(this);
			// The checkbox starts checked only when the node is already in PRESERVED mode.
			JCheckBox rejectCheckBox = new JCheckBox(Messages.getString("View.NodeUpdate.hide_warning"),
					model.getNodeMode() == NodeModel.NodeMode.PRESERVED);
			rejectCheckBox.addItemListener(this);
			// 10-pixel top and bottom insets; the growing column lets the warning label take the
			// full width.
			JPanel northPanel = new JPanel(new MigLayout(new LC().insets("10 0 10 0").fill(), new AC().grow()));
			northPanel.add(new LabelArea(Messages.getString("Message.old_node_warning")),
					new CC().growX().wrap());
			northPanel.add(updateButton, new CC().wrap());
			northPanel.add(rejectCheckBox);
			add(northPanel, BorderLayout.NORTH);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Returns the node to NORMAL mode and notifies listeners of the model change.
			node.getModel().setNodeMode(NodeModel.NodeMode.NORMAL);
			FlowNode.fireNodeModelChanged(node);
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			// Checking hides the warning by setting PRESERVED, and unchecking restores UPDATE. The
			// warning mark is then refreshed before listeners are notified.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				node.getModel().setNodeMode(NodeModel.NodeMode.PRESERVED);
			} else {
				node.getModel().setNodeMode(NodeModel.NodeMode.UPDATE);
			}
			refreshWarning();
			FlowNode.fireNodeModelChanged(node);
		}

	}

	private class RScriptView extends LazyLoadView {

		public RScriptView() {
			setIcon(Icons.getIcon("16/script.png"));
			setIconOnly(true);
			setTitle(Messages.getString("Widget.R.script"));
		}

		@Override
		protected void loadContent() {
			// Shows the saved command, which is the same text as the left side of the diff, not
			// the newly generated one.
			RflowCodingTextAreaEx textArea = new RflowCodingTextAreaEx(node.getModel().getSavedCommand());
			textArea.setEditable(false);
			textArea.setCodeFoldingEnabled(true);
			textArea.setBackground(new Color(250, 250, 250));
			RCodingScrollPane scrollPane = new RCodingScrollPane(textArea, null);
			ErrorStrip errorStrip = RScriptUtility.createErrorStrip(textArea);
			CodingStatusBar statusBar = new CodingStatusBar(textArea);
			CodingSearchBar searchBar = new CodingSearchBar(textArea);
			JPanel p = new JPanel(new BorderLayout());
			p.add(scrollPane, BorderLayout.CENTER);
			p.add(searchBar, BorderLayout.SOUTH);

			JPanel panel = new JPanel(new BorderLayout());
			panel.add(p, BorderLayout.CENTER);
			panel.add(errorStrip, BorderLayout.EAST);
			panel.add(statusBar, BorderLayout.SOUTH);

			add(panel, BorderLayout.CENTER);
		}

	}

}
