/*
 * An R operation whose generated code is simply the text the user typed into its single script
 * key. In wizard mode the script editor is shown beside an R console result tab; otherwise the
 * inherited content widget is used. The primary item is found by taking the script's last command
 * and asking the R client which new variables that command creates.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.base.Apps;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.console.CommandUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RTextKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.SplitPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.ViewWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.r.RConsoleResultView;
import com.cysalix.rflow.ui.app.r.RScriptDialogView;
import com.cysalix.rflow.ui.common.item.ItemName;

import java.util.List;

public class RScript extends ROperation {
  public static final RTextKey KEY_SCRIPT = RTextKey.builder("script", "Script").setLabelPosition("none").build();

  @Override
  protected void initKeys() {
    this.registerKeys(new Key[]{KEY_SCRIPT});
  }

  @Override
  public String getDefaultTitle() {
    return "R Script";
  }

  @Override
  public String getOpClass() {
    return "script";
  }

  @Override
  public boolean supportsPreview() {
    return false;
  }

  @Override
  public String getRScript(boolean preview, boolean execution, PreviewOption previewOption) throws Exception {
    // The preview, execution and previewOption arguments are ignored, so preview and execution run
    // the same stored text.
    return this.getValue(KEY_SCRIPT);
  }

  @Override
  public WidgetNode getWidgetNode(final ViewOptions viewOptions) {
    if (!viewOptions.isWizard()) {
      return getContentWidgetNode(viewOptions);
    }

    final WidgetNode rConsoleWidgetNode = new TabPaneWidgetNode()
        .add(new ViewWidgetNode(RConsoleResultView.class));
    // The script dialog view is added first and the console tab second.
    return new SplitPaneWidgetNode(true, 0.6f)
        .add(new ViewWidgetNode(RScriptDialogView.class))
        .add(rConsoleWidgetNode);
  }

  @Override
  public ItemName getPrimaryItem() {
    try {
      final String script = getRScript(false, false, PreviewOption.OFF);
      final String command = CommandUtility.getLastCommand(script);
      // Only the last command is checked, so variables created earlier in the script are not
      // reported.
      final List<ItemName> newItems = R.client().findNewVariables(Apps.R.getId(), command);
      // The first new variable wins; an empty list gives null.
      return (newItems.size() > 0) ? newItems.get(0) : null;
    } catch (final Exception e) {
      return null;
    }
  }
}
