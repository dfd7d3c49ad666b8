/*
 * Adapts a Choice to the AutoComplete library's completion type, with no provider, using the
 * choice's description as its summary.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.Choice;

import org.fife.ui.autocomplete.AbstractCompletion;

public class ChoiceCompletion extends AbstractCompletion {
  private Choice choice;

  public ChoiceCompletion(Choice choice) {
    super(null);
    this.choice = choice;
  }

  @Override
  public String getReplacementText() {
    return null;
  }

  @Override
  public String getSummary() {
    return choice.getDescription();
  }
}
