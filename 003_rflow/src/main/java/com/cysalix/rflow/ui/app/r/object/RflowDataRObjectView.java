package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.base.OldSettings;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.ui.util.FontSupport;

import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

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
    // The table exists only after super.loadContent(), so the data font can be applied only after
    // that call.
    refreshFont();
  }

  @Override
  protected Font getCodeFont () {
    return FontSupport.getDataFont();
  }

  @Override
  protected void refreshFont () {
    JTable table = dataTable.getTable();
    table.setFont(getCodeFont());
    table.getTableHeader().setFont(getCodeFont());
    dataTable.getRowHeaderTable().setFont(getCodeFont());
    // Row height follows the font, so it must be recomputed after every font change.
    refreshRowHeight();
  }

  private class SettingsListener implements PropertyChangeListener {

    @Override
    public void propertyChange (PropertyChangeEvent evt) {
      // Only data font size changes matter here; other settings keys are ignored.
      if (!evt.getPropertyName().equals(OldSettings.Key.DATA_FONT_SIZE.getKeyString()))
        return;

      refreshFont();
    }

  }

  @Override
  protected void viewDidBecomeDisplayable () {
    super.viewDidBecomeDisplayable();

    // The null check means that repeated displayable events register only one listener.
    if (settingsListener == null) {
      settingsListener = new SettingsListener();
      Rflow.SETTINGS.addPropertyChangeListener(OldSettings.Key.DATA_FONT_SIZE, settingsListener);
    }
  }

  @Override
  protected void viewDidBecomeUndisplayable () {
    super.viewDidBecomeUndisplayable();

    // The field is not cleared here, so a later redisplay does not register the listener again.
    if (settingsListener != null)
      Rflow.SETTINGS.removePropertyChangeListener(settingsListener);
  }
}
