/*
 * Single-method check that receives a key, its value and the context in which it may record
 * errors.
 */
package com.cysalix.rflow.core.common.keyvalue;

public interface Validator {
    void validate(Key<?> key, Object value, ValidationContext context);
}
