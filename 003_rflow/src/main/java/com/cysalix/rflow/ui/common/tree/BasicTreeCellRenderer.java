/*
 * Tree cell renderer whose unselected cells and own background are painted white.
 */
package com.cysalix.rflow.ui.common.tree;

import java.awt.Color;

import javax.swing.tree.DefaultTreeCellRenderer;

public class BasicTreeCellRenderer extends DefaultTreeCellRenderer {
	public BasicTreeCellRenderer(){
		setBackgroundNonSelectionColor(Color.WHITE);
		setBackground(Color.WHITE);
	}
}
