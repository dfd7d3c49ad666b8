package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.base.OldSettings;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.ui.util.FontSupport;
import com.cysalix.rflow.ui.view.HelpView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

@Deprecated
public class RflowHelpView extends HelpView implements PropertyChangeListener {

  public RflowHelpView (RInterface r) {
    super(r);
  }

  @Override
  protected int getFontSize () {
    return FontSupport.getHelpFont().getSize();
  }

  @Override
  protected void viewDidBecomeDisplayable () {
    super.viewDidBecomeDisplayable();
    // Listens for help font size changes only while the view is displayable; the listener is
    // removed again when it becomes undisplayable.
    Rflow.SETTINGS.addPropertyChangeListener(OldSettings.Key.HELP_FONT_SIZE, this);
  }

  @Override
  protected void viewDidBecomeUndisplayable () {
    super.viewDidBecomeUndisplayable();
    Rflow.SETTINGS.removePropertyChangeListener(OldSettings.Key.HELP_FONT_SIZE, this);
  }

  @Override
  public void propertyChange (PropertyChangeEvent evt) {
    refreshFontSize();
  }
}
