/*
 * Factory methods for two ERROR-level messages, each a BasicValueError tied to the given key with
 * a localized text.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.resource.Messages;

public class ValueErrors {
    public static final ValueError required(Key<?> key) {
        return new BasicValueError(ValueError.ERROR, Messages.getString("Error.required"), key);
    }

    public static final ValueError rSyntax(Key<?> key) {
        return new BasicValueError(ValueError.ERROR, Messages.getString("Error.rsyntax"), key);
    }
}
