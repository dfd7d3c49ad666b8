package com.cysalix.rflow.node;

import com.cysalix.rflow.console.Command;
import com.cysalix.rflow.exception.IncompatibleCommandException;
import com.cysalix.rflow.flow.rendering.NodeRenderInterface;

/**
 * Node behaviour built around an R command string.
 */
public interface NodeModel extends NodeRenderInterface
{
    String getCommand();

    Command getCommandObject();

    /**
     * Similar to getCommand, but used to output to the console.
     */
    String getAllCommand();

    /**
     * this method returns command which appended to the end of '\n' if it is
     * not appended.
     * 
     * @return command ends with line separator.
     */
    String getCommandNewline();

    void setCommand(String command) throws IncompatibleCommandException;

    String getDefaultTitle();

    boolean isEditable();

    boolean isSubflow();

    boolean isOpenSubflow();

    /**
     * returns <code>true</code> if this NodeModel represents R command.
     * 
     * @return <code>true</code> if this model represents R command.
     */
    boolean hasCommand();

    /**
     * copy and fullCopy differ only where an implementation overrides fullCopy.
     */
    NodeModel copy();

    NodeModel fullCopy();
}
