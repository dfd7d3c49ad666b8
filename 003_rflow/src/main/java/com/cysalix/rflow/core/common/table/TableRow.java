package com.cysalix.rflow.core.common.table;

import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.Key;

/**
 * Interface that represents a row that has values for each column.
 */
public interface TableRow {
    /**
     * Element name for one row when a table is stored as XML.
     */
    public static final String ROW = "row";

    /**
     * Whether the row is unremovable.
     */
    public static final BoolKey PROPERTY_UNREMOVABLE = new BoolKey("unremovable", false);

    /**
     * Whether the row is uneditable.
     */
    public static final BoolKey PROPERTY_UNEDITABLE = new BoolKey("uneditable", false);

    public int getColumnCount();

    /**
     * Gets the real column count.
     *
     * @return internal column count.
     */
    public int getInternalColumnCount();

    public String getColumnName(int column);

    public Class<?> getColumnClass(int column);

    public Key<?> getColumnKey(int column);

    public Key<?>[] getColumnKeys();

    /**
     * Puts a new set of values.
     */
    public void load(Object[] values);

    public boolean isCellEditable(int column);

    public Object getValue(int column);

    /**
     * Returns whether the value was stored; the table model fires update events only on true.
     */
    public boolean setValue(Object value, int column);

    public String valueToString(Object value, int column);

    /**
     * Auto-number columns are rewritten by the model with the one-based row position.
     */
    public boolean isAutoNumber(int column);

    public boolean isRemovable();

    /**
     * Used for every new row in a model, so it must not share mutable cell values with the
     * original.
     */
    public TableRow copyRow();
}
