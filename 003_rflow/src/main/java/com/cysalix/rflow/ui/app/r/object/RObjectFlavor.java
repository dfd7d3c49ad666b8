/*
 * Defines the drag-and-drop flavors for groups of R objects: one shared flavor whose data is a
 * List of RObject, and a second flavor whose data is a Boolean telling whether names are full
 * paths. The static helpers read a Transferable through these flavors and return null or false
 * rather than throwing when a flavor is missing or reading fails.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.common.util.Utility;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.List;

public class RObjectFlavor extends DataFlavor {
	
	private static final RObjectFlavor instance = new RObjectFlavor();
	private static final DataFlavor fullPath = new RObjectFullPathFlavor();
	
	public static class RObjectFullPathFlavor extends DataFlavor {

		public RObjectFullPathFlavor() {
			super(RObjectFullPathFlavor.class, "RObjectFullPath");
		}
		
	}
	
	private RObjectFlavor() {
		super(RObject.class, "RObject");
	}
	
	public static RObjectFlavor getInstance() {
		return instance;
	}
	
	public static DataFlavor getFullPathFlavor() {
		return fullPath;
	}

	public static boolean isSupported(Transferable transferable) {
		return transferable.isDataFlavorSupported(getInstance());
	}
	
	public static List<RObject> get(Transferable transferable) {
		if (!isSupported(transferable)) return null;
	
		try {
			return Utility.cast(transferable.getTransferData(getInstance()));
		}
		catch (Exception e) {
			return null;
		}
	}
	
	public static RObject getObject(Transferable transferable) {
		List<RObject> list = get(transferable);
		if (list == null || list.isEmpty()) return null;
		return list.get(0);
	}

	/**
	 * Unlike getObject, this returns null for a list of two or more, so callers get a value only
	 * when exactly one object was transferred.
	 */
	public static RObject getOnlyObject(Transferable transferable) {
		List<RObject> list = get(transferable);
		if (list == null || list.size() != 1) return null;
		return list.get(0);
	}

	/**
	 * A missing flavor, a failed read and a null value all count as false.
	 */
	public static boolean isFullPath(Transferable transferable) {
		Boolean b = null;
		try {
			b = (Boolean)transferable.getTransferData(getFullPathFlavor());
		} catch (Exception e) {}
		return b == null ? false : b;
	}

}
