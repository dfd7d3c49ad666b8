/*
 * Provides a vertical column of Add, Remove, Up and Down buttons that edit the rows of a given
 * JTable. Remove, Up and Down work directly on the table's model when it is a DefaultTableModel or
 * a ListTableModel, and Add is left to subclasses.
 */
package com.cysalix.rflow.ui.common.util;

import com.cysalix.rflow.ui.common.table.ListTableModel;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public abstract class TableButtons extends JPanel {
	protected JTable table;
	public TableButtons(final JTable table) {
		this.table = table;
		JButton add = new JButton("Add");
		add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				add();
			}});
		JButton remove = new JButton("Remove");
		remove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The selected rows come in ascending order. They are removed from last to first
				// so that earlier indices stay valid; for example, with rows {2,5}, row 5 goes
				// first and then row 2.
				int[] sel = table.getSelectedRows();
				if(sel.length > 0) {
					TableModel tm = table.getModel(); 
					if(tm instanceof DefaultTableModel) {
						DefaultTableModel model = (DefaultTableModel)table.getModel();
						for(int i=sel.length-1; i>=0; i--) {
							model.removeRow(sel[i]);
						}
					}
					else if(tm instanceof ListTableModel) {
						ListTableModel model = (ListTableModel) table.getModel();
						for(int i=sel.length-1; i>=0; i--) {
							model.removeRow(sel[i]);
						}
					}
				}
			}});
		JButton up = new JButton("Up");
		up.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int[] sel = table.getSelectedRows();
				if(sel.length > 0) {
					// Nothing moves if the topmost selected row is already row 0.
					if(sel[0] != 0) {
						// The selection is cleared and each moved row is selected again at its new
						// position, so the same rows stay selected.
						table.clearSelection();
						TableModel tm = table.getModel();
						if(tm instanceof DefaultTableModel) {
							DefaultTableModel model = (DefaultTableModel)table.getModel();
							// Rows are moved in ascending order. With {1,2}, row 1 moves to 0 and
							// then row 2 moves to 1, and neither move disturbs the other.
							for(int i=0; i<sel.length; i++) {
								model.moveRow(sel[i], sel[i], sel[i]-1);
								table.addRowSelectionInterval(sel[i]-1, sel[i]-1);
							}
						}
						else if(tm instanceof ListTableModel) {
							ListTableModel model = (ListTableModel) table.getModel();
							for(int i=0; i<sel.length; i++) {
								model.moveRow(sel[i], sel[i]-1);
								table.addRowSelectionInterval(sel[i]-1, sel[i]-1);
							}
						}}
				}
			}});
		JButton down = new JButton("Down");
		down.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int[] sel = table.getSelectedRows();
				if(sel.length > 0) {
					// Nothing moves if the last selected row is already the bottom row.
					if(sel[sel.length-1] != table.getRowCount()-1) {
						table.clearSelection();
						TableModel tm = table.getModel();
						if(tm instanceof DefaultTableModel) {
							DefaultTableModel model = (DefaultTableModel)table.getModel();
							// Rows are moved in descending order so that each move goes into a
							// slot the next move no longer needs.
							for(int i=sel.length-1; i>=0; i--) {
								model.moveRow(sel[i], sel[i], sel[i]+1);
								table.addRowSelectionInterval(sel[i]+1, sel[i]+1);
							}
						}
						else if(tm instanceof ListTableModel) {
							ListTableModel model = (ListTableModel) table.getModel();
							for(int i=sel.length-1; i>=0; i--) {
								model.moveRow(sel[i], sel[i]+1);
								table.addRowSelectionInterval(sel[i]+1, sel[i]+1);
							}
						}}
				}
			}});

		setLayout(new VerticalLayout(0));
		add(add);
		add(remove);
		add(up);
		add(down);
		UIUtility.setWidth(120, this);
	}
	/**
	 * Called by the Add button. Subclasses create the new row.
	 */
	protected abstract void add();
}
