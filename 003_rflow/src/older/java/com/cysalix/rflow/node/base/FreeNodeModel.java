/*
 * Model of a free-script node holding its R script in the public command field; the copy
 * constructor carries the command and what the superclass copies. getCommand hands the script out
 * newline-terminated and the default title is a short one-line preview of it.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.node.AbstractNodeModel;
import com.cysalix.rflow.node.NodeModel;

/**
 * Model for Free Node.
 */
public class FreeNodeModel extends AbstractNodeModel {

    /** free script command */
    public String command = "";

    public FreeNodeModel() {
    }
    
    public FreeNodeModel(String title, String command) {
        setTitle(title);
        this.command = command;
    }

    /** copy */
    private FreeNodeModel(FreeNodeModel model) {
        super(model);
        this.command = model.command;
    }
    
    public String getCommand() {
        // For example "x <- 1" is returned as "x <- 1\n"; the field itself is not changed.
        if (!command.endsWith("\n")) {
            return command + "\n";
        }
        return command;
    }
    
    @Override
    protected String getDefaultTitle() {
        // Newlines become spaces and anything past 10 characters becomes "...", so
        // "print(x)\nplot(y)" gives "print(x) p...".
        String omitted = command.replaceAll("\n", " ");
        if (omitted.length() > 10) {
            omitted = omitted.substring(0, 10) + "...";
        }
        return omitted;
    }

    @Override
    public NodeModel copy() {
        return new FreeNodeModel(this);
    }

    public int hashCode() {
        return super.hashCode();
    }

    public boolean equals(Object obj) {
        // Only another FreeNodeModel can be equal; the comparison itself is the superclass's.
        if (obj instanceof FreeNodeModel) {
            return super.equals(obj);
        }
        return false;
    }
    
}
