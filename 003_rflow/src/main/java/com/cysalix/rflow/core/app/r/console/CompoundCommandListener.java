/*
 * Fans each of the five command events out to every registered listener in registration order,
 * letting one listener slot on a command serve several observers.
 */
package com.cysalix.rflow.core.app.r.console;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards command events to all registered listeners.
 */
public class CompoundCommandListener implements CommandListener {

	private List<CommandListener> listeners = new ArrayList<CommandListener>();
	
	public void addCommandListener(CommandListener l){
	    // Duplicates are kept, so a listener added twice is notified twice per event.
	    listeners.add(l);
	}
	public void removeCommandListener(CommandListener l){
	    // Removes only the first matching entry, leaving any duplicate registered.
	    listeners.remove(l);
	}
	public void commandStart(Command command){
	    for(CommandListener l : listeners)
	        l.commandStart(command);
	}
	public void commandFinished(Command command){
		for(CommandListener l : listeners)
			l.commandFinished(command);
	}
	public void commandCanceled(Command command){
		for(CommandListener l : listeners)
			l.commandCanceled(command);
	}
    public void errorOccurred(Command command){
    	for(CommandListener l : listeners)
    		l.errorOccurred(command);
    }
    public void commandDiscarded(Command command){
    	for(CommandListener l : listeners)
    		l.commandDiscarded(command);
    }
}
