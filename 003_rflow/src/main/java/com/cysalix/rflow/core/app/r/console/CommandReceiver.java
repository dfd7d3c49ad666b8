/*
 * Buffers incoming commands for a consumer that takes them one at a time. passCommand wraps text
 * or a command into a pack, attaches the registered listeners, raises the commandArrived flag and
 * wakes waiters. getCommand pulls the next command from the front pack, flattens it into the
 * commands queue with children ahead of their parent, and returns the first entry that has text,
 * finishing text-less containers along the way. The commandArrived flag is the shared signal read
 * by waitForCommand and isCommand, and it is cleared once both queues drain. Most methods
 * synchronize on the receiver, which is also the monitor used by waitFor and notifyAll.
 */
package com.cysalix.rflow.core.app.r.console;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

/**
 * Receives commands and holds them in queue. All queue access is synchronized.
 */
public class CommandReceiver {
    
    private String name;
    /**
     * Listeners are copied onto each pack when it is passed in, so a listener added later does not
     * reach packs already queued.
     */
    private List<CommandPackListener> listeners=new ArrayList<CommandPackListener>();

    /**
     * Holds the flattened commands of the current pack entry; it is always drained before the
     * packs are consulted again.
     */
    private Queue<Command>  commands     = new ArrayDeque<Command> ();
    private Queue<CommandPack> commandPacks = new ArrayDeque<CommandPack> ();
    /**
     * Set by passCommand and cleared only when both queues are found empty or hold nothing but
     * non-discardable packs.
     */
    private boolean commandArrived = false;
    /**
     * Cleared by dispose; after that waitForCommand hands back an empty command instead of queued
     * ones.
     */
    private boolean active = true;

    public CommandReceiver(String name){
        this.name = name;
    }
    
    public CommandReceiver createReceiver(String name){
        return new CommandReceiver(name);
    }
    
    public String getName(){
        return name;
    }
    
    /** Finishes and removes the leading commands and packs that have nothing left to run. */
    public synchronized void checkFinished(){
        // A container is queued after its children, so it reaches the head and is finished only
        // once every child has been taken.
        while (!commands.isEmpty() && !commands.peek().hasCommand()){
            Command command = commands.poll();
            command.finish();
        }
        // Packs are examined only when the flattened queue is empty, because those commands still
        // belong to the front pack.
        if (!commands.isEmpty())
            return;
        while (!commandPacks.isEmpty() && !commandPacks.peek().hasNext()){
            CommandPack pack = commandPacks.poll();
            pack.finish();
        }
        if (commandPacks.isEmpty())
            commandArrived = false;
    }
    
    /** Returns the next command, null if none has arrived, or an empty command when the receiver is inactive. */
    public synchronized BasicCommand waitForCommand() throws CommandBuildFailedException{
        
        // This check comes first, so with nothing arrived the result is null even for an inactive
        // receiver.
        if (!commandArrived)
            return null;
        
        if (!active)
            return new BasicCommand("");
        
        return getCommand();
    }
    
    /** Wait for arrival of a command while syncing */
    public synchronized void waitFor(){
        try {
            wait(50); //wake up periodically so the receiver state is rechecked
        }catch(InterruptedException  e){
            ;
        }
    }
    
    public synchronized BasicCommand getCommand() throws CommandBuildFailedException{
        Command command=null;
        
        //if there are available commands, take it.
        if (commands.isEmpty() && !commandPacks.isEmpty()){
            //get next command from sequence 
            while (!commandPacks.isEmpty()){
                // A null from nextCommand means the pack is exhausted, so it is finished and
                // removed and the next pack is tried.
                command = commandPacks.peek().nextCommand();
                if (command!=null)
                    break;

                CommandPack pack = commandPacks.poll();
                pack.finish();
            }

            if (command!=null){
                //get all leaf commands.
                addCommand(commands, command);
                // The recursive call now finds the queue non-empty and returns its first command
                // with text.
                return getCommand();
            }else{
                // Every pack was exhausted, so nothing is pending any more.
                commandArrived = false;
                return null;
            }
        }
        
        if (!commands.isEmpty())
            command = commands.poll();
        
        if (command==null)
            return null;

        // The flag drops before the last command is returned, so isCommand reports false while
        // that command is still being run.
        if (commands.isEmpty() && commandPacks.isEmpty())
            commandArrived = false;
        
        // Example: a pack yields compound C with children A and B, so the queue is A, B, C; two
        // calls return A and B, and the third finishes C and either recurses or returns null.
        if (!command.hasCommand()){
            command.finish();
            if (commandArrived)
                return getCommand();
            else
                return null;
        }else{
            // Commands that report text must be BasicCommand instances for this cast to succeed.
            return ((BasicCommand) command); 
        }
    }
    
    public synchronized boolean isCommand(){
        return commandArrived;
    }
    
    /** Return the first command without advancing the commandpack pointer */
    public synchronized Command checkNextCommand() throws CommandBuildFailedException{

        //if there are available commands, take it.
        if (!commands.isEmpty()){
            // Peeks only: the queue is scanned without removing anything.
            for (Command command : commands ){
                if (command.hasCommand()){
                    return command;
                }
            }
        }

        if (commandPacks.isEmpty())
            return null;
        
        Command command = null;
        // Only the first pack with a pending command is used; later packs are not looked at.
        for ( CommandPack pack : commandPacks ) {
            command = pack.checkNextCommand();
            if ( command != null)
                break;
        }
        if (command == null)
            return null;
        
        // Flattening into a throwaway queue leaves the real queue and the pack position untouched.
        Queue<Command> tmpQueue = new ArrayDeque<Command>();
        addCommand( tmpQueue, command );
        for ( Command comInQueue : tmpQueue){
            if (comInQueue.hasCommand())
                return comInQueue;
        }
        return null;
    }
    
    /**
     * Post-order walk: every sub-command is offered before the command that contains it, and a
     * null array marks a leaf.
     */
    private synchronized void addCommand(Queue<Command> targetCommands, Command command){

        Command[] subCommands = command.getCommands();
        if (subCommands!=null){
            for (int i=0; i< subCommands.length; i++){
                addCommand(targetCommands, subCommands[i]);
            }
        }
        targetCommands.offer(command);
    }
    
    public synchronized void passCommand(String command){
        passCommand(new BasicCommand(command));
    }
    
    public synchronized void passCommand(Command command){
        passCommand(new BasicCommandPack(command));
    }
    
    public synchronized void passCommand(CommandPack pack){

        for (CommandPackListener listener: listeners)
            pack.addCommandListener(listener);
        
        // The flag is raised and the pending event fired before the pack is queued; the lock keeps
        // consumers from seeing the gap.
        commandArrived = true;
        pack.fireCommandPending();
        commandPacks.offer(pack);
        // Wakes threads blocked in waitFor without waiting out their 50 ms timeout.
        notifyAll();
    }
    
    /** When the receiver is no longer active. */
    public void dispose(){
        // Finishing first means drained commands and packs get finish rather than discard.
        checkFinished();
        discardAllCommand();
        active = false;
    }
    
    /** Discards all queued commands and every discardable command pack. */
    public synchronized void discardAllCommand(){
        for(Command command:commands){
            command.discard();
        }
        commands.clear();

        for(Iterator<CommandPack> it= commandPacks.iterator(); it.hasNext(); ){
            CommandPack pack = it.next();
            // Packs that are not discardable stay queued, and the flag below stays true for them.
            if (pack.isDiscardable()){
                pack.discard();
                it.remove();
            }
        }
        commandArrived = !commandPacks.isEmpty();
        
    }

    public void addCommandPackListener(CommandPackListener listener){
        listeners.add(listener);
    }
    
    public void removeCommandPackListener(CommandPackListener listener){
        listeners.remove(listener);
    }
    
    /** Notify an arrival of a command */
    public synchronized void notifyReceiver(){
        // Lets another thread wake callers of waitFor, since it runs on the same monitor.
        notifyAll();
    }

}
