/*
 * Node model whose R code is free text. getCommand always ends the text with a newline.
 * getCommandObject splits that text into one BasicCommand per sentence found by
 * RCommand.parseToNodes, or falls back to a single command when parsing returns null. The default
 * title is the first ten characters, with newlines shown as spaces.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.RCommand;
import com.cysalix.rflow.console.BasicCommand;
import com.cysalix.rflow.console.Command;
import com.cysalix.rflow.exception.IncompatibleCommandException;
import com.cysalix.rflow.node.AbstractNodeModel;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.SentenceInfo;

/**
 * 自由入力ノードのモデルクラス。
 */
public class FreeNodeModel extends AbstractNodeModel{
    /**
     * Starts empty, so a new model's getCommand returns just "\n".
     */
    private String command = "";

    public FreeNodeModel(){
    }

    public FreeNodeModel(String command){
        this.command = command;
    }

    private FreeNodeModel(FreeNodeModel model){
        this.command = model.command;
    }

    @Override
    public String getCommand(){
        // For example, "x <- 1" is returned as "x <- 1\n", and text already ending in a newline is
        // returned unchanged.
        if(!command.endsWith("\n")){
            return command + "\n";
        }else{
            return command;
        }
    }

    @Override
    public Command getCommandObject(){
        SentenceInfo[] infos = RCommand.parseToNodes(getCommand());
        if(infos == null) return new BasicCommand(getCommand(), false);
        BasicCommand[] commands = new BasicCommand[infos.length];
        for(int i=0;i<commands.length;i++){
            commands[i] = new BasicCommand(infos[i].getLine(),false);
        }
        return new BasicCommand(commands);
    }

    @Override
    public void setCommand(String command) throws IncompatibleCommandException{
        this.command = command;
    }

    @Override
    public String getDefaultTitle(){
        // For example, "a <- 1\nb <- 2" becomes "a <- 1 b <- 2", which is 13 characters, so the
        // title is "a <- 1 b <...".
        final String omitted = command.replaceAll("\n", " ");
        if(omitted.length()>10)
            return omitted.substring(0, 10) + "..."; //$NON-NLS-1$
        return omitted;
    }

    @Override
    public NodeModel copy(){
        return new FreeNodeModel(this);
    }

    @Override
    public int hashCode(){
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj){
        // Equality is left to the base class, with the added rule that the other object must also
        // be a FreeNodeModel.
        if(obj instanceof FreeNodeModel){
            return super.equals(obj);
        }
        return false;
    }
}
