/*
 * Stores Swing actions in an ActionMap under the toString of enum keys, and builds an InputMap
 * binding each listed action's accelerator to that same key.
 */
package com.cysalix.rflow.util;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;

public class AbstractActionManager<E extends Enum> extends ActionMap {
	public Action getAction(String key) {
		return get(key);
	}
	
	public Action getAction(E key) {
		return getAction(getActionKey(key));
	}
	
	public void putAction(String key, Action action) {
		put(key, action);
	}
	
	public void putAction(E key, Action action) {
		putAction(getActionKey(key), action);
	}
	
	public String getActionKey(E key) {
		return key.toString();
	}
	
	public InputMap getInputMap(E[] keys) {
		InputMap map = new InputMap();
		
		for (E action : keys) {
			// Each listed key needs a stored action here; actions without an accelerator are left
			// out of the map.
			KeyStroke keyStroke = (KeyStroke)getAction(action).getValue(Action.ACCELERATOR_KEY);
			
			if (keyStroke != null) map.put(keyStroke, getActionKey(action));
		}
		
		return map;
	}
}
