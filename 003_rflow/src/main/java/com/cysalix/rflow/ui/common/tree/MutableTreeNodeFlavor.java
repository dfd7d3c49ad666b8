/*
 * Singleton drag-and-drop data flavor with representation class Array and the presentable name
 * MutableTreeNode; getInstance returns that one instance.
 */
package com.cysalix.rflow.ui.common.tree;

import java.awt.datatransfer.DataFlavor;
import java.lang.reflect.Array;

public class MutableTreeNodeFlavor extends DataFlavor {
	private final static MutableTreeNodeFlavor instance = new MutableTreeNodeFlavor();

	private MutableTreeNodeFlavor() {
		super(Array.class, "MutableTreeNode");
	}

	public static MutableTreeNodeFlavor getInstance() {
		return instance;
	}
}
