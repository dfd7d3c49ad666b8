/*
 * Holds a free-form command string for a node, returns it with a trailing newline, and derives a
 * short default title from it.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.node.AbstractNodeModel;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.util.ObjectUtilities;

public class FreeNodeModel extends AbstractNodeModel {

    /**
     * コマンド文字列
     */
    public String command = "";

    public FreeNodeModel(){
        super();
    }

    public FreeNodeModel(String title, String command){
        super();
        setTitle(title);
        // A null command leaves the empty default in place.
        if(command != null){
            this.command = command;
        }
    }

    private FreeNodeModel(FreeNodeModel model){
        super(model);
        this.command = new String(model.command);
    }

    public String getCommand() {
        // Adds a newline only when one is missing: x <- 1 gets one appended, while text that
        // already ends in a newline is returned unchanged.
        if (!command.endsWith("\n")) {
            return command + "\n";
        }
        return command;
    }

    @Override
    protected String getDefaultTitle() {
        // Newlines become spaces, and text over 10 characters is cut to 10 plus "..."; plot(x) and
        // summary(x) on two lines give plot(x) su...
        String omitted = command.replaceAll("\n", " ");
        if (omitted.length() > 10) {
            omitted = omitted.substring(0, 10) + "...";
        }
        return omitted;
    }
    
    public NodeModel copy() {
        return new FreeNodeModel(this);
    }
    
    public boolean equals(Object obj) {
        if(obj instanceof FreeNodeModel){
            FreeNodeModel fnm = (FreeNodeModel) obj;
            // Equal only when the base fields match and the command strings match.
            return super.equals(fnm) && ObjectUtilities.equals(command, fnm.command);
        }else{
            return false;
        }
    }

}
