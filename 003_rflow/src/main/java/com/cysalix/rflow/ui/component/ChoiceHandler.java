/*
 * Declares a callback that takes a message and option codes and returns an int choice, using the
 * constants defined here.
 */
package com.cysalix.rflow.ui.component;

public interface ChoiceHandler {
    int QUESTION_MESSAGE = 0;
    int ERROR_MESSAGE = 1;
    int WARNING_MESSAGE = 2;

    int OK_CANCEL_OPTION = 0;
    int OK_OPTION = 0;
    int CANCEL_OPTION = 1;

    int makeChoice(String message, int messageType, int optionType);
}
