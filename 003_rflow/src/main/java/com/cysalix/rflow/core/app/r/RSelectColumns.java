/*
 * Builds an R assignment that copies a data frame keeping or dropping the columns named in a
 * table. If no valid column names are listed, the output is just assigned the input. Include with
 * "reflect order" indexes by the name vector itself, so columns come out in the listed order.
 * Every other case uses a logical mask from names(...) %in% ..., which keeps the frame's own
 * order, and Exclude negates that mask. The output name follows the input through an auto-value
 * link.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

import java.awt.datatransfer.Transferable;
import java.util.List;

public class RSelectColumns extends ROperation {
  private static final String TYPE_INCLUDE = "Include";
  private static final String TYPE_EXCLUDE = "Exclude";

  private static final RChoiceKey DATA =
    RChoiceKey.builder("data", "Input")
    .setCompletionSupport(RChoiceProvider.globalDataFrames())
    .setRequired(true).build();

  private static final RStrKey OUTPUT =
    RStrKey.builder("_output", "Output")
    .setAutoValueLink(new Key[]{DATA}).setRequired(true)
    .setOutput(true).build();

  public static final RadioButtonKey TYPE =
    RadioButtonKey.builder("type", "Type")
    .setValuesAndLabels(TYPE_INCLUDE, TYPE_INCLUDE, TYPE_EXCLUDE, TYPE_EXCLUDE)
    .build();

  /**
   * Choices come from the columns of the frame in DATA, and the field is editable so names not
   * offered can still be typed.
   */
  private static final ChoiceKey COLS_COLUMN =
    ChoiceKey.builder("cols_column", "Column")
    .setChoiceProvider(
      RChoiceProvider.columns(DATA, false))
    .setChoiceEditable(true)
    .setRequired(true)
    .build();

  private static final RTableKey COLUMNS =
    RTableKey.builder("columns", "Column Selection", COLS_COLUMN)
    .setUiControls(GeneralTableModel.UI_DEFAULT)
    .setDefaultRowPredicate()
    .setWidth(500)
    .build();

  /**
   * Visible only while TYPE is Include, matching getRScript, which ignores it for Exclude.
   */
  private static final BoolKey REFLECT_ORDER =
    BoolKey.builder("reflect_order", "Reflect the order")
    .setLabelPosition("none")
    .addVisibleKeyLink(TYPE, TYPE_INCLUDE)
    .build();

  @Override
  public Version getVersion(){
    return new Version(0, 2, 0);
  }

  @Override
  protected void initKeys() {
    this.registerKeys(new Key[]{DATA, OUTPUT, TYPE, COLUMNS, REFLECT_ORDER});
  }

  @Override
  public String getDefaultTitle() {
    return "Select Columns";
  }

  @Override
  public String getOpClass() {
    return "transform";
  }

  @Override
  public Object getAutoValue(Key<?> autoKey) {
    // By default the output name equals the input, so the selection replaces the input frame.
    if (OUTPUT.equals(autoKey)) {
      return this.getValue(DATA);
    } else {
      return super.getAutoValue(autoKey);
    }
  }

  @Override
  public String getRScript(boolean preview, boolean execution, PreviewOption previewOption) throws Exception {
    final String in = this.getValue(DATA);
    final List<String> columns = this.getValue(COLUMNS).getValidValues(COLS_COLUMN);
    if (columns.isEmpty()) {
      // With nothing to select the script is a plain copy rather than an empty selection.
      return RUtility.assign(this.getValue(OUTPUT), in);
    }

    final boolean isInclude = this.getValue(TYPE).equals(TYPE_INCLUDE);
    final boolean isReflectOrder =
      isInclude &&
      this.getValue(REFLECT_ORDER).booleanValue();
    final String columnStr = RUtility.combineCharacters(columns);

    String callColStr;
    // Ordering by name vector is only possible for Include; exclusion always needs the mask form.
    if (isReflectOrder) {
      callColStr = columnStr;
    } else {
      // For input df with Include and no reflect order, the result is df[, names(df) %in% <names>,
      // drop = FALSE]; Exclude wraps the mask as !(names(df) %in% <names>).
      callColStr = "names(" + in + ") %in% " + columnStr;
    }

    // negate the selection for exclusion
    if (!isInclude) {
      callColStr = "!(" + callColStr + ")";
    }

    final StringBuilder sb = new StringBuilder();
    sb.append(in + "[, ");
    sb.append(callColStr);

    // preserve dataframe form if possible
    if (!isReflectOrder || columns.size() == 1) {
      sb.append(", drop = FALSE");
    }
    sb.append("]");

    return RUtility.assign(this.getValue(OUTPUT), sb.toString());
  }

  @Override
  public boolean canImport(Transferable tr) {
    // Drops are accepted when they carry data or columns for DATA; importValues fills DATA and the
    // COLUMNS table from them.
    return this.isDataOrColumns(tr, DATA);
  }

  @Override
  protected void importValues(Transferable tr) {
    this.importDataOrColumns(tr, DATA, COLUMNS, 0, false);
  }

  @Override
  protected int getSplitHeight() {
    return 325;
  }
}
