/*
 * Carries one change notification from UnboundTableModel: a type code, the affected row and column
 * indexes, the old and new values for a cell update, and the removed data for a deletion. A null
 * rows array marks a change spanning all rows, as in column events, and a null columns array marks
 * one spanning all columns, as in row events. dispatch hands the event to an
 * UnboundTableModelEventHandler.
 */
package com.cysalix.rflow.core.common.table;

import com.cysalix.rflow.ui.common.event.Event;

import java.util.List;

public class UnboundTableModelEvent extends Event<UnboundTableModelEventHandler> {

    /**
     * These values are kept in type; the factories below produce INSERT, UPDATE and DELETE.
     */
    public static final int INSERT = 0;
    public static final int UPDATE = 1;
    public static final int DELETE = 2;
    public static final int METADATA = 3;

    public static UnboundTableModelEvent rowInserted(UnboundTableModel model, int[] rows) {
        return new UnboundTableModelEvent(model, INSERT, rows, null);
    }

    public static UnboundTableModelEvent rowDeleted(UnboundTableModel model, int[] rows,
            List<List<Object>> deleted) {
        // deleted holds one list per removed row, in the same order as rows.
        return new UnboundTableModelEvent(model, DELETE, rows, null, deleted);
    }

    public static UnboundTableModelEvent columnInserted(UnboundTableModel model, int[] columns) {
        return new UnboundTableModelEvent(model, INSERT, null, columns);
    }

    public static UnboundTableModelEvent columnDeleted(UnboundTableModel model, int[] columns,
            List<List<Object>> deleted) {
        // deleted holds one list per removed column, each with one entry per table row.
        return new UnboundTableModelEvent(model, DELETE, null, columns, deleted);
    }

    public static UnboundTableModelEvent cellUpdated(UnboundTableModel model, int row, int column,
            Object oldValue, Object newValue) {
        // A single cell is reported as one-element row and column arrays.
        return new UnboundTableModelEvent(model, UPDATE, new int[] {row},
                new int[] {column}, oldValue, newValue);
    }
    
    /**
     * The arrays are stored as given, without copying.
     */
    public UnboundTableModelEvent(UnboundTableModel model, int type, int[] rows, int[] columns) {
        this.model = model;
        this.type = type;
        this.rows = rows;
        this.columns = columns;
    }

    /**
     * used on update event
     * 
     * @param rows
     *            length is 1
     * @param columns
     *            length is 1
     */
    public UnboundTableModelEvent(UnboundTableModel model, int type, int[] rows, int[] columns,
            Object oldValue, Object newValue) {
        this(model, type, rows, columns);
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public UnboundTableModelEvent(UnboundTableModel model, int type, int[] rows, int[] columns,
            List<List<Object>> deleted) {
        this(model, type, rows, columns);
        this.deleted = deleted;
    }

    public UnboundTableModel getModel() {
        return model;
    }

    public int getType() {
        return type;
    }

    public int[] getRows() {
        return rows;
    }

    public int[] getColumns() {
        return columns;
    }

    public boolean rowIsAll() {
        return rows == null;
    }

    public boolean columnIsAll() {
        return columns == null;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public List<List<Object>> getDeleted() {
        return deleted;
    }

    @Override
    public void dispatch(UnboundTableModelEventHandler handler) {
        handler.unboundTableChanged(this);
    }

    private UnboundTableModel model;
    // INSERT, UPDATE, DELETE or METADATA
    private int type;
    private int[] rows;
    private int[] columns;
    // for updateEvent
    private Object oldValue;
    private Object newValue;

    // for deletion of rows or columns
    private List<List<Object>> deleted;
}
