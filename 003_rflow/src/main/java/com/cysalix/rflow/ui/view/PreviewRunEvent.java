/*
 * Event pairing an operation with its flow node; dispatch hands the event to a handler's
 * handlePreviewRunEvent.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.ui.common.event.Event;

/**
 * Carries the operation whose preview run should be shown, and its node.
 */
public class PreviewRunEvent extends Event<PreviewRunEventHandler> {

	private Operation operation;
	private FlowNode node;

	public PreviewRunEvent(Operation operation, FlowNode node) {
		this.operation = operation;
		this.node = node;
	}

	public Operation getOperation() {
		return operation;
	}

	public FlowNode getNode() {
		return node;
	}

	/**
	 * Passes the event itself to the handler, which reads the operation and node from it.
	 */
	@Override
	public void dispatch(PreviewRunEventHandler handler) {
		handler.handlePreviewRunEvent(this);
	}
}
