/*
 * Mirrors the current flow node selection as a preview. It registers for selection events when
 * constructed. On each change it asks the model controller for the node model's class to create a
 * view, unloads the old view and loads the new one. An empty selection leaves the panel empty.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowNodeSelectionEvent;
import com.cysalix.rflow.core.flow.FlowNodeSelectionEventHandler;
import com.cysalix.rflow.node.NodeModelManager;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.util.SwitchPanel;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.flow.FlowNodeView;

import java.awt.BorderLayout;
import java.awt.Component;

@Deprecated
public class NodePreviewView extends View implements FlowNodeSelectionEventHandler {
	private SwitchPanel switchPanel;

	public NodePreviewView() {
		setTitle("NodePreview");
		setIcon(Icons.getIcon("16/page_white_magnify.png"));
		setLayout(new BorderLayout());

		switchPanel = new SwitchPanel();
		add(switchPanel, BorderLayout.CENTER);

		EventManager.getInstance().registerEventHandler(FlowNodeSelectionEvent.class, this);
	}

	private void setView(View view) {
		// 次のビューを設定する前に、現在のビューを非表示・非ロードする
		Component tc = switchPanel.get();
		if (tc instanceof View)
			((View) tc).unloadView();
		switchPanel.set(view);
		// Loading happens only after the view is placed in the panel, and is skipped when the
		// selection is empty.
		if (view != null)
			view.loadView();
	}

	@Override
	public void flowSelectionChanged(FlowNodeSelectionEvent e) {
		FlowNode node = e.getState().getSelectedNode();
		FlowNodeView view = null;
		if (node != null) {
			// The controller is looked up by the model's runtime class, so each node model class
			// gets its own controller's view.
			view = NodeModelManager.getModelController(node.getModel().getClass()).createView(node, true);
		}
		setView(view);
	}

}
