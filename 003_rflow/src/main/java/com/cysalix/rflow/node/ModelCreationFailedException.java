/*
 * Checked exception that NodeModelController.createModel declares when a model cannot be built.
 */
package com.cysalix.rflow.node;

public class ModelCreationFailedException extends Exception {
}
