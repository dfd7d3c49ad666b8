/*
 * Groups child commands under a parent that has no text of its own, so a walk over getCommands
 * reaches the children while the group itself acts as a container that is finished once reached.
 */
package com.cysalix.rflow.core.app.r.console;

import java.util.Vector;

/**
 * Wraps many Commands as one command.
 */
public class CompoundCommand extends Command {

    private Vector<Command> commands = new Vector<Command>();
    
    public CompoundCommand(){}
    
    public CompoundCommand(Command parent){
        super();
        setParent(parent);
    }
    
    public boolean add(Command command){
        // Each added child takes this compound as its parent; the remove methods leave that parent
        // link as it is.
        command.setParent(this);
        return commands.add(command);
    }
    
    public void add(int pos, Command command){
        command.setParent(this);
        commands.add(pos, command);
    }

    public Command remove(int pos){
        return commands.remove(pos);
    }
    
    public boolean remove(Object command){
        return commands.remove(command);
    }
    
    @Override
    public boolean hasCommand(){
        return false;
    }

    @Override
    public String getCommand(){
        return null;
    }

    @Override
    public int getCommandCount(){
        return commands.size();
    }
    
    @Override
    public Command[] getCommands(){
        // Hands back a fresh array, so callers can walk it while the vector changes.
        return commands.toArray(new Command[0]);
    }
    
    @Override
    public boolean addToHistory(){
        return true;   
    }
}
