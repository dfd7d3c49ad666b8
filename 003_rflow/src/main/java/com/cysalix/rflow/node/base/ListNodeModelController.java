/*
 * Registers ListNodeModel and its ListNodeView. A loaded model is built from the first saved
 * layout only; the properties, system element and title are not used.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.node.ModelCreationFailedException;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.ui.flow.FlowNodeView;

import java.util.Properties;

import org.w3c.dom.Element;

public class ListNodeModelController extends SubflowNodeModelController {

  @Override
  public Class<? extends NodeModel> getModelClass() {
    return ListNodeModel.class;
  }

  @Override
  public FlowNodeView createView(FlowNode node, boolean breakpointPanel) {
    return new ListNodeView(node, breakpointPanel);
  }

  @Override
  public NodeModel createModel(Properties prop, Element systemElem,
      String title, ViewLayout[] layout) throws ModelCreationFailedException {
    // Any exception, including one from an empty layout array, is turned into
    // ModelCreationFailedException.
    try {
      return new ListNodeModel(layout[0]);
    } catch (Exception e) {
      throw new ModelCreationFailedException();
    }
  }

}
