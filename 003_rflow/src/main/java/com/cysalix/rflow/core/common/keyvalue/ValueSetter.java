/*
 * Single-method callback that takes a key and the value to assign to it.
 */
package com.cysalix.rflow.core.common.keyvalue;

public interface ValueSetter {
    void setValue(Key<?> key, Object value);
}
