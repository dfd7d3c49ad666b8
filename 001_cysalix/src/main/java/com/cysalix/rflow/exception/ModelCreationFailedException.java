/*
 * Checked exception type with no fields or constructors of its own.
 */
package com.cysalix.rflow.exception;

public class ModelCreationFailedException extends Exception {
}
