/*
 * Holds a set of Swing actions and copies them, with keystroke bindings taken from each action's
 * ACCELERATOR_KEY value, into components. createInputMap builds those bindings on demand by
 * mapping each accelerator to its action key. The install methods either replace a component's
 * maps with this map and a fresh input map, or merge both into the maps the component already has.
 * uninstallActions takes the actions and bindings out again.
 */
package com.cysalix.rcommons.ui.common;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class Actions extends ActionMap{
	/**
	 * This one event, with this map as its source, is passed to every action that doAction runs.
	 */
	private ActionEvent event = new ActionEvent(this, 0, "");
	
	public void doAction(Object key){
		Action action = get(key);
		// A key with no action is ignored silently.
		if(action == null)return;
		action.actionPerformed(event);
	}
	
	public void installActions(JComponent component, boolean replace){
		installActions(component, replace, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	public void installActions(JComponent component, boolean replace, int condition){
		if(replace){
			// Replace mode installs this very object as the component's action map, so later
			// changes to this map show up in the component.
			component.setActionMap(this);
			component.setInputMap(condition, createInputMap());
		}else{
			installActions(component.getActionMap());
			installToInputMap(component.getInputMap(condition));
		}
	}
	
	public void installAction(Object key, JComponent component, int condition){
		Action action = get(key);
		component.getActionMap().put(key, action);
		KeyStroke accKey = (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
		if(accKey != null){
			component.getInputMap(condition).put(accKey, key);
		}
	}
	
	public void installActions(ActionMap actionMap){
		for(Object key : keys()){
			actionMap.put(key, get(key));
		}
	}
	
	public void installAcceleratorKeys(JComponent component, int condition, Object... keys){
		InputMap im = component.getInputMap(condition);
		for(Object key : keys){
			Action action = get(key);
			KeyStroke accKey = (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
			if(accKey != null){
				im.put(accKey, key);
			}
		}
	}
	
	public void uninstallActions(JComponent component){
		ActionMap am = component.getActionMap();
		for(Object key : keys()){
			am.remove(key);
		}
		// getInputMap() with no argument returns the WHEN_FOCUSED map, so bindings are removed
		// only from that map.
		InputMap im = component.getInputMap();
		InputMap myIm = createInputMap();
		KeyStroke[] keys = myIm.keys();
		if(keys != null){
			for(KeyStroke key : keys){
				im.remove(key);
			}
		}
	}
	
	public InputMap createInputMap(){
		InputMap im = new InputMap();
		// allKeys also includes keys from parent maps, so the accelerators of inherited actions
		// are bound too.
		for(Object key : allKeys()){
			Action action = get(key);
			KeyStroke k = (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
			if(k != null){
				im.put(k, key);
			}
		}
		return im;
	}

	public void installToInputMap(InputMap map){
		InputMap myIm = createInputMap();
		KeyStroke[] keys = myIm.keys();
		if(keys != null){
			for(KeyStroke key : keys){
				// An entry already present for the same keystroke is overwritten.
				map.put(key, myIm.get(key));
			}
		}
	}
}
