/*
 * A WidgetNode whose growth flags, height, width and minimum width come straight from its Key.
 * Label position and key links combine the node's own settings with the key's. The KeyWidget class
 * is null from the one-argument constructor and can be set later, and setKeyWidgetClass returns
 * the node for chaining.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.ui.common.keyvalue.KeyWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * 將Key定義加上KeyWidget的樹狀結構節點
 */
public class KeyWidgetNode extends WidgetNode {
	private Key<?> key;
	private Class<? extends KeyWidget> keyWidgetClass;
	
	public KeyWidgetNode(Key<?> key) { 
		this(key, null);
	}
	
	public KeyWidgetNode(Key<?> key, Class<? extends KeyWidget> keyWidgetClass) {
		this.key = key;
		this.keyWidgetClass = keyWidgetClass;
	}
	
	public Key<?> getKey() { 
		return key;
	}
	
	@Override public boolean isGrowY() { 
		return key.isGrowY();
	}
	
	@Override public int getHeight() {
		return key.getHeight();		
	}
	
	@Override public boolean isGrowX() {
		return key.isGrowX();
	}
	
	@Override public int getMinWidth() {
		return key.getMinWidth();
	}
	
	@Override public int getWidth() {
		return key.getWidth();
	}
	
	@Override public String getLabelPosition() {
		// A label position set on the node itself wins; the key's position applies only when the
		// node's is null.
		String position = super.getLabelPosition();
		
		if(position != null) {
			return  position;
		}
		
		return key.getLabelPosition();
	}
	
	@Override public boolean isKeyLink() {
		return key.isKeyLink() || super.isKeyLink();
	}
	
	@SuppressWarnings("unchecked")
	@Override public List<KeyLink> getKeyLinks() {
		// When both carry links, a new list holds the key's links first and then the node's, so
		// neither source list is added to.
		if(key.isKeyLink() && super.isKeyLink()) {
			List<KeyLink> result = new ArrayList<KeyLink>(key.getKeyLinks());
			result.addAll(super.getKeyLinks());
			return result;
		}
		else if(key.isKeyLink()) {
			return key.getKeyLinks();
		}
		else {
			return super.getKeyLinks();
		}
	}
	
	public KeyWidgetNode setKeyWidgetClass(Class<? extends KeyWidget> keyWidgetClass) {
		this.keyWidgetClass  = keyWidgetClass;
		return this;
	}
	
	public Class<? extends KeyWidget> getKeyWidgetClass() {
		return this.keyWidgetClass;
	}
}
