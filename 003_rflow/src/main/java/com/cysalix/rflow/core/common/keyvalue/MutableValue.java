/*
 * Contract for values that send change events to registered handlers, group changes between
 * beginValueChange and endValueChange, and link to a parent. getParent climbs that parent chain to
 * the nearest ancestor of a given type.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.ui.common.event.ChangeEventHandler;

/**
 * 可變數據物件的事件介面。<br>
 * 可自己控制變化事件的發送邏輯，在可變數據物件發生資料變化時，呼叫beginValueChange()和endValueChange()
 * 可暫時避免發送變化事件，待緊接著的下一次beginValueChange()可綜合前一次的資料變化形成最後的變化
 * 事件結果(變化前、後資料物件和變化由來(ChangeEvent))
 */
public interface MutableValue {
	boolean containsChangeEventHandler(ChangeEventHandler handler);
	
	void addChangeEventHandler(ChangeEventHandler handler);
	
	void removeChangeEventHandler(ChangeEventHandler handler);
	
	void beginValueChange();
	
	void endValueChange();
	
	Object getValueParent();
	
	void setValueParent(Object valueParent);
	
	/**
	 * 取得指定型別祖先領域資料
	 */
	public static <T> T getParent(MutableValue mutableValue, Class<T> clazz){
		Object parent = mutableValue.getValueParent();
		// The starting value itself is never tested. The climb stops with null at a parent that is
		// neither the wanted type nor a MutableValue.
		while(parent !=null){
			if(clazz.isInstance(parent)){
				return clazz.cast(parent);
			}else if(parent instanceof MutableValue){
				parent = ((MutableValue)parent).getValueParent();
			}else {
				return null;
			}
		}
		return null;
	}
}
