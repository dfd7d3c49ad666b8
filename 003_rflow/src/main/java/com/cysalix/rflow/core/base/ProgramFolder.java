/*
 * Declares a public class with no fields or methods.
 */
package com.cysalix.rflow.core.base;

public class ProgramFolder {
}
