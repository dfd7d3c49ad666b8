/*
 * Wraps one or more flow nodes as a transferable item whose name joins the node titles with commas
 * and whose icon comes from the first node. It offers only the shared FlowNodeFlavor and returns
 * its node list for that flavor. It builds a preview view only when it holds exactly one node.
 */
package com.cysalix.rflow.core.feature.history;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.node.NodeModelManager;
import com.cysalix.rflow.ui.common.item.AbstractItem;
import com.cysalix.rflow.ui.common.view.View;
import com.google.common.collect.Lists;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class FlowNodeTransferable extends AbstractItem {
  private final List<FlowNode> nodes;
  private final DataFlavor[] flavors = {FlowNodeFlavor.getInstance()};

  public FlowNodeTransferable(FlowNode node) {
    // The single-node constructor stores a mutable list. The list constructor wraps the caller's
    // list in an unmodifiable view, so later changes the caller makes to that list still show
    // through.
    nodes = Lists.newArrayList(node);
    init();
  }

  public FlowNodeTransferable(List<FlowNode> nodes) {
    this.nodes = Collections.unmodifiableList(nodes);
    init();
  }
  
  private void init() {
    // Example: nodes titled A and B give the name "A, B". An empty list gives an empty name and no
    // icon.
    setName(nodes.stream().map(n -> n.getTitle()).collect(Collectors.joining(", ")));
    if (nodes.size() > 0) {
      setIcon(nodes.get(0).getSmallIcon());
    }
  }

  @Override
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    if (FlowNodeFlavor.getInstance().equals(flavor)) {
      return nodes;
    }
    // Any other flavor returns null instead of throwing UnsupportedFlavorException.
    return null;
  }

  @Override
  public DataFlavor[] getTransferDataFlavors() {
    return flavors;
  }

  @Override
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    for (int i = 0; i < flavors.length; i++) {
      if (flavor.equals(flavors[i])) {
        return true;
      }
    }
    return false;
  }

  @Override
  public View createPreviewView() { 
    if (nodes.size() != 1) {
      return null;
    }

    FlowNode node = nodes.get(0);
    // The view is created by the controller that NodeModelManager returns for the runtime class of
    // the node's model.
    return NodeModelManager.getModelController(node.getModel().getClass()).createView(node, true);
  }
}
