/*
 * Tree cell renderer that keeps the superclass's selection and focus painting, then replaces the
 * label text with the element's toString and the icon with one looked up by the element's icon
 * name.
 */
package com.cysalix.rflow.ui.common.tree;

import com.cysalix.rflow.ui.base.Icons;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class GeneralTreeCellRenderer extends DefaultTreeCellRenderer {
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		UIGeneralTreeNode uiNode = (UIGeneralTreeNode) value;
		setText(uiNode.getElement().toString());
		setIcon(Icons.getIcon(uiNode.getElement().getIconName()));
		return this;
	}
}
