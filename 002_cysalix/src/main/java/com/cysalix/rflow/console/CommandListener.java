/*
 * Callbacks a command fires to its registered listeners on start, finish, cancel and error.
 */
package com.cysalix.rflow.console;

public interface CommandListener {

    public void commandStart(Command c);

    public void commandFinished(Command c);

    public void commandCanceled(Command c);

    public void errorOccurred(Command c);
}
