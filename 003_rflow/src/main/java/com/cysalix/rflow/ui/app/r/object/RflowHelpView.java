/*
 * Shows R help with its font size taken from the help font setting. While displayable, it listens
 * to the settings store, so a change to the help font scale key calls refreshFontSize.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.ui.util.FontSupport;
import com.cysalix.rflow.ui.view.HelpView;

@Deprecated
public class RflowHelpView extends HelpView implements ValueChangeEventHandler {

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
    // Registration here pairs with removal in viewDidBecomeUndisplayable, so settings events reach
    // this view only while it is displayable.
    Rflow.settings().addEventHandler(this);
  }

  @Override
  protected void viewDidBecomeUndisplayable () {
    super.viewDidBecomeUndisplayable();
    Rflow.settings().removeEventHandler(this);
  }

  @Override
  public void valueChanged (ValueChangeEvent event) {
    if (Settings.HELP_FONT_SCALE.equals(event.getKey()))
      refreshFontSize();
  }
}
