/*
 * Base for actions on selected R objects, where subclasses supply the name, the enabled test and
 * the work. prepare stores the interface and selection that action(ActionEvent) later forwards,
 * and sets the displayed name, so it must run before the action fires. passCommand sends an R
 * command that carries an object update listener.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.console.BasicCommand;
import com.cysalix.rflow.core.app.r.console.CommandUtility;
import com.cysalix.rflow.ui.common.util.LoggableAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public abstract class RObjectAction extends LoggableAction {

	private RInterface r;
	private RObject[] robj;
	
	public abstract String getActionName();
	
	public abstract boolean isActionEnable(RObject[] selectedObjects);
	
	public abstract void action(RInterface r, RObject[] selectedObjects);
	
	/**
	 * A later call replaces the stored interface, selection and name.
	 */
	public void prepare(RInterface r, RObject[] robj) {
	    this.r = r;
	    this.robj = robj;
	    putValue(Action.NAME, getActionName());
	}
	
	public RObject[] getRobj() {
		return robj;
	}
	
	@Override
	public void action(ActionEvent e) {
		// Without an earlier prepare call, null interface and selection are forwarded.
		action(r, robj);	
	}
	
	@Override
	public String toString() {
	    return getActionName();
	}
	
	protected void passCommand(RInterface r, String command) {
		BasicCommand cmd = new BasicCommand(command);

		// Create Listener for update
		cmd.addCommandListener(CommandUtility.objectUpdateListener(r.client()));

		// Pass Command!!!
		r.receiver().passCommand(cmd);
	}
}
