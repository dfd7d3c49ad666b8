/*
 * Checks whether a Transferable holds importable data and turns it into an object.
 */
package com.cysalix.rflow.core.common.keyvalue;

import java.awt.datatransfer.Transferable;

public interface ItemImporter {
	public boolean canImport(Transferable transferable);
	public Object importItem(Transferable transferable);
}
