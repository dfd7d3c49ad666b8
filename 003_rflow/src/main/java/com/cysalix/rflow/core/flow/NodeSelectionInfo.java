/*
 * Holds a selected node together with the node before it and the node after it, with value
 * equality so it can serve as a map or set key. The before and after nodes may be null, but the
 * selected node may not.
 */
package com.cysalix.rflow.core.flow;

import java.util.Objects;

/**
 * <p>
 * SelectedNodeの様な共通的なノードの情報を保存する領域。
 * <p>
 *
 * <pre>
 *
 * ----- in --- [source] --- out -----
 *
 * </pre>
 *
 */
public class NodeSelectionInfo {

	private FlowNode in;// 対象ノードの前のノード
	private FlowNode out;// 対象ノードの後のノード
	private FlowNode source;// 選択されているノード

	public NodeSelectionInfo(FlowNode in, FlowNode out, FlowNode source) {
		if(source==null) {
			throw new IllegalArgumentException("source can't be null.");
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

	public FlowNode getLast()  {
		// Returns the node directly before out, or null when there is no out node.
		return getOut()==null ? null : getOut().getPreviousNode();

	}

	@Override
	public int hashCode() {
		// Sums the hashes of the non-null members. This agrees with equals, which compares all
		// three members with null-aware equality.
		int retval = 0;
		if(in!=null) {
			retval += in.hashCode();
		}
		if(out!=null) {
			retval += out.hashCode();
		}
		retval += source.hashCode();
		return retval;
	}

	@Override
	public boolean equals(Object obj){
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof NodeSelectionInfo)) {
			return false;
		}
		NodeSelectionInfo temp = (NodeSelectionInfo)obj;
		return Objects.equals(in, temp.getIn()) &&
			   Objects.equals(out, temp.getOut()) &&
			   Objects.equals(source, temp.getSource());
	}
}
