/*
 * Implemented by catalog entries that emit R code modifying a named data frame.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.base.ConfigException;

@Deprecated
public interface RAddColumnEntry {

    String getScript(String dataName) throws ConfigException;
}
