/*
 * Connects ForNodeModel to persistence and the UI. It writes the loop header both as properties
 * and as an XML element, and rebuilds a model from either one. It also builds a view that shows
 * the header editor above the flow panel of the loop body.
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

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Properties;

import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ForNodeModelController extends SubflowNodeModelController {
  @Override
  public Class<? extends NodeModel> getModelClass() {
    return ForNodeModel.class;
  }

  @Override
  public Properties getOptionProperties(NodeModel m) {
    ForNodeModel model = (ForNodeModel)m;
    Properties props = new Properties();
    // Stores loop type FOR together with the header text, for example "i in 1:10", whether the
    // model holds raw text or parsed fields.
    props.setProperty("loop", LoopType.FOR.getCode());
    props.setProperty("condition", model.getConditionString());
    return props;
  }

  @Override
  public boolean saveAsXMLElement() {
    return true;
  }

  @Override
  public void storeToXMLElement(NodeModel model, Document document, Element element) {
    ((ForNodeModel)model).storeToElement(document, element);
  }

  @Override
  public NodeModel createModel(Properties props, Element element, String typeID, ViewLayout[] layouts) throws ModelCreationFailedException {
    String conditionString = props.getProperty("condition");
    // By operator precedence this throws when there is neither a condition property nor an
    // element, or when no layout is given; only the first layout is used.
    if (conditionString == null && element == null || layouts.length < 1) {
      throw new ModelCreationFailedException();
    }

    return new ForNodeModel(element, conditionString, layouts[0]);
  }

  @Override
  public FlowNodeView createView(FlowNode node, boolean editable) {
    return new ForView(node, editable);
  }

  private static class ForView extends ClosedSubflowNodeView {
    public ForView(FlowNode node, boolean editable) {
      super(node, editable);
    }

    @Override
    protected boolean getTabIconOnly() {
      return false;
    }

    @Override
    protected String getTabTitle() {
      return ((ForNodeModel)getNode().getModel()).getDefaultTitle(); // for
    }

    @Override
    protected Component createSubflowView() {
      JPanel panel = new JPanel(new BorderLayout());

      ForNodeModel model = (ForNodeModel)getNode().getModel();
      // Parses any pending raw condition before the widget is built, so the widget reads the split
      // variable and range from the map.
      model.readyCondition();
      // The header widget is registered with setWidget and placed north of the loop body's flow
      // panel.
      Widget w = (Widget)WidgetFactory.getInstance().create(model.getValueMap());
      setWidget(w);
      panel.add(w, BorderLayout.NORTH);

      panel.add(new FlowPanel(getNode(), getFirstViewer(), showCodeBar()), BorderLayout.CENTER);
      return panel;
    }
  }
}
