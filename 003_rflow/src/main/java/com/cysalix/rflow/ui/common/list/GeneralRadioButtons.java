/*
 * Rebuilds a panel of radio buttons whenever a GeneralRadioButtonModel is set, taking the title,
 * layout, labels and initial selection from the model. Each button's state model is a
 * UIGeneralToggleButtonModel bound to the shared model and the button's index. Repeated calls to
 * setModel discard the old buttons and create new ones.
 */
package com.cysalix.rflow.ui.common.list;

import com.cysalix.rflow.core.common.list.GeneralRadioButtonModel;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * GeneralRadioButtons gives radio buttons to the panel.
 * model include all status.
 * @param <T> Type Parameter of GeneralRadioButtonModel.
 */
public class GeneralRadioButtons<T> extends JPanel {
    private GeneralRadioButtonModel<T> model;

    public GeneralRadioButtonModel<T> getModel() {
        return model;
    }

    /**
     * Called again with a new model, it clears every old button and sets the border and layout
     * afresh.
     */
    public void setModel(GeneralRadioButtonModel<T> model) {
        this.model = model;
        removeAll();

        // A null title gives an empty border instead of a titled frame.
        if (model.getTitle() == null) {
            setBorder(BorderFactory.createEmptyBorder());
        } else {
            setBorder(BorderFactory.createTitledBorder(model.getTitle()));
        }

        // layout 1 stacks the buttons vertically
        if (model.getLayout() == 1) {
            setLayout(new MigLayout("flowy"));
        } else {
            setLayout(new MigLayout());
        }

        for(int i = 0; i<model.size(); i++) {
            String radioButtonName = model.valueToString(model.get(i));
            // The button whose index matches getSelectedIndex starts selected; for example, with
            // index 2 selected, only the third button is checked.
            JRadioButton radioButton = new JRadioButton(radioButtonName, i == model.getSelectedIndex());
            radioButton.setModel(new UIGeneralToggleButtonModel<>(model, i));
            add(radioButton);
        }
        revalidate();
        repaint();
    }
}
