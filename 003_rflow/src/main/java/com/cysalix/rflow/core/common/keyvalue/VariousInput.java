/*
 * ValueMap used as a one-of choice: at most one key holds a non-null value, and that key is the
 * selected one. Keys must be StrKey or ValueMapKey, so the selected value is a string or a nested
 * ValueMap. Reads take the first non-null entry in iteration order, and when every entry is null
 * they re-initialise to the first key's default.
 */
package com.cysalix.rflow.core.common.keyvalue;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class VariousInput extends ValueMap {

    public VariousInput() {
    }

    public VariousInput(Key<?>... keys) {
        for (Key<?> key : keys) {
            // The check runs before registration, so a bad key leaves the map without keys.
            if (!((key instanceof StrKey) || (key instanceof ValueMapKey))) {
                throw new IllegalArgumentException("key must be StrKey or ValueMapKey");
            }
        }

        registerKeys(keys);
        init();
    }

    private void init() {
        // Needs at least one key; with an empty key set, next() throws NoSuchElementException.
        Key<?> firstKey = keySet().iterator().next();

        for (Key<?> key : keySet()) {
            if (key == firstKey) {
                putValue(key, key.getDefaultValue());
            } else {
                putValue(key, null);
            }
        }
    }

    public Key<?> getSelectedKey() {
        for (Map.Entry<Key<?>, Object> entry : entrySet()) {
            if (entry.getValue() != null) {
                return entry.getKey();
            }
        }
        // Reading when every value is null restores the first key's default, so the getter can
        // change state.
        init();
        return keySet().iterator().next();
    }

    public Object getSelectedValue() {
        for (Map.Entry<Key<?>, Object> entry : entrySet()) {
            if (entry.getValue() != null) {
                return entry.getValue();
            }
        }
        init();
        return getValue(keySet().iterator().next());
    }

    public String getSelectedKeyString() {
        return getSelectedKey().getId();
    }

    @Override
    public boolean isEmpty() {
        if (isStringValue()) {
            return StringUtils.isEmpty((String) getSelectedValue());
        } else {
            ValueMap vmp = (ValueMap) getSelectedValue();
            if (vmp == null) {
                return true;
            } else {
                // A nested map counts as empty when its string form is empty.
                return StringUtils.isEmpty(vmp.toString());
            }
        }
    }

    public void switchValueTo(Key<?> key) {
        if (getSelectedKey().equals(key)) {
            return;
        }
        // Switching to a string key carries the current value's text over; for example, a selected
        // map printing "x=1" becomes the string "x=1". Other keys start from their default.
        if (key instanceof StrKey) {
            setSelectedValue(key, getSelectedValue().toString());
        } else {
            setSelectedValue(key, key.getDefaultValue());
        }
    }

    /**
     * Every other key is nulled so that only one selection remains.
     */
    public void setSelectedValue(Key<?> key, Object value) {
        for (Key<?> k : keySet()) {
            if (k.equals(key)) {
                putValue(k, value);
            } else {
                putValue(k, null);
            }
        }
    }

    public boolean isStringValue() {
        return (getSelectedKey() instanceof StrKey) ? true : false;
    }

    public void clear() {
        init();
    }

    @Override
    public String toString() {
        return getSelectedValue().toString();
    }

}
