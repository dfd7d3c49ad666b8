/*
 * Models an R function-definition node: a function name and an argument table held in a value map,
 * with the subflow as the body. Arguments can arrive as raw text such as "(x, y = 2)". Until
 * readyArguments parses that text through the R client into table rows, argsString is used as it
 * is for both code and properties. getCommandImpl emits an optional debug command, then "name <-
 * function(args) {", the indented subflow code, and a closing brace.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.core.app.r.base.ArgEntry;
import com.cysalix.rflow.core.app.r.base.ArgList;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.resource.Messages;

import java.util.List;
import java.util.function.Function;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FunctionNodeModel extends ClosedSubflowNodeModel {
  static public final RStrKey NAME = RStrKey.builder("name", Messages.getString("Message.function_name")).setRequired(true).build();
  /**
   * The preprocessor turns any parameter text into an empty string before the syntax check.
   */
  static private final RStrKey ARG_NAME = RStrKey.builder("arg_name", Messages.getString("ArgsTable.parameter")).setRequired(true).setMultiLine(true).setSyntaxCheckPreprocessor((Function<String, String>)s -> "").build();
  static private final RStrKey ARG_VALUE = RStrKey.builder("arg_value", Messages.getString("ArgsTable.value")).setMultiLine(true).build();
  /**
   * Each row pairs a parameter name with an optional default value; only validRows reach the
   * generated code.
   */
  static public final RTableKey ARGS = RTableKey.builder("args", "Arguments", ARG_NAME, ARG_VALUE).setUiControls(GeneralTableModel.UI_DEFAULT2).setDefaultRowPredicate().noLabel().build();

  private ValueMap values;
  private String argsString;

  public FunctionNodeModel() {
    values = new FunctionValueMap();
    values.addEventHandler(this);
  }

  FunctionNodeModel(Element element, String defaultFunctionName, String argumentsString, ViewLayout layout) {
    super(layout);
    values = new FunctionValueMap();
    if (element != null) {
      values.loadElement(element, (XmlContext)null);
    }
    values.addEventHandler(this);
    // Loaded table rows take precedence. The given name and raw argument text are applied only
    // when there is no element or the loaded table is empty.
    if (element == null || values.getValue(ARGS).getRowCount() == 0) {
      setFunctionName(defaultFunctionName);
      argsString = argumentsString;
      // Empty text and "()" both mean no arguments, so output is built from the table instead.
      if (argsString != null && (argsString.isEmpty() || argsString.equals("()"))) {
        argsString = null;
      }
      if (argsString != null) {
        // Parsing needs the R client, so it runs later from the query queue.
        R.queryQueue().addQuery(() -> {
          readyArguments();
        });
      }
    }
  }

  private FunctionNodeModel(FunctionNodeModel node, boolean copyContent) {
    super(node, copyContent);
    values = (FunctionValueMap)node.values.copy();
    values.addEventHandler(this);
    // Unparsed argument text is carried over, so the copy emits the same arguments as the source.
    argsString = node.argsString;
  }

  @Override
  public ValueMap getValueMap() {
    return values;
  }

  public String getFunctionName() {
    return values.getValue(NAME);
  }

  private void setFunctionName(String n) {
    values.putValue(NAME, n);
  }

  public String getArgsString() {
    if (argsString != null) {
      return argsString;
    }

    ScriptBuilder b = new ScriptBuilder();
    appendArguments(b);
    return b.toString();
  }

  private List<KeysTableRow> getArgRows() {
    return values.getValue(ARGS).validRows();
  }

  public void readyArguments() {
    if (argsString != null) {
      // A null parse result leaves argsString in place, so the raw text is still emitted and a
      // later call can try again.
      ArgList list = FunctionNodeModel.toArgList(argsString);
      if (list != null) {
        argsString = null;

        KeysTableModel m = values.getValue(ARGS);
        // Row replacement sits between beginValueChange and endValueChange, with the end in
        // finally so that a failure while adding rows still closes the change.
        m.beginValueChange();
        try {
          m.removeAllRows();
          for (ArgEntry argIn: list) {
            m.addNewRow(argIn.getParam(), argIn.getValue());
          }
        } finally {
          m.endValueChange();
        }
      }
    }
  }

  private void appendArguments(ScriptBuilder b) {
    if (argsString != null) {
      b.append(argsString);
    } else {
      // Example: rows (x, "") and (y, "2") give "(x, y = 2)"; with no valid rows the result is
      // "()".
      b.append('(');
      List<KeysTableRow> rows = getArgRows();
      for (int i = 0; i < rows.size(); ++i) {
        KeysTableRow row = rows.get(i);

        String name = row.getValue(ARG_NAME);
        String value = row.getValue(ARG_VALUE);
        b.append(name);
        if (!value.isEmpty()) {
          b.append(" = ");
          b.append(value);
        }

        // A separator goes after every row except the last.
        if (i != rows.size() - 1) {
          b.append(", ");
        }
      }
      b.append(')');
    }
  }

  private static ArgList toArgList(String arguments) {
    // Wraps the text as an empty function so the R client can parse it; "(x, y = 2)" becomes
    // "function(x, y = 2){}".
    String command = "function" + arguments + "{}";
    return R.client().argList(command);
  }

  @Override
  public String getCommandImpl(boolean breakable, FlowRunOption runOption) {
    ScriptBuilder b = new ScriptBuilder("\n");

    if (breakable && isBreakpointEnabled()) {
      b.appendLn(R.client().getDebugCommand());
    }

    String name = getFunctionName();
    // An empty name produces an anonymous "function(...)" with no assignment.
    if (name.length() > 0) {
      b.append(name + " <- ");
    }
    b.append("function");
    appendArguments(b);
    b.appendLn(" {");

    b.appendIndented(getFlowCommand(breakable, runOption));

    b.append("}");
    return b.toString();
  }

  @Override
  public String getDefaultTitle() {
    // Example: name "f" gives title "f()".
    return getFunctionName() + "()";
  }

  @Override
  public NodeModel copy() {
    return new FunctionNodeModel(this, false);
  }

  @Override
  public NodeModel fullCopy() {
    return new FunctionNodeModel(this, true);
  }

  public void storeToElement(Document document, Element parentElement) {
    values.storeToElement(null, document, parentElement);
  }

  /**
   * Value map holding the name key and the argument-table key. copy builds the same subclass, so
   * the cast in the copy constructor holds.
   */
  private static class FunctionValueMap extends ValueMap {

    public FunctionValueMap() {
      registerKeys(new Key[]{NAME, ARGS});
    }

    @Override
    public ValueMap copy() {
      FunctionValueMap v = new FunctionValueMap();
      v.copyValues(this);
      return v;
    }

  }

}
