/*
 * Shows one of several added components at a time, picked with a row of radio buttons above the
 * cards. Each addPanel call registers its title, card and button in the same order. Selecting a
 * button makes itemStateChanged look up its title through getSelectedTitle and show the matching
 * card.
 */
package com.cysalix.rflow.ui.common.tool;

import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class CardSwitchPanel extends JPanel implements ItemListener {

    private JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
    private CardLayoutPanel cardPanel = new CardLayoutPanel();
    private ButtonGroup buttonGroup = new ButtonGroup();
    private List<String> titles = new ArrayList<String>();

    public CardSwitchPanel() {
        setLayout(new BorderLayout());
        add(cardPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.NORTH);
    }

    public void addPanel(Component panel, String sTitle) {
        titles.add(sTitle);
        cardPanel.add(panel, sTitle);
        JRadioButton button = new JRadioButton(sTitle);
        // Only the first button added starts selected; it is selected before the listener is
        // attached, so no event fires, and CardLayout already shows the first card.
        button.setSelected(buttonGroup.getButtonCount() == 0);
        button.addItemListener(this);
        buttonPanel.add(button);
        buttonGroup.add(button);
    }

    public String getSelectedTitle() {
        int index = UIUtility.getSelectedButtonIndex(buttonGroup);
        // Titles and buttons are added in the same order, so a button's position gives its title;
        // other positions yield null.
        if (index < 0 || index >= titles.size()) {
            return null;
        }
        return titles.get(index);
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Switching buttons also fires DESELECTED on the old one, which is ignored so the card
        // changes once.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            if (titles.size() == 0) {
                return;
            }
            String title = getSelectedTitle();
            // With no usable selection, the first card is shown.
            if (title == null) {
                title = titles.get(0);
            }

            cardPanel.show(title);
        }
    }

}
