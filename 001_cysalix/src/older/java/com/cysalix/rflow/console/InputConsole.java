/*
 * Command input pane built on CodingTextPane: keeps the CommandReceiver it is given and calls
 * setIntend(false) once at construction.
 */
package com.cysalix.rflow.console;

import com.cysalix.rflow.CommandReceiver;
import com.cysalix.rflow.tool.CodingTextPane;

public class InputConsole extends CodingTextPane {

    private CommandReceiver receiver;

    public InputConsole(CommandReceiver receiver) {
        this.receiver = receiver;
        setIntend(false);
    }

}
