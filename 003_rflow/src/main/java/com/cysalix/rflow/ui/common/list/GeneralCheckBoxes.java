package com.cysalix.rflow.ui.common.list;

import com.cysalix.rflow.core.common.list.GeneralCheckBoxModel;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * GeneralCheckBoxes is JPanel which includes CheckBoxes.
 * @param <T> Value type of GeneralCheckBoxModel.
 */
public class GeneralCheckBoxes<T> extends JPanel {
    private GeneralCheckBoxModel<T> model;

    public GeneralCheckBoxes() {
        setLayout(new BorderLayout());
    }

    public GeneralCheckBoxModel<T> getModel() {
        return model;
    }

    /**
     * Rebuilds all check boxes from the model. The model must not be null. Each call drops the
     * previous components.
     */
    public void setModel(GeneralCheckBoxModel<T> model) {
        this.model = model;
        removeAll();

        JPanel checkBoxes = new JPanel(new MigLayout("flowy"));
        // Each box is bound to the model by index, so the rebuilt boxes follow the model's current
        // order.
        for(int i=0; i<this.model.size(); i++) {
            JCheckBox checkBox = new JCheckBox(model.valueToString(model.get(i)),model.isSelected(i));
            checkBoxes.add(checkBox);

            // The constructor creates its own default button model,
            // so it is replaced through setModel.
            checkBox.setModel(new UIGeneralToggleButtonModel<T>(model,i));
        }
        add(new JScrollPane(checkBoxes));
        revalidate();
        repaint();
    }
}
