/*
 * Edits a boolean key with a single checkbox. The box starts from the key's current value, and
 * every state change goes back through update().
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

public class BoolKeyWidget extends LabeledWidget implements ItemListener {
  private JCheckBox checkbox;

  public BoolKeyWidget(ValueMap valueMap, WidgetNode widget) {
    super(valueMap, widget);
  }

  @Override
  public BoolKey getKey() {
    return (BoolKey)super.getKey();
  }

  @Override
  protected void loadContent() {
    setLayout(new BorderLayout());
    
    // Label positions "none" and "empty" both count as hidden. Any other value, null included,
    // leaves the label shown.
    boolean hideLabel = "none".equals(getKey().getLabelPosition()) || "empty".equals(getKey().getLabelPosition());
    String text = getKey().getText();
    if (text == null) text = "";
    // Without a separate label, the title goes on the checkbox itself
    if (hideLabel && text.isEmpty()) {
      text = getKey().getTitle(); 
    }
    checkbox = new JCheckBox(text, (Boolean)getKeyValue());
    checkbox.addItemListener(this);
    add(checkbox);
  }

  @Override
  protected Object getValue() {
    // Read live from the checkbox, so it reflects the latest click.
    return checkbox.isSelected();
  }

  @Override
  public void updateWidget() {
    // setSelected fires itemStateChanged when the state actually changes, so a refresh from the
    // key can also trigger update().
    checkbox.setSelected((Boolean)getKeyValue());
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
    update();    
  }

}
