/*
 * Shows an R data object in a table whose fonts follow the data font setting. After content loads,
 * and whenever the settings store reports a change to the data font size key, refreshFont applies
 * the data font to the table, its header and its row header table, then recomputes row height. The
 * settings listener is attached when the view becomes displayable and removed from the settings
 * store when it becomes undisplayable.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.ui.util.FontSupport;

import java.awt.Font;

import javax.swing.JTable;

@Deprecated
public class RflowDataRObjectView extends RDataObjectView {
  private SettingsListener settingsListener;

  public RflowDataRObjectView (RInterface r) {
    super(r, null);
  }

  @Override
  protected void loadContent () {
    super.loadContent();
    refreshFont();
  }

  @Override
  protected Font getCodeFont () {
    return FontSupport.getDataFont();
  }

  @Override
  protected void refreshFont () {
    // The header and the row header are separate components, so each is given the font too; row
    // height is recomputed last because it depends on the font just set.
    JTable table = dataTable.getTable();
    table.setFont(getCodeFont());
    table.getTableHeader().setFont(getCodeFont());
    dataTable.getRowHeaderTable().setFont(getCodeFont());
    refreshRowHeight();
  }

  private class SettingsListener implements ValueChangeEventHandler {

    @Override
    public void valueChanged (ValueChangeEvent evt) {
      // Changes to any other settings key are ignored.
      if (!Settings.DATA_FONT_SIZE.equals(evt.getKey()))
        return;

      refreshFont();
    }

  }

  @Override
  protected void viewDidBecomeDisplayable () {
    super.viewDidBecomeDisplayable();

    // The field keeps a second listener from being added when the view becomes displayable more
    // than once.
    if (settingsListener == null) {
      settingsListener = new SettingsListener();
      Rflow.settings().addEventHandler(settingsListener);
    }
  }

  @Override
  protected void viewDidBecomeUndisplayable () {
    super.viewDidBecomeUndisplayable();

    if (settingsListener != null)
      Rflow.settings().removeEventHandler(settingsListener);
  }
}
