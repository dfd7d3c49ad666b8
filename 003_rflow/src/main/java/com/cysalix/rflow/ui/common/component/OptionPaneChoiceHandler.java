/*
 * Implements ChoiceHandler with a JOptionPane confirm dialog, translating the handler's numeric
 * codes to and from JOptionPane constants.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.resource.Messages;

import java.awt.Component;

import javax.swing.JOptionPane;

public class OptionPaneChoiceHandler implements ChoiceHandler {
    private Component parent;

    public OptionPaneChoiceHandler(Component parent) {
        this.parent = parent;
    }

    @Override
    public int makeChoice(String message, int messageType, int choiceOptions) {
        int optionType = -1;
        int buttonsType = JOptionPane.OK_CANCEL_OPTION;
        String title = "";
        // Codes 0, 1 and 2 pick question, error and warning styles with a localised title; any
        // other code keeps -1, which is JOptionPane.PLAIN_MESSAGE, with an empty title.
        switch (messageType) {
            case 0:
                optionType = JOptionPane.QUESTION_MESSAGE;
                title = Messages.getString("Message.confirm");
                break;

            case 1:
                optionType = JOptionPane.ERROR_MESSAGE;
                title = Messages.getString("Error.title.error");
                break;

            case 2:
                optionType = JOptionPane.WARNING_MESSAGE;
                title = Messages.getString("Error.title.warning");
                break;
        }
        // Every choiceOptions value ends up with OK and Cancel buttons.
        switch (choiceOptions) {
            case 0:
                buttonsType = JOptionPane.OK_CANCEL_OPTION;
                break;
        }
        // OK maps to 0 and Cancel to 1; closing the dialog gives CLOSED_OPTION and falls through
        // to -1.
        switch (JOptionPane.showConfirmDialog(parent, message, title, buttonsType, optionType)) {
            case JOptionPane.OK_OPTION:
                return 0;

            case JOptionPane.CANCEL_OPTION:
                return 1;
        }

        return -1;
    }
}
