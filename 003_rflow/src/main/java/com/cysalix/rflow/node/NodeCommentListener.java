/*
 * Callback receiving a flow node's comment before and after a change.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.core.flow.FlowNode;

public interface NodeCommentListener {
    public void nodeCommentChanged(FlowNode node, NodeComment oldComment, NodeComment newComment);
}
