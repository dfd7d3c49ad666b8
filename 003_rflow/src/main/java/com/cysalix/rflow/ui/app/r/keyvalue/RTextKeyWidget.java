/*
 * A text key widget that edits an RTextKey in an R coding text area. The key's completion support
 * is installed after the base content has been loaded. The area prefers its fixed tooltip over the
 * mouse-position tooltip. Its minimum height is one line when it is empty and its preferred height
 * otherwise.
 */
package com.cysalix.rflow.ui.app.r.keyvalue;

import com.cysalix.rflow.core.app.r.keyvalue.RTextKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.ui.app.r.script.RCodingTextArea;
import com.cysalix.rflow.ui.common.component.CodingTextArea;
import com.cysalix.rflow.ui.common.keyvalue.TextKeyWidget;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;

public class RTextKeyWidget extends TextKeyWidget implements PropertyChangeListener {

  public RTextKeyWidget(ValueMap valueMap, WidgetNode widgetNode) {
    super(valueMap, widgetNode);
  }

  @Override
  public RCodingTextArea getTextArea() {
    return (RCodingTextArea) super.getTextArea();
  }

  @Override
  public RTextKey getKey() {
    return (RTextKey) super.getKey();
  }

  @Override
  protected CodingTextArea createCodingTextArea(String value) {
    return new RCodingTextArea(value) {

      @Override
      public String getToolTipText(MouseEvent e) {
        // A fixed tooltip text, when set, wins over the tooltip for the mouse position.
        if (getToolTipText() != null) {
          return getToolTipText();
        }
        return super.getToolTipText(e);
      }

      // An empty area keeps the height of one line; otherwise the preferred height
      @Override
      public Dimension getMinimumSize() {
        Dimension minimumSize = super.getMinimumSize();
        if (getDocument().getLength() == 0) {
          // Example: a line height of 16 with top and bottom insets of 2 each gives a minimum
          // height of 20.
          int height = getLineHeight() + getInsets().top + getInsets().bottom;
          return new Dimension(minimumSize.width, height);
        } else {
          return new Dimension(minimumSize.width, getPreferredSize().height);
        }
      }
    };
  }

  @Override
  protected void loadContent() {
    super.loadContent();
    // Runs after super.loadContent so that the text area exists when completion is installed.
    getKey().installCompletionSupport(getTextArea(), getValueMap());
  }
}
