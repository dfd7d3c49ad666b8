/*
 * A string-keyed HashMap of arbitrary objects with no added behavior, marked deprecated.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import java.util.HashMap;

@Deprecated
public class KeyWidgetProperties extends HashMap<String, Object>
{

    public KeyWidgetProperties()
    {
        super();
    }
}
