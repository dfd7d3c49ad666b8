/*
 * Deprecated operation that generates an R subset() call on a data frame and assigns the result to
 * an output name that defaults to the input. Row conditions from a table are joined with & or |,
 * each is parenthesised when there are several, and the whole expression is negated for Exclude.
 * Extra subset.data.frame arguments from an Advanced table follow x and subset. The content widget
 * puts the main keys in one tab and the advanced arguments in another.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.util.ArgsList;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

import java.util.List;

@Deprecated
public class RSelectRows extends ROperation {
  private static final String TYPE_INCLUDE = "include";
  private static final String TYPE_EXCLUDE = "exclude";
  private static final String LOGICAL_AND = "AND";
  private static final String LOGICAL_OR = "OR";

  private static final RChoiceKey DATA =
    RChoiceKey.builder("data", "Input")
    .setCompletionSupport(RChoiceProvider.globalDataFrames())
    .setRequired(true)
    .setPreviewFunction(DATA_PREVIEW)
    .build();

  private static final RStrKey OUTPUT =
    RStrKey.builder("_output", "Output")
    .setAutoValueLink(new Key[]{DATA}).setRequired(true)
    .setOutput(true).build();

  private static final RadioButtonKey TYPE =
    RadioButtonKey.builder("type", "Type")
    .setValues(TYPE_INCLUDE, TYPE_EXCLUDE)
    .setLabels("Include", "Exclude")
    .build();

  private static final RadioButtonKey LOGICAL =
    RadioButtonKey.builder("logical", "And/Or")
    .setValues(LOGICAL_AND, LOGICAL_OR)
    .setLabels("And", "Or")
    .build();

  private static final RStrKey ROWSEL_CONDITION =
    RStrKey.builder("rowsel_condition", "Condition")
    .setRequired(true)
    .setCompletionSupport(RChoiceProvider.columns(DATA, true))
    .build();

  private static final RTableKey CONDITIONS =
    RTableKey.builder("conditions", "Conditions", ROWSEL_CONDITION)
    .setUiControls(GeneralTableModel.UI_DEFAULT2)
    .build();

  /**
   * Argument table for base::subset.data.frame, emitted through getArgs after the generated
   * arguments.
   */
  private static final RTableKey ADVANCED =
    argsKey("base:::subset.data.frame", "subset");


  @Override
  protected void initKeys() {
    this.registerKeys(new Key[]{DATA, OUTPUT, TYPE, LOGICAL, CONDITIONS, ADVANCED});
  }

  @Override
  public String getDefaultTitle() {
    return "Select Rows";
  }

  @Override
  public String getOpClass() {
    return "transform";
  }

  @Override
  public Object getAutoValue(Key<?> autoKey) {
    // The output defaults to the input name, so subsetting overwrites the input frame unless
    // renamed.
    if (autoKey == OUTPUT) {
      return this.getValue(DATA);
    } else {
      return super.getAutoValue(autoKey);
    }
  }

  @Override
  protected StrKey getRObjectImportKey() {
    // DATA is the key filled when an R object is imported.
    return DATA;
  }

  @Override
  public String getRScript(boolean preview, boolean execution, PreviewOption previewOption) throws Exception {
    final ArgsList args = new ArgsList();
    args.add("x", this.getValue(DATA));

    final List<String> conds = this.getValue(CONDITIONS).getValues(ROWSEL_CONDITION);

    // With no conditions, subset is called without a subset argument, and R then keeps every row.
    if (!conds.isEmpty()) {
      // Any LOGICAL value other than AND gives the or-operator.
      final String sign = this.getValue(LOGICAL).equals(LOGICAL_AND)? " & " : " | ";
      final boolean isExclude = this.getValue(TYPE).equals(TYPE_EXCLUDE);

      final StringBuilder cond = new StringBuilder();
      if (isExclude) {
        cond.append("!(");
      }
      // For conditions "x > 1" and "y == 2" with Or and Exclude, the loop builds !((x > 1) | (y ==
      // 2)); a single condition "x > 1" with Include stays x > 1 with no extra parentheses.
      for (int i = 0; i < conds.size(); i++) {
        String item = conds.get(i);
        if (conds.size() > 1) {
          item = "(" + item + ")";
        }
        cond.append(item);
        // The separator goes only between items, never after the last one.
        if (i < conds.size() - 1) {
          cond.append(sign);
        }
      }
      if (isExclude) {
        cond.append(")");
      }
      args.add("subset", cond.toString());
    }
    args.addAll(this.getArgs(ADVANCED));

    // The final script assigns subset(...) to OUTPUT.
    return RUtility.assignFunction(this.getValue(OUTPUT), "subset", args);
  }

  @Override
  protected WidgetNode getContentWidgetNode(final ViewOptions viewOptions) {
    return new TabPaneWidgetNode()
      .addTabWithElements("Main",
        DATA, OUTPUT, TYPE, LOGICAL, CONDITIONS)
      .addTabWithElements("Advanced",
        ADVANCED);
  }
}
