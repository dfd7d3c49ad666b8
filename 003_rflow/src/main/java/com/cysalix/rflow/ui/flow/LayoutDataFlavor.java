package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.core.flow.ViewLayout;

import java.awt.datatransfer.DataFlavor;

/**
 * Lazily creates and reuses one DataFlavor that identifies ViewLayout objects for data transfer,
 * under the name "ViewLayout".
 */
public class LayoutDataFlavor extends DataFlavor {

	private static LayoutDataFlavor instance;

	private LayoutDataFlavor() {
		super(ViewLayout.class, "ViewLayout");
	}

	public static LayoutDataFlavor getInstance() {
		if (instance == null) {
			instance = new LayoutDataFlavor();
		}
		return instance;
	}
}
