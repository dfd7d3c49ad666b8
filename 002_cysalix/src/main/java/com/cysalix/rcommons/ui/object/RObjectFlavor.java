package com.cysalix.rcommons.ui.object;

import com.cysalix.rcommons.r.RObject;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.List;

/**
 * Represents a list of RObjects being transfered as a Transferable.
 */
public class RObjectFlavor extends DataFlavor {

	/** The singleton instance of this data flavour */
	private static final RObjectFlavor instance = new RObjectFlavor();
	
	/**
	 * Object creation is solely handled by the getInstance method
	 */
	private RObjectFlavor() {
	
		// The representation class is RObject even though the transferred data is a List of
		// RObjects; callers must use get() to cast it.
		super(RObject.class, "RObject");
	}
	
	/**
	 * Return the instance of this DataFlavor.
	 *
	 * @return The instance.
	 */
	public static RObjectFlavor getInstance() {
		return instance;
	}
	
	/**
	 * Check if the transferable contains this data flavour.
	 * 
	 * @param transferable The transferable to check.
	 * @return Indicates of this data flavour is supported.
	 */
	public static boolean isSupported(Transferable transferable) {
		return transferable.isDataFlavorSupported(getInstance());
	}
	
	/**
	 * If this object can be transfered, this method will retrieve
	 * then transfered data.
	 * 
	 * @param transferable The transferable containing the data.
	 * @return The list of R objects or null if this data flavour is not present.
	 */
	@SuppressWarnings("unchecked")
	public static List<RObject> get(Transferable transferable) {
		
		if (!isSupported(transferable)) {
			return null;
		}
		
		try {
			// Any failure while reading the data, including a changed or vanished transfer, is
			// reported as null, the same as an unsupported flavor.
			return (List<RObject>)transferable.getTransferData(getInstance());
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns the first transferred object, or null when the flavor is missing, the data cannot be
	 * read or the list is empty.
	 */
	public static RObject getObject(Transferable transferable) {
		List<RObject> list = get(transferable);
		if (list != null && !list.isEmpty()) {
			return list.get(0);
		}
		return null;
	}
}
