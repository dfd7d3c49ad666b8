/*
 * Connects FunctionNodeModel to persistence and the UI. It writes the function name and argument
 * text as properties and as an XML element, and rebuilds a model from either one. Its view places
 * the name and argument editor on the left of a split pane and the body's flow panel on the right.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.node.ModelCreationFailedException;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.ui.common.keyvalue.Widget;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.flow.FlowNodeView;
import com.cysalix.rflow.ui.flow.FlowPanel;

import java.awt.Component;
import java.util.Properties;

import javax.swing.JSplitPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FunctionNodeModelController extends SubflowNodeModelController {
  @Override
  public Class<? extends NodeModel> getModelClass() {
    return FunctionNodeModel.class;
  }

  @Override
  public Properties getOptionProperties(NodeModel m) {
    FunctionNodeModel model = (FunctionNodeModel)m;
    Properties props = new Properties();
    props.setProperty("function", model.getFunctionName());
    // getArgsString returns any pending raw text, or else text built from the table, such as "(x,
    // y = 2)".
    props.setProperty("args", model.getArgsString());
    return props;
  }

  @Override
  public boolean saveAsXMLElement() {
    return true;
  }

  @Override
  public void storeToXMLElement(NodeModel model, Document document, Element element) {
    ((FunctionNodeModel)model).storeToElement(document, element);
  }

  @Override
  public NodeModel createModel(Properties props, Element element, String typeID, ViewLayout[] layouts) throws ModelCreationFailedException {
    // At least one layout is required; only the first one is passed to the model.
    if (layouts.length < 1) {
      throw new ModelCreationFailedException();
    }

    String name = props.getProperty("function");
    String args = props.getProperty("args");
    // Without an element, both the name and the argument properties must be present; with an
    // element, either may be missing.
    if ((name == null || args == null) && element == null) {
      throw new ModelCreationFailedException();
    }

    return new FunctionNodeModel(element, name, args, layouts[0]);
  }

  @Override
  public FlowNodeView createView(FlowNode node, boolean editable) {
    return new FunctionView(node, editable);
  }

  private static class FunctionView extends ClosedSubflowNodeView {
    public FunctionView(FlowNode node, boolean editable) {
      super(node, editable);
    }

    @Override
    protected boolean getTabIconOnly() {
      return false;
    }

    @Override
    protected String getTabTitle() {
      return "function";
    }

    @Override
    protected Component createSubflowView() {
      FunctionNodeModel model = (FunctionNodeModel)getNode().getModel();
      // Parses pending argument text before the widget is built, so the table widget reads the
      // parsed rows.
      model.readyArguments();
      Widget w = (Widget)WidgetFactory.getInstance().create(model.getValueMap());
      setWidget(w);

      JSplitPane panel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
      panel.setLeftComponent(w);
      panel.setRightComponent(new FlowPanel(getNode(), getFirstViewer(), showCodeBar()));
      // The divider starts 250 pixels from the left, which sets the editor's starting width.
      panel.setDividerLocation(250);
      return panel;
    }
  }
}
