/*
 * A deprecated interface for something that holds a single input string.
 */
package com.cysalix.rflow.core.common.keyvalue;

@Deprecated
public interface HasInput {

	public void setInput(String value);

	public String getInput();
}
