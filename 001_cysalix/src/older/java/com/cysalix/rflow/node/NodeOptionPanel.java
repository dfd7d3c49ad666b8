/*
 * Base for a node's settings tab: DefaultNodeModelController reads getModel when OK is pressed and
 * calls initFocus once after the dialog layout is done.
 */
package com.cysalix.rflow.node;

import java.awt.Dimension;

import javax.swing.JPanel;

public abstract class NodeOptionPanel extends JPanel {
	protected static final Dimension DEFAULT_LABEL_SIZE	 = new Dimension(50, 20);
	protected static final Dimension HEIGHTLIMIT_LABEL_SIZE	= new Dimension(1000, 20);
	protected static final int DEFAULT_SPACE = 20;
		
	protected abstract NodeModel getModel();
	protected void initFocus() {
		return;
	}

	protected interface UpdateModel {
		void updateModel();
	}
}
