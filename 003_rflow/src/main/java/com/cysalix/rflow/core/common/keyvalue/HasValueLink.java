/*
 * A deprecated interface that names value links and gives the key for each name.
 */
package com.cysalix.rflow.core.common.keyvalue;

@Deprecated
public interface HasValueLink {

	public String[] getValueLinkNames();

	public Key<?> getValueLinkKey(String linkName);
}
