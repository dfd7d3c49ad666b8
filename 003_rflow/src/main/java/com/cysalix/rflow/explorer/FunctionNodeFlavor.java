/*
 * A single shared drag-and-drop flavor for function nodes: getInstance creates it on first call
 * and then returns that same object, and equals(DataFlavor) matches only that exact instance.
 */
package com.cysalix.rflow.explorer;

import java.awt.datatransfer.DataFlavor;
import java.lang.reflect.Array;

/**
 * A flavor class for transferring function nodes.
 *
 */
public class FunctionNodeFlavor extends DataFlavor {
	private static FunctionNodeFlavor instance;

	private FunctionNodeFlavor() {
		// Uses Array as the representation class and "FunctionNode" as the human-readable name
		// shown for the flavor.
		super(Array.class, "FunctionNode"); //$NON-NLS-1$
	}

	public static FunctionNodeFlavor getInstance() {
		if (instance == null) {
			instance = new FunctionNodeFlavor();
		}
		return instance;
	}

	@Override
	public boolean equals(DataFlavor that) {
		if (this == that) {
			return true;
		}
		return false;
	}
}
