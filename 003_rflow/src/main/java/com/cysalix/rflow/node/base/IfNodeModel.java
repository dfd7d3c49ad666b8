/*
 * Models an if/else block in the flow: a required condition string plus an ordered array of
 * subflow sets, where the first is the if body and the last is the else body. getCommandImpl joins
 * the condition with the script of each subflow set in use to build the command text. getValueMap
 * hands the editable condition to the property widgets. The condition map reports its changes to
 * the owning node through addEventHandler, so every constructor, including the copy constructor,
 * reattaches it to the new node.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.resource.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * @if(x>10) 文と対応する
 */
public class IfNodeModel extends ClosedSubflowNodeModel {

  /**
   * Single required key for the condition expression, shared by every Condition map and read back
   * by getConditionString; its empty-field hint shows the example x > 10.
   */
  private static RStrKey CONDITION_KEY = RStrKey
      .builder("condition", Messages.getString("Message.condition"))
      .setEmptyMessage(Messages.getString("Message.eg") + " x > 10")
      .setRequired(true).build();

  private Condition condition;

  public IfNodeModel() {
    super(2);
    condition = new Condition();
    condition.addEventHandler(this);
  }

  IfNodeModel(String condStr, ViewLayout[] layout) {
    super(layout);
    condition = new Condition();
    condition.putValue(CONDITION_KEY, condStr);
    condition.addEventHandler(this);
  }

  private IfNodeModel(IfNodeModel other, boolean deep) {
    super(other, deep);
    condition = (Condition) other.condition.copy();
    // The copy gets its own Condition bound to the new node, so edits to the copy's condition
    // notify the copy and not the source node.
    condition.addEventHandler(this);
  }

  @Override
  public String getDefaultTitle() {
    String title = "if";
    // Shows "if else" once the last subflow set is connected from in to out; otherwise the title
    // is just "if".
    if (getElseSubflowSet().isInOutConnected()) {
      title += " else";
    }
    return title;
  }

  @Override
  public String getCommandImpl(boolean addDebugger, FlowRunOption option) {
    List<SubflowSet> validList = getValidSubflowSets();
    ScriptBuilder sb = new ScriptBuilder("\n");
    // The debugger command is written first, so it comes before the condition test in the output.
    if (addDebugger && isBreakpointEnabled()) {
      sb.appendLn(R.client().getDebugCommand());
    }
    if (validList.size() > 0) {
      for (int i = 0; i < validList.size(); i++) {
        // Every set but the last opens with the condition; the last set becomes a bare else block
        // unless it is the only one. Trace with two sets A and B in use: i=0 writes "if (cond) {",
        // A indented, then "} else "; i=1 writes "{", B indented, then "}", giving if (cond) {A}
        // else {B}. With one set, only the if block is written, with no trailing else.
        if (i == validList.size() - 1 && validList.size() != 1) {
          sb.appendLn("{");
          sb.appendIndented(validList.get(i).getCommand(addDebugger, option));
          sb.append("}");
        } else {
          if (i > 0) {
            sb.append(" ");
          }
          sb.appendLn("if (" + getConditionString() + ") {");
          sb.appendIndented(validList.get(i).getCommand(addDebugger, option));
          sb.append("}");
          if (validList.size() != 1) {
            sb.append(" else ");
          }
        }
      }
    } else {
      // Reached only when the node has no subflow sets at all, because getValidSubflowSets keeps
      // index 0; it emits an empty if that never runs.
      sb.append("if (FALSE) {}");
    }

    return sb.toString();
  }

  @Override
  public ValueMap getValueMap() {
    return condition;
  }

  public String getConditionString() {
    return condition.getValue(CONDITION_KEY);
  }

  private List<SubflowSet> getValidSubflowSets() {
    List<SubflowSet> set = new ArrayList<SubflowSet>();
    for (int i = 0; i < subflowSets.length; i++) {
      SubflowSet s = subflowSets[i];
      // The first set is kept even when unconnected, so the if body is emitted whenever a first
      // set exists; later sets count only when wired from in to out.
      if (i == 0 || s.isInOutConnected()) {
        set.add(s);
      }
    }
    return set;
  }

  private SubflowSet getElseSubflowSet() {
    return subflowSets[subflowSets.length - 1];
  }

  private static class Condition extends ValueMap {

    public Condition() {
      registerKeys(new Key[] { CONDITION_KEY });
    }

    @Override
    public WidgetNode getWidgetNode(ViewOptions options) {
      return new PanelWidgetNode().setNoScroll(true).addKeys(CONDITION_KEY);
    }

    @Override
    public boolean isValidationEnabled() {
      return true;
    }

    @Override
    public ValueMap copy() {
      Condition c = new Condition();
      c.copyValues(this);
      return c;
    }
  }

  @Override
  public NodeModel copy() {
    return new IfNodeModel(this, false);
  }

  @Override
  public NodeModel fullCopy() {
    return new IfNodeModel(this, true);
  }
}
