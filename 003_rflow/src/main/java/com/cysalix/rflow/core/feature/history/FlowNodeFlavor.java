/*
 * Defines one shared data flavor for FlowNode objects, plus static helpers that read a list of
 * flow nodes out of any Transferable offering that flavor. getFlowNodes returns the transferred
 * list itself, or null when the flavor is missing or extraction fails. getFlowNodesCopied builds
 * on getFlowNodes and returns copies of the nodes.
 */
package com.cysalix.rflow.core.feature.history;

import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.flow.FlowNode;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

public class FlowNodeFlavor extends DataFlavor {
  private static final FlowNodeFlavor instance;

  static {
    instance = new FlowNodeFlavor();
  }

  private FlowNodeFlavor() {
    super(FlowNode.class, FlowNode.class.getSimpleName());
  }

  public static FlowNodeFlavor getInstance() {
    return instance;
  }

  public static boolean isFlowNodeFlavorSupported(Transferable transferable) {
    return transferable.isDataFlavorSupported(FlowNodeFlavor.getInstance());
  }

  public static List<FlowNode> getFlowNodes(Transferable transferable) {
    List<FlowNode> flow = null;
    if (isFlowNodeFlavorSupported(transferable)) {
      try {
        // Any exception from getTransferData or from Utility.cast becomes null, the same result as
        // an unsupported flavor.
        flow = Utility.cast(transferable.getTransferData(FlowNodeFlavor.getInstance()));
      } catch (Exception e) {
        return null;
      }
    }
    return flow;
  }

  public static List<FlowNode> getFlowNodesCopied(Transferable transferable) {
    List<FlowNode> flow = getFlowNodes(transferable);
    if (flow == null) {
      return null;
    }
    // This builds a new list holding copy() of each node in source order. A null from getFlowNodes
    // is passed straight through as null.
    List<FlowNode> nodes = new ArrayList<>(flow.size());
    for (int i = 0; i < flow.size(); i++) {
      nodes.add(flow.get(i).copy());
    }
    return nodes;
  }
}
