/*
 * Base for actions whose runs are reported to a single logger shared by every instance.
 * actionPerformed calls prepareLog, then the logger if one is set, then the subclass's action.
 */
package com.cysalix.rcommons.ui.common;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public abstract class LoggableAction extends AbstractAction{
	private static ActionLogger logger;
	public static final String PARAMETER = "logparameter";

	public static void setLogger(ActionLogger log){
		logger = log;
	}

	public LoggableAction(){}
	public LoggableAction(String name){
		super(name);
	}

	public void doAction(){
		actionPerformed(new ActionEvent(this, 0, ""));
	}

	/**
	 * The parameter can be read under PARAMETER while prepareLog, the logger and the action run;
	 * the previous value is then put back.
	 */
	public void doAction(String param){
		Object old = getValue(PARAMETER);
		putValue(PARAMETER, param);
		actionPerformed(new ActionEvent(this, 0, ""));
		putValue(PARAMETER, old);
	}

	public void prepareLog(ActionEvent ev){
		// Override this for preparing log.
	}

	abstract public void action(ActionEvent ev);

	public void actionPerformed(ActionEvent ev){
		prepareLog(ev);
		if(logger != null){
			logger.logAction(this);
		}
		action(ev);
	}
}
