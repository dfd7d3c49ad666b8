/*
 * Event carrying a changed key, its previous value and the map it belongs to, dispatched to
 * ValueChangeEventHandler.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.ui.common.event.Event;

public class ValueChangeEvent extends Event<ValueChangeEventHandler> {
    private Key<?> key;
    private Object oldValue;
    private ValueMap valueMap;

    public ValueChangeEvent(Key<?> key, Object oldValue, ValueMap valueMap) {
        this.key = key;
        this.oldValue = oldValue;
        this.valueMap = valueMap;
    }

    public Key<?> getKey() {
        return key;
    }

    public Object getOldValue() {
        return oldValue;
    }

    /**
     * The new value is read from the map on each call, so it reflects the map at call time, not at
     * event creation.
     */
    public Object getValue() {
        return valueMap.getValue(getKey());
    }

    public ValueMap getValueMap() {
        return valueMap;
    }

    @Override
    public void dispatch(ValueChangeEventHandler handler) {
        handler.valueChanged(this);
    }
}
