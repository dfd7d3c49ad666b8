/*
 * Turns hierarchy events into two hooks for subclasses to override: one called when the source
 * component becomes displayable, one when it stops being displayable. Events without the
 * displayability flag are ignored.
 */
package com.cysalix.rcommons.ui.common;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

public class DisplayableListener implements HierarchyListener{
	protected void didBecomeDisplayable(){}
	protected void didBecomeUndisplayable(){}

	public void hierarchyChanged(HierarchyEvent e) {
		if(!isDisplayablityChanged(e))return;
		Component c = e.getComponent();
		if(c == null)return;
		if(c.isDisplayable()){
			didBecomeDisplayable();
		}else{
			didBecomeUndisplayable();
		}
	}
	
	public static boolean isFlagOn(HierarchyEvent e, int flag){
		// True only when every bit of flag is set in the event's change flags.
		return (e.getChangeFlags() & flag) == flag;
	}
	
	public static boolean isDisplayablityChanged(HierarchyEvent e){
		return isFlagOn(e, HierarchyEvent.DISPLAYABILITY_CHANGED);
	}
}
