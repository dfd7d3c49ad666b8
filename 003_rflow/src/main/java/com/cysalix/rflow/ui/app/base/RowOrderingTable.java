/*
 * Shows a table model's rows in an order given as an array of model row indices, without changing
 * the model. The order is cleared whenever the model inserts or deletes rows, and getValueAt maps
 * each view row through it.
 */
package com.cysalix.rflow.ui.app.base;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class RowOrderingTable extends JTable {
    private static final long serialVersionUID = 9049995506734523073L;

    /**
     * rowOrder[viewRow] is a model row; null means view and model rows are the same.
     */
    private int[] rowOrder;

    @Override
    public void setModel(TableModel dataModel) {
        // Inserts and deletes change the number of model rows, so the order is dropped for them;
        // updates keep it because the indices stay valid.
        clearRowOrder();
        dataModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                switch (e.getType()) {
                    case TableModelEvent.INSERT:
                    case TableModelEvent.DELETE:
                        clearRowOrder();
                        break;
                    case TableModelEvent.UPDATE:
                    default:
                        break;
                }
            }
        });
        super.setModel(dataModel);
    }

    public void setRowOrder(int[] order) {
        rowOrder = order;
        repaint();
    }

    public void clearRowOrder() {
        setRowOrder(null);
    }

    /**
     * Given a view row index, return the corresponding table model row index.
     */
    public int viewToModelRowIndex(int viewRow) {
        // With order {2, 0, 1}, view row 0 maps to model row 2.
        return rowOrder == null ? viewRow : rowOrder[viewRow];
    }

    public int modelToViewRowIndex(int modelRow) {
        if (rowOrder == null) {
            return modelRow;
        }
        // Linear search: with order {2, 0, 1}, model row 0 is found at view row 1; a model row not
        // in the array throws.
        for (int viewRow = 0; viewRow < rowOrder.length; viewRow++) {
            if (rowOrder[viewRow] == modelRow) {
                return viewRow;
            }
        }
        throw new IllegalArgumentException("modelIndex not in map: " + modelRow);
    }

    @Override
    public Object getValueAt(int row, int column) {
        // Only the row is remapped; the column is passed through unchanged.
        return super.getValueAt(viewToModelRowIndex(row), column);
    }
}
