/*
 * Defines a string "default" key on top of KeyModel and reports no described key, since getKey
 * returns null.
 */
package com.cysalix.rflow.core.app.base;

import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.resource.Messages;

public class StrKeyModel extends KeyModel {
    protected static final StrKey KEY_DEFAULT =
            StrKey.builder("default", Messages.getString("Node.builder.key.default")).build();

    @Override
    public Key<?> getKey() { return null; }
}
