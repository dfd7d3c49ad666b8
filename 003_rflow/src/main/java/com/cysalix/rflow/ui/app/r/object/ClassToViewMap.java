/*
 * Declares a lookup from a class-name string to a list of view types.
 */
package com.cysalix.rflow.ui.app.r.object;

import java.util.List;

@Deprecated
public interface ClassToViewMap
{
    String RCLASS_UNKNOWN="";

    List<Class<? extends RObjectTypeView>> get(String rclass);
}
