/*
 * Checked exception that carries a caller-supplied message about an invalid option.
 */
package com.cysalix.rflow.exception;

public class InvalidOptionException extends Exception {
	public InvalidOptionException(String cause) {
		super(cause);
	}
}
