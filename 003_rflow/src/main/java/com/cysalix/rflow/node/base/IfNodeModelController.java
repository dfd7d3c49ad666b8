/*
 * Connects IfNodeModel to saving, loading and the editor. The condition is saved as the
 * "condition" property and read back into a new model when loading. The view shows the condition
 * widget above one tab per subflow set. Switching tabs updates the node's active viewer index and
 * notifies the main view, so the tab order has to match both getViewers() and the model's subflow
 * sets.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.node.ModelCreationFailedException;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.keyvalue.Widget;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.flow.FlowNodeView;
import com.cysalix.rflow.ui.flow.FlowPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Element;

public class IfNodeModelController extends SubflowNodeModelController {

  @Override
  public Class<? extends NodeModel> getModelClass() {
    return IfNodeModel.class;
  }

  @Override
  public Properties getOptionProperties(NodeModel model) {
    IfNodeModel m = (IfNodeModel) model;

    Properties prop = new Properties();
    // This key must match the one createModel reads back.
    prop.setProperty("condition", m.getConditionString());
    return prop;
  }

  @Override
  public NodeModel createModel(Properties prop, Element systemElem,
      String title, ViewLayout[] layout) throws ModelCreationFailedException {
    // A model needs at least two layouts, one for the if body and one for the else body; fewer
    // layouts, or a missing condition property, aborts loading instead of building a partial node.
    if (layout.length < 2) {
      throw new ModelCreationFailedException();
    }
    String condStr = prop.getProperty("condition");
    if (condStr == null) {
      throw new ModelCreationFailedException();
    }
    return new IfNodeModel(condStr, layout);
  }

  @Override
  public FlowNodeView createView(FlowNode node, boolean breakpointPanel) {
    return new IfView(node, breakpointPanel);
  }

  private static class IfView extends ClosedSubflowNodeView implements
      ChangeListener {

    public IfView(FlowNode node, boolean breakpointPanel) {
      super(node, breakpointPanel);
    }

    @Override
    protected boolean getTabIconOnly() {
      return false;
    }

    @Override
    protected String getTabTitle() {
      return "if";
    }

    @Override
    protected Component createSubflowView() {
      IfNodeModel m = (IfNodeModel) getNode().getModel();

      // The widget is built from the model's condition map and handed to setWidget; it sits above
      // the tabs in the returned panel.
      Widget widget = (Widget) WidgetFactory.getInstance()
          .create(m.getValueMap());
      setWidget(widget);

      JTabbedPane tab = new JTabbedPane();
      for (int i = 0; i < m.getSubflowSets().length; i++) {
        String title;
        // Tab i shows viewer i: index 0 is labelled if, the last index else, and any index in
        // between gets the literal "else if".
        if (i == 0) {
          title = Messages.getString("Node.IfNodeModel.if");
        } else if (i == m.getSubflowSets().length - 1) {
          title = Messages.getString("Node.IfNodeModel.else");
        } else {
          title = "else if";
        }
        tab.add(new FlowPanel(getNode(), getViewers()[i], showCodeBar()), title);
      }
      tab.addChangeListener(this);

      JPanel p = new JPanel();
      p.setLayout(new BorderLayout());
      p.add(widget, BorderLayout.NORTH);
      p.add(tab, BorderLayout.CENTER);
      return p;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
      JTabbedPane pane = (JTabbedPane) e.getSource();
      // The selected tab index is used directly as the viewer index, which depends on the tabs
      // having been added in subflow-set order above.
      setActiveViewerIndex(pane.getSelectedIndex());
      Rflow.mainView().fireActiveViewerChanged();
    }
  }

}
