package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.ui.common.event.Event;

/**
 * Carries the node whose preview run should be shown.
 */
public class PreviewRunEvent extends Event<PreviewRunEventHandler> {

	private FlowNode node;

	public PreviewRunEvent(FlowNode node) {
		this.node = node;
	}

	public FlowNode getNode() {
		return node;
	}

	@Override
	public void dispatch(PreviewRunEventHandler handler) {
		handler.handlePreviewRunEvent(this);
	}
}
