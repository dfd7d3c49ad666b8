/*
 * Shows an integer key value in a right-aligned formatted text field and writes edits back as an
 * int. update() runs when the field commits a new value, and updateInternal first forces a commit
 * of the typed text so the value read back through getValue matches what is on screen.
 * updateWidget pushes the key's value into the field.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class IntKeyWidget extends LabeledWidget implements PropertyChangeListener, DocumentListener {

    private JFormattedTextField input;


    public IntKeyWidget(ValueMap valueMap, WidgetNode widgetNode) {
        super(valueMap, widgetNode);
    }

    @Override
    protected void loadContent() {
        setLayout(new BorderLayout());
        NumberFormat format = NumberFormat.getIntegerInstance();
        // Grouping is turned off, so 12345 is shown as "12345" rather than "12,345" in locales
        // that group digits.
        format.setGroupingUsed(false);

        input = new JFormattedTextField(format);
        input.setValue(getKeyValue());
        input.addPropertyChangeListener("value", this);
        input.setHorizontalAlignment(SwingConstants.RIGHT);
        // Lets the parent relayout on every text change; the update listener below is registered
        // after it.
        input.getDocument().addDocumentListener(this);

        input.getDocument().addDocumentListener(createUpdateDocumentListener());

        add(input);
    }

    @Override
    protected Object getValue() {
        // The format parses to a Number such as a Long, which is narrowed to int here, so values
        // outside the int range follow Java's intValue conversion.
        return ((Number)input.getValue()).intValue();
    }

    @Override
    public void updateWidget() {
        input.setValue(getKeyValue());
    }

    @Override
    protected void updateInternal() {
        if (input != null) {
            try {
                // Turns the typed text into the field's value before the superclass reads it; text
                // that fails to parse is ignored and the last committed value is kept.
                input.commitEdit();
            } catch (ParseException ignored) {
            }
        }
        super.updateInternal();
    }

    @Override
    public void propertyChange(PropertyChangeEvent ignored) {
        update();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        input.getParent().revalidate();
        input.getParent().repaint();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        input.getParent().revalidate();
        input.getParent().repaint();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        input.getParent().revalidate();
        input.getParent().repaint();
    }
}
