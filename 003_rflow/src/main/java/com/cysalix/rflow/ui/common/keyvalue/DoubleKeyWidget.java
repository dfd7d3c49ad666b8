/*
 * Shows a numeric key value in a formatted text field and writes edits back as a double. The
 * field's committed value drives the flow: when its "value" property changes, update() runs and
 * reads the number back through getValue, while updateWidget pushes the key's value into the
 * field.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;

import javax.swing.JFormattedTextField;

public class DoubleKeyWidget extends LabeledWidget implements PropertyChangeListener {

    private JFormattedTextField input;


    public DoubleKeyWidget(ValueMap valueMap, WidgetNode widgetNode) {
        super(valueMap, widgetNode);
    }

    @Override
    protected void loadContent() {
        setLayout(new BorderLayout());
        // Grouping is turned off, so in a locale that groups digits 1234.5 is shown as "1234.5"
        // rather than "1,234.5".
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setGroupingUsed(false);

        input = new JFormattedTextField(format);
        input.setValue(getKeyValue());
        // Fires only when the field commits a new value, not on each keystroke.
        input.addPropertyChangeListener("value", this);
        add(input);
    }

    @Override
    protected Object getValue() {
        // The field holds whatever Number the format parsed, such as a Long for "3", so it is
        // widened to double here.
        return ((Number)input.getValue()).doubleValue();
    }

    @Override
    public void updateWidget() {
        input.setValue(getKeyValue());
    }

    @Override
    public void propertyChange(PropertyChangeEvent ignored) {
        update();
    }
}
