package com.cysalix.rflow.core.app.r.console;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RClient;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.base.SentenceInfo;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for working with text commands.
 */
public class CommandUtility {
    
    /**
     * Parses the input text and splits it into one command per sentence.
     * Falls back to a single command holding the whole text when nothing could be parsed.
     */
    public static Command getLineSeparatedCommand(RClient client, String text){

        // Blank input still yields one command holding a single newline, so the console can echo
        // an empty line.
        if (StringUtils.isBlank(text))
            return new BasicCommand("\n");
        
        SentenceInfo[] sentenceInfos = client.parseToNodes(text, true);
        
        // When the parser returns nothing, the whole text runs as one command.
        if (sentenceInfos==null || sentenceInfos.length==0)
            return new BasicCommand(text);

        BasicCommand[] commands = new BasicCommand[sentenceInfos.length]; 
            
        for (int i=0; i< commands.length; i++) {
            SentenceInfo sentenceInfo = sentenceInfos[i];
            // When a sentence has source text, that text is used both as the command and its
            // display form; otherwise the parsed line is used with no display text.
            if (sentenceInfo.getSrcLine()==null)
                commands[i] = new BasicCommand(sentenceInfo.getLine(), sentenceInfo.isComment(), null);
            else
                commands[i] = new BasicCommand(sentenceInfo.getSrcLine(), sentenceInfo.isComment(), sentenceInfo.getSrcLine());
        }
            
        // The per-sentence commands are wrapped in one parent so they can be queued as a single
        // unit.
        return new BasicCommand(commands);
    }

    /**
     * Return the last line of commands.
     */
    public static String getLastCommand(String command){
        Command compoundCommand = CommandUtility.getLineSeparatedCommand(R.client(), command);
        // A parsed result with several sentences has no text of its own, so the last child is used
        // instead.
        if (compoundCommand.hasCommand()){
            return compoundCommand.getCommand();
        }
        else if (compoundCommand.getCommandCount()>0){
        	return compoundCommand.getCommands()[compoundCommand.getCommandCount()-1].getCommand();
        }
        // Returned when the parse gives a parent with no children.
        return "";
    }

    /**
     * Return a concatenated string of commands.
     */
    public static String getString(Command command, boolean display){
        StringBuilder ret = new StringBuilder();
        getString(ret, command, display);
        return ret.toString();
    }

    private static void getString(StringBuilder stb, Command command, boolean display){
        
        // Children are written first, in order, and then the command's own text, matching the
        // order in which the receiver runs them.
        Command[] subCommands = command.getCommands();
        if (subCommands!=null){
            for (Command c: subCommands){
            	getString(stb, c, display);
            }
        }
        
        if (command.hasCommand())
            stb.append(RUtility.appendNewLine((display ? command.getDisplayCommand() : command.getCommand())));
    }
    /**
     * Returns a listener that fires an item structure change on the client
     * whenever a command finishes.
     */
    public static CommandListener objectUpdateListener(final RClient client){
        
        return new CommandAdapter(){
            @Override
            public void commandFinished(Command command){
            	client.fireItemStructureChanged();
            }
        };
    }
    
    /**
     * Copies the command listeners of the source command and all its sub commands to the target command.
     */
    public static void copyCommandListeners(Command sourceCommand, Command targetCommand) {
    	//first, call recursively
        Command[] subCommands = sourceCommand.getCommands();
        // Every listener found anywhere in the source tree ends up on the single target command,
        // children first.
        if (subCommands!=null) {
            for (Command c: subCommands){
            	copyCommandListeners(c, targetCommand);
            }
        }
        //get CommandListeners from source
        List<CommandListener> listeners = sourceCommand.getCommandListeners();
        //add CommandListeners to targetCommand
        if (listeners != null){
        	for (CommandListener listener : listeners) {
        		targetCommand.addCommandListener(listener);
			}
        }
	}
}
