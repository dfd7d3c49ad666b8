package com.cysalix.rflow.core.app.r.console;

/**
 * Receives a text message which is written in Console.
 */
public interface ConsoleListener {

    /**
     * Called when some message is written in Console. 
     * @param message the written text
     * @param type whether this message is from R or is a commandline instructed by user, etc..
     */
    public void append(String message, ElementType type);
}
