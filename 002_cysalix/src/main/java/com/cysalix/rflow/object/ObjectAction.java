/*
 * Contract for a named command that checks, then runs on, a selection of RObjects.
 */
package com.cysalix.rflow.object;

public abstract class ObjectAction {

	public abstract String getActionName();

	public abstract boolean isActionEnable(RObject[] robj);

	public abstract void action(RObject[] robj);
}
