/*
 * Produces a description for a referred key, its value and the map holding it.
 */
package com.cysalix.rflow.core.common.keyvalue;

public interface DescriptionProvider {

	public String getDescription(Key<?> referredKey, Object referredValue, ValueMap referredValues);

}
