/*
 * Holds in, out and source flow nodes, of which source is required, and compares them by value so
 * equal triples match as keys or set elements.
 */
package com.cysalix.rflow.flow;

import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.util.ObjectUtilities;

public class NodeSelectionInfo {
	private FlowNode in;
	private FlowNode out;
	private FlowNode source;

	public NodeSelectionInfo(FlowNode in, FlowNode out, FlowNode source) {
		if (source == null) {
			throw new IllegalArgumentException("source can't be null.");
		}

		this.in = in;
		this.out = out;
		this.source = source;
	}

	public FlowNode getIn() {
		return in;
	}

	public FlowNode getOut() {
		return out;
	}

	public FlowNode getSource() {
		return source;
	}

	/**
	 * Returns the first predecessor of out in its iteration order, or null without out; if out has
	 * no predecessors, next() throws NoSuchElementException.
	 */
	public FlowNode getLast() {
		return getOut() == null ? null : (FlowNode) getOut().getPredecessors().iterator().next();
	}

	/**
	 * A missing in or out adds 0; summing keeps the hash equal for triples that equals treats as
	 * equal.
	 */
	@Override
	public int hashCode() {
		int hash = 0;
		if (in != null) hash += in.hashCode();
		if (out != null) hash += out.hashCode();
		hash += source.hashCode();
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;

		if (!(obj instanceof NodeSelectionInfo)) return false;

		NodeSelectionInfo info = (NodeSelectionInfo)obj;
		if (ObjectUtilities.equals(in, info.getIn()) &&
				ObjectUtilities.equals(out, info.getOut()) &&
				ObjectUtilities.equals(source, info.getSource())) {
			return true;
		}

		return false;
	}
}
