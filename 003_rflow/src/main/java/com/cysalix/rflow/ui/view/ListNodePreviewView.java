/*
 * Keeps a flow node preview in step with a list node's list. Each item selection there replaces
 * the previewed nodes with the list's selected values.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.node.base.ListNodeView;
import com.cysalix.rflow.ui.common.item.ItemSelectionEvent;
import com.cysalix.rflow.ui.common.item.ItemSelectionEventHandler;

import java.util.LinkedHashSet;

/**
 * Previews the nodes selected in the list of a list node.
 */
@SuppressWarnings("serial")
public class ListNodePreviewView extends AbstractFlowNodePreviewView implements ItemSelectionEventHandler {

	private ListNodeView listView;

	public ListNodePreviewView(ListNodeView listView) {
		this.listView = listView;
		listView.addItemEventHandler(this);
	}

	@Override
	public void itemSelected(ItemSelectionEvent e) {
		// LinkedHashSet keeps the list's selection order and drops repeats.
		setSelectedNode(new LinkedHashSet<FlowNode>(listView.getList().getSelectedValuesList()));
	}
}
