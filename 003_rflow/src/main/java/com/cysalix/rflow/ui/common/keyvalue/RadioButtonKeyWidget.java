/*
 * Shows a radio-button key's choices as a button group, laid out in a row, or in a column when the
 * orientation is "y". On load the button whose choice equals the key value is selected, or else
 * the first button. Selecting a button calls update. getValue maps the selected button's index
 * back to that choice's value.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.Choice;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 *
 * Widget to show {@link RadioButtonKey}
 *
 */
public class RadioButtonKeyWidget extends LabeledWidget implements
        ItemListener
{

    private JRadioButton[] buttons;


    public RadioButtonKeyWidget(ValueMap valueMap,
            WidgetNode widgetNode)
    {
        super(valueMap, widgetNode);
    }


    @Override
    public RadioButtonKey getKey() {
        return (RadioButtonKey) super.getKey();
    }


    @Override
    protected boolean supportsAutoValueLink() {
        return true;
    }


    @Override
    protected void loadContent() {
        LC lc = new LC().insets("0").gridGapY("0");
        // Any orientation other than "y" keeps the buttons in a row.
        if (getKey().getOrientation().equals("y")) {
            lc.flowY();
        }
        setLayout(new MigLayout(lc));
        List<Choice> choices = getKey().getChoices(getValueMap());
        buttons = new JRadioButton[choices.size()];
        Object keyValue = getKeyValue();
        ButtonGroup g = new ButtonGroup();

        for (int i = 0; i < choices.size(); ++i) {
            String label;
            // Labels come from the key when isLabel is set; otherwise the choice value itself is
            // shown.
            if (getKey().isLabel()) {
                label = getKey().getLabel(i, getValueMap());
            } else {
                label = choices.get(i).getValue();
            }
            // A button starts selected when its choice equals the key value, and the group keeps
            // at most one button selected.
            JRadioButton b =
                    new JRadioButton(label, choices.get(i).getValue()
                            .equals(keyValue));
            b.addItemListener(this);
            buttons[i] = b;
            g.add(b);
            add(b);
        }

        // When no choice matches, the first button is selected, which fires itemStateChanged and
        // so also calls update. With zero choices nothing is selected.
        if (g.getSelection() == null && buttons.length > 0) {
            buttons[0].setSelected(true);
        }
        if (getKey().getAutoValueLink() != null
                && !getKey().getAutoValueLink().isHidden())
        {

        }
    }


    @Override
    protected Object getValue() {
        List<Choice> choices = getKey().getChoices(getValueMap());
        // Button i matches choice i because both come from getChoices in the same order; the first
        // choice is returned when no button is selected.
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].isSelected()) {
                return choices.get(i).getValue();
            }
        }
        return choices.get(0).getValue();
    }


    @Override
    public void updateWidget() {
        int index = getKey().getIndexOf((String)getKeyValue());
        // An index of -1 or one past the buttons leaves the current selection unchanged.
        if (index >= 0 && index < buttons.length) {
            buttons[index].setSelected(true);
        }
    }


    public void itemStateChanged(ItemEvent e) {
        // Only SELECTED events update, so the DESELECTED event from the previously chosen button
        // in the group does not trigger a second update.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            update();
        }
    }
}
