/*
 * Builds an R script that assigns each valid row of a name/value/comment table, either as separate
 * `name <- value` statements or as named elements of a single `list(...)` bound to a chosen name.
 * getRScript decides once whether comments are emitted and then walks the rows in table order.
 * addComment turns a row's multi-line comment into `# ` lines placed before that row.
 * getWidgetNode pairs the content tab with a script view, and in wizard mode adds object preview
 * and console views in a split pane.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.ViewWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.node.ui.OpRScriptView;
import com.cysalix.rflow.ui.app.r.RConsoleResultView;
import com.cysalix.rflow.ui.app.r.RObjectPreviewView;

import java.util.List;

public class RPropertyTable extends ROperation {

  /**
   * Turns comment output on or off, and through the visibility link on COL_COMMENT it also shows
   * or hides the comment column.
   */
  private static final BoolKey COMMENT =
      BoolKey.builder("comment", "Show Comments").noLabel().build();

  private static final RStrKey COL_NAME = RStrKey.builder("name", "Name")
      .setRequired(true).build();
  private static final RStrKey COL_VALUE = RStrKey.builder("value", "Value")
      .setRequired(true).setMultiLine(true).build();
  private static final StrKey COL_COMMENT = StrKey.builder("comment", "Comment")
      .setMultiLine(true).addVisibleKeyLink(COMMENT, true).build();
  /**
   * Row order in this table becomes the order of the generated assignments or list elements.
   */
  private static final RTableKey TABLE = RTableKey
      .builder("table", "Table", COL_NAME, COL_VALUE, COL_COMMENT).setUiControls(GeneralTableModel.UI_DEFAULT2)
      .setDefaultRowPredicate().build();
  private static final BoolKey AS_LIST = BoolKey.builder("as_list", "Output as List")
      .setLabelPosition("none").build();
  /**
   * Only shown while AS_LIST is true, since the plain assignment branch never reads it.
   */
  private static final RStrKey LIST_NAME = RStrKey.builder("list_name", "Name")
      .addVisibleKeyLink(AS_LIST, true).setRequired(true)
      .build();

  @Override
  public Version getVersion() {
    return new Version(0, 1, 0);
  }

  @Override
  protected void initKeys() {
    registerKeys(TABLE, COMMENT, AS_LIST, LIST_NAME);
  }

  @Override
  public String getDefaultTitle() {
    return "Assign Variables";
  }

  @Override
  public String getOpClass() {
    return "io";
  }

  @Override
  public String getRScript(boolean outputView, boolean debug, PreviewOption option) throws Exception {
    ScriptBuilder b = scriptBuilder();
    // Decided once for the whole script: the toggle must be on and at least one row of getRows()
    // (not only the valid rows) must have a non-empty comment; when false, neither comment lines
    // nor blank spacer lines are written.
    boolean hasComments = getValue(COMMENT)
        && getValue(TABLE).getRows().stream().anyMatch(r -> !r.getValue(COL_COMMENT).isEmpty());
    if (getValue(AS_LIST)) {
      b.appendLn(getValue(LIST_NAME) + " <- list(");
      b.indent();
      // List mode goes through the same valid rows as the plain assignment branch.
      List<KeysTableRow> rows = getValue(TABLE).validRows();
      for (int i = 0; i < rows.size(); i++) {
        // The separator comes before every element except the first, so the comma ends the
        // previous element's line; rows a=1 and b=2 give "x <- list(", "a = 1, ", "b = 2", ")",
        // with an extra empty line between elements when comments are on.
        if (i != 0) {
          b.appendLn(", ");
          if (hasComments) {
            b.appendLn();
          }
        }
        KeysTableRow row = rows.get(i);
        if (hasComments) {
          addComment(b, row.getValue(COL_COMMENT));
        }
        String name = row.getValue(COL_NAME);
        String value = row.getValue(COL_VALUE);
        b.append(name + " = " + value);
      }
      // Unindent comes before the final line break so the closing parenthesis sits at the outer
      // indentation, on its own line after the last element.
      b.unindent();
      b.appendLn("");
      b.append(")");
    } else {
      List<KeysTableRow> rows = getValue(TABLE).validRows();
      for (int i = 0; i < rows.size(); i++) {
        KeysTableRow row = rows.get(i);
        if (hasComments) {
          addComment(b, row.getValue(COL_COMMENT));
        }
        b.appendLn(row.getValue(COL_NAME) + " <- " + row.getValue(COL_VALUE));
        // Blank lines separate commented statements, but none is added after the last row.
        if (hasComments && i != rows.size() - 1) {
          b.appendLn();
        }
      }
    }
    return b.toString();
  }

  /**
   * Writes nothing for an empty comment; "first\nsecond" becomes "# first" and "# second", and
   * trailing empty lines add no "# " lines because String.split drops trailing empty strings.
   */
  private void addComment(ScriptBuilder b, String comment) {
    if (comment.isEmpty()) {
      return;
    }
    if (comment.charAt(comment.length() - 1) == '\n') {
      comment = comment.substring(0, comment.length() - 1);
    }
    for (String line : comment.split("\n")) {
      b.appendLn("# " + line);
    }
  }

  @Override
  public WidgetNode getWidgetNode(ViewOptions viewOptions) {
    WidgetNode contentNode = getContentWidgetNode(viewOptions);
    TabPaneWidgetNode tabPane = new TabPaneWidgetNode();
    tabPane.addTab("Main", contentNode);
    // Outside the wizard the script view becomes a second tab next to Main, and no split pane is
    // built.
    if (!viewOptions.isWizard()) {
      tabPane.add(new ViewWidgetNode(OpRScriptView.class));
      return tabPane;
    }
    WidgetNode rightNode = new TabPaneWidgetNode()
        .add(new ViewWidgetNode(RObjectPreviewView.class))
        .add(new ViewWidgetNode(RConsoleResultView.class))
        .add(new ViewWidgetNode(OpRScriptView.class));
    return createSplitPaneWidgetNode().add(tabPane).add(rightNode);
  }
}
