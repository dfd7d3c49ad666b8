/*
 * Renders a widget node as a push button that holds no value. A click asks the value map to run
 * the node's action. The editing and update hooks do nothing.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.ButtonWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.ui.base.Icons;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class ButtonWidget extends Widget implements ActionListener {
  public ButtonWidget(ValueMap valueMap, WidgetNode widgetNode) {
    super(valueMap, widgetNode);
  }

  @Override
  public ButtonWidgetNode getWidgetNode() {
    return (ButtonWidgetNode)super.getWidgetNode();
  }

  @Override
  protected void loadContent() {
    JButton button = new JButton();
    if (getWidgetNode().getIconPath() != null) {
      button.setIcon(Icons.getIcon(getWidgetNode().getIconPath()));
    }
    // An icon-only button shows its title as a tooltip. Otherwise the title becomes the button
    // text, shown next to any icon.
    if (getWidgetNode().isIconOnly()) {
      button.setToolTipText(getWidgetNode().getTitle());
    } else {
      button.setText(getWidgetNode().getTitle());
    }
    button.addActionListener(this);
    // A left-aligned flow with zero gaps keeps the button at its preferred size instead of
    // stretching it.
    setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    add(button);
  }

  @Override
  public boolean startEditing() {
    return false;
  }

  @Override
  public void updateWidget() {
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    getValueMap().doAction(getWidgetNode(), getWidgetNode().getAction());
  }

  @Override
  public void updateImmediately() {
  }
}
