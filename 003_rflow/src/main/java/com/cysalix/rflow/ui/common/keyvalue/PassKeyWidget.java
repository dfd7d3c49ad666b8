/*
 * Edits a string key through a password field. The key value fills the field on load and in
 * updateWidget. Focus changes, through the listener from createUpdateFocusListener, and pressing
 * Enter call update. getValue returns the typed characters as a new String.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPasswordField;

/**
 *
 * Widget to show {@link PassKey}
 *
 */
public class PassKeyWidget extends LabeledWidget implements
        ActionListener
{

    private JPasswordField input;


    public PassKeyWidget(ValueMap valueMap,
            WidgetNode widgetNode)
    {
        super(valueMap, widgetNode);
    }


    @Override
    protected void loadContent() {
        setLayout(new BorderLayout());
        // The key value must be a String or null; any other type fails the cast.
        input = new JPasswordField((String) getKeyValue());
        input.addFocusListener(createUpdateFocusListener());
        input.addActionListener(this);
        add(input);
    }


    @Override
    protected Object getValue() {
        return new String(input.getPassword());
    }


    @Override
    public void updateWidget() {
       input.setText((String)getKeyValue());
    }


    public void actionPerformed(ActionEvent e) {
        update();
    }

}
