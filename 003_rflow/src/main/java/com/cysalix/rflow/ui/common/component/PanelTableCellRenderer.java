/*
 * A JPanel used as a table cell renderer: for each cell it takes the table's selection or normal
 * colours, then lets the subclass fill in and return the component.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * A panel used as cell renderer: it takes the table's selection colours, and subclasses fill it in
 * configureTableCellRendererComponent.
 */
@SuppressWarnings("serial")
public abstract class PanelTableCellRenderer extends JPanel implements TableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// The colours are set before the hook, so a subclass sees the selection state and can
		// still override them for its cell.
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		return configureTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}

	protected abstract Component configureTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column);
}
