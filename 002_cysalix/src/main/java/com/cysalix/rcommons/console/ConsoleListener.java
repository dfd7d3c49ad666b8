/*
 * Receives console text to append, tagged with its ElementType.
 */
package com.cysalix.rcommons.console;

public interface ConsoleListener {
	public void append(String s, ElementType type);
}
