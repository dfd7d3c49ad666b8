package com.cysalix.rflow.flow;

import com.cysalix.rflow.flow.model.FlowNode;

/**
 * Immutable triple naming the node feeding a selected run (in), a node the run feeds (out) and the
 * run's head (source); all three must be non-null.
 */
public class NodeSelectionInfo {

	private FlowNode in;
	private FlowNode out;
	private FlowNode source;

	public NodeSelectionInfo(FlowNode in, FlowNode out, FlowNode source) {
		if (in == null || out == null || source == null) {
			throw new IllegalArgumentException("in, out or source can't be null.");
		}
		this.in = in;
		this.out = out;
		this.source = source;
	}

	public FlowNode getIn() {
		return this.in;
	}

	public FlowNode getOut() {
		return this.out;
	}

	public FlowNode getSource() {
		return this.source;
	}

	@Override
	public int hashCode() {
		// The sum of the three hashes agrees with equals, which compares all three fields; the
		// constructor's null check keeps both free of null dereferences.
		return in.hashCode() + out.hashCode() + source.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof NodeSelectionInfo)) {
			return false;
		}
		NodeSelectionInfo info = (NodeSelectionInfo) obj;
		if (this.in.equals(info.getIn()) && this.out.equals(info.getOut())
				&& this.source.equals(info.getSource())) {
			return true;
		}
		return false;
	}
}
