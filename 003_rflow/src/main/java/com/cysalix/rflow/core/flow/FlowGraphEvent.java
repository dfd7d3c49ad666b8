/*
 * Carries the node that a FlowGraph is about to remove, and delivers it to handlers through
 * nodeWillBeRemoved.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.ui.common.event.Event;

public class FlowGraphEvent extends Event<FlowGraphEventHandler> {

	private FlowNode node;

	public FlowGraphEvent(FlowNode node) {
		super();
		this.node = node;
	}

	public FlowNode getNode() {
		return node;
	}

	@Override
	public void dispatch(FlowGraphEventHandler handler) {
		handler.nodeWillBeRemoved(this);
	}

}
