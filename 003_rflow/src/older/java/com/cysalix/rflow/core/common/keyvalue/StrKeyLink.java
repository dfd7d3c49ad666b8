/*
 * Links a condition to the value of one key, which is named by its id and compared against a fixed
 * set of strings.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * キー値リンクの簡易実装。
 * キーの値が指定された値のいずれかになっていればtrueを返す。
 * 
 * @see KeyLink
 */
public class StrKeyLink extends KeyLink {
    private String id;
    private Set<String> values;

    public StrKeyLink(Key key, String myValue, String... values) {
        this(key.getId(), myValue, values);
    }

    public StrKeyLink(String id, String myValue, String... values) {
        // myValue is passed to super as the link's own id, while the watched key's id is kept in
        // this class's id field.
        super(myValue);
        this.id = id;
        // Duplicate values collapse in the set.
        this.values = Sets.newHashSet(values);
    }

    @Override
    public boolean contains(String id) {
        return this.id.equals(id);
    }

    @Override
    public boolean accept(ValueMap map) {
        Key key = map.getKey(id);
        // A key missing from the map rejects the link; a value of another type never matches the
        // set of strings.
        if (key == null) {
            return false;
        }
        return values.contains(map.getValue(key));
    }
}
