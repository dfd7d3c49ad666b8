package com.cysalix.rflow.core.util;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Arguments of an R call as a flat list of names and values, ["name1", "value1", "name2",
 * "value2", ...], as RUtility.args and RUtility.function take them. An empty name makes a
 * positional argument.
 */
public class ArgsList extends ArrayList<String> {

    /**
     * The name goes first; pass an empty name to make the value positional.
     */
    public ArgsList add(String name, String value) {
        super.add(name);
        super.add(value);
        return this;
    }

    /**
     * @param nameAndValue names and values in turn
     */
    public ArgsList addAll(String... nameAndValue) {
        // The count must be even, or every later name and value pair is out of step.
        Collections.addAll(this, nameAndValue);
        return this;
    }
}
