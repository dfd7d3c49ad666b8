/*
 * Models an R for-loop node whose header is a variable name and a range, kept in a two-key value
 * map with validation on, and whose body is the enclosed subflow. A node can start from raw header
 * text such as "i in 1:10". That text is held in conditionString and used as it is until
 * readyCondition asks the R client to split it into variable and range; after that the map
 * supplies the header. getCommandImpl wraps the subflow's code in "for (...) { }", with a debug
 * command before it when a breakpoint is enabled.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.keyvalue.XFlowPanelWidgetNode;
import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.resource.Messages;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ForNodeModel extends ClosedSubflowNodeModel {
  static private final RStrKey VARIABLE = RStrKey.builder("var", Messages.getString("Node.For.variable")).setDefaultValue("i").setRequired(true).setMinWidth(80).build();
  static private final RStrKey RANGE = RStrKey.builder("range", Messages.getString("Node.For.range")).setEmptyMessage(Messages.getString("Message.eg") + " 1:10").setRequired(true).setMinWidth(80).build();

  private Condition condition;
  private String conditionString;

  public ForNodeModel() {
    condition = new Condition();
    condition.addEventHandler(this);
  }

  /**
   * Used when loading. Values read from the XML element take precedence; the raw condition string
   * is kept only when there is no element or both loaded fields are empty.
   */
  ForNodeModel(Element e, String conditionString, ViewLayout layout) {
    super(layout);

    condition = new Condition();
    if (e != null) {
      condition.loadElement(e, (XmlContext)null);
    }
    condition.addEventHandler(this);
    if (e == null || (condition.getValue(VARIABLE).isEmpty() && condition.getValue(RANGE).isEmpty())) {
      // An empty string counts as no condition, so getConditionString falls back to the map.
      if (conditionString != null && conditionString.isEmpty()) {
        conditionString = null;
      }
      this.conditionString = conditionString;
      if (conditionString != null) {
        // Parsing needs the R client, so it is handed to the query queue instead of being run in
        // the constructor.
        R.queryQueue().addQuery(() -> {
          readyCondition();
        });
      }
    }
  }

  private ForNodeModel(ForNodeModel node, boolean copyContent) {
    super(node, copyContent);
    condition = (Condition)node.condition.copy();
    condition.addEventHandler(this);
  }

  public String getConditionString() {
    // Pending raw text is returned unchanged; otherwise variable "i" and range "1:10" give "i in
    // 1:10".
    if (conditionString != null) {
      return conditionString;
    }
    return condition.getValue(VARIABLE) + " in " + condition.getValue(RANGE);
  }

  public void readyCondition() {
    if (conditionString == null) {
      return;
    }

    try {
      // The result is read as the variable at index 0 and the range at index 1. A null result or
      // any exception keeps the raw text, so it is still emitted and can be parsed on a later
      // call.
      String[] variables = R.client().getForElements(conditionString);
      if (variables != null) {
        condition.putValue(VARIABLE, variables[0]);
        condition.putValue(RANGE, variables[1]);
        conditionString = null;
      }
    } catch (Exception e) {}
  }

  @Override
  public ValueMap getValueMap() {
    return condition;
  }

  @Override
  public String getCommandImpl(boolean breakable, FlowRunOption runOption) {
    ScriptBuilder b = new ScriptBuilder("\n");
    if (breakable && isBreakpointEnabled()) {
      b.appendLn(R.client().getDebugCommand());
    }
    // Example: header "i in 1:10" produces "for (i in 1:10) {", then the indented subflow code,
    // then "}".
    b.appendLn("for (" + getConditionString() + ") {");
    b.appendIndented(getFlowCommand(breakable, runOption));
    b.append("}");
    return b.toString();
  }

  @Override
  public String getDefaultTitle() {
    return "for";
  }

  @Override
  public NodeModel copy() {
    return new ForNodeModel(this, false);
  }

  @Override
  public NodeModel fullCopy() {
    return new ForNodeModel(this, true);
  }

  @Override
  public String getTypeID() {
    // Reports the loop node class's type ID instead of this class's name.
    return LoopNodeModel.class.getCanonicalName();
  }

  public void storeToElement(Document document, Element parentElement) {
    condition.storeToElement(null, document, parentElement);
  }

  /**
   * Holds the two header keys with validation enabled; its widget lays both keys out in one flow
   * panel.
   */
  private static class Condition extends ValueMap {

    public Condition() {
      registerKeys(new Key[]{VARIABLE, RANGE});
    }

    @Override
    public WidgetNode getWidgetNode(ViewOptions options) {
      return new XFlowPanelWidgetNode().addKeys(VARIABLE, RANGE);
    }

    @Override
    public boolean isValidationEnabled() {
      return true;
    }

    @Override
    public ValueMap copy() {
      // Builds a fresh Condition and copies the values into it, so the copy constructor's cast to
      // Condition holds.
      Condition c = new Condition();
      c.copyValues(this);
      return c;
    }

  }

}
