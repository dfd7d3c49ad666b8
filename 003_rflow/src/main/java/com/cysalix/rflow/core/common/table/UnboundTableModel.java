/*
 * Stores a sparse, growable grid of cells as a list of row lists. A row may be null when it has no
 * cells, and a row may be shorter than the column count; any absent cell reads as null. Setting a
 * cell pads rows and columns as needed. Clearing a cell or removing rows or columns trims trailing
 * null cells and trailing empty rows, then recomputes columnCount from the longest row. Changes
 * made through the editing methods are reported by dispatchEvent, which notifies table handlers
 * first and then the generic change handlers. The grid can be written to and read from XML row/v
 * elements and YAML lists; loading replaces the content without firing events, and empty strings
 * are stored as null.
 */
package com.cysalix.rflow.core.common.table;

import com.cysalix.rflow.core.common.keyvalue.MutableValue;
import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.common.xml.XmlElement;
import com.cysalix.rflow.core.common.xml.XmlUtility;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.core.util.Yamlable;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.ChangeEventSupport;
import com.cysalix.rflow.ui.common.event.EventSupport;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Two dimensional list, in which rows and columns can be added and removed freely
 */
public class UnboundTableModel implements Iterable<List<Object>>, MutableValue, XmlElement, Yamlable {

    public UnboundTableModel() {
        this(new ArrayList<>(10));
    }
    
    /**
     * data not copied
     */
    public UnboundTableModel(List<List<Object>> data) {
        // The caller's list is used directly, so it must be mutable, and later edits show up in
        // it; columnCount is derived from its longest row.
        this.data = data;
        updateColumnCount();
    }
    
    protected UnboundTableModel(UnboundTableModel other) {
        // Each row is copied so that edits on the copy leave the source untouched, and null rows
        // stay null. The event supports come from the field initializers and parent stays null.
        this.data = new ArrayList<>(other.data.size());
        for(List<Object> r : other.data) {
            this.data.add(r == null ? null : new ArrayList<>(r));
        }
        this.columnCount = other.columnCount;
    }

    public int getRowCount() {
        return data.size();
    }
    
    /**
     * The parameter is the index, and names are 1-based: index 0 gives "1".
     */
    public String getRowName(int data) {
        return Integer.toString(data + 1);
    }
    
    public int getColumnCount() {
        return columnCount;
    }
    
    public String getColumnName(int data) {
        return Integer.toString(data + 1);
    }
    
    /**
     * Returns null for a row that holds no cells; an index at or past the row count makes List.get
     * throw.
     */
    public List<Object> getRow(int data) {
        return this.data.get(data);
    }
    
    public void clear() {
        // Every former index 0..n-1 is reported, together with a snapshot of the rows taken before
        // data.clear() empties the list.
        int[] rows = new int[data.size()];
        for(int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        List<List<Object>> deleted = new ArrayList<>(data);
        data.clear();
        columnCount = 0;
        if(rows.length > 0) {
            dispatchEvent(UnboundTableModelEvent.rowDeleted(this, rows, deleted));
        }
    }
    
    /**
     * Rows or cells past the end read as null instead of throwing; negative indexes are not
     * guarded.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        if(rowIndex >= data.size()) {
            return null;
        }
        
        List<Object> row = data.get(rowIndex);
        if(row == null) {
            return null;
        }
        
        if(columnIndex >= row.size()) {
            return null;
        }
        
        return row.get(columnIndex);
    }
    
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        // An empty string is treated as null, so a blank cell is always stored as null.
        if(value != null) {
            if(value.equals("")) {
                value = null;
            }
        }
        
        // Clearing a cell past the last row changes nothing, so nothing is padded.
        if(value == null) {
            if(rowIndex >= data.size()) {
                return;
            }
        }
        
        // Pads with null rows up to rowIndex; for example, rowIndex 3 on a 1-row table adds three
        // nulls.
        while(rowIndex >= data.size()) {
            data.add(null);
        }
        
        List<Object> row = data.get(rowIndex);
        // A missing row is created only when a non-null value will be written into it.
        if(row == null) {
            if(value == null) {
                return;
            }
            row = new ArrayList<>(columnIndex + 1);
            data.set(rowIndex, row);
        }
        
        if(value == null) {
            if(columnIndex >= row.size()) {
                return;
            }
        }
        
        while(columnIndex >= row.size()) {
            row.add(null);
        }
        
        // o is the previous value, which is null for a freshly padded cell; writing an equal value
        // fires no event.
        Object o = getValueAt(rowIndex, columnIndex);
        if(!Objects.equals(value, o)) {
            
            row.set(columnIndex, value);
            
            
            if(value == null) {
                // Only clearing a cell in the last row can leave trailing rows empty.
                if(rowIndex == data.size() - 1) {
                    trimRows();
                }

                // Clearing the last cell of a row drops that row's trailing nulls.
                if(columnIndex == row.size() - 1) {
                    trimColumn(row);
                }
                // Only a cell in the last column can narrow the table, and a rescan then finds the
                // new width.
                if(columnIndex == columnCount - 1) {
                    updateColumnCount();
                }
                dispatchEvent(UnboundTableModelEvent.cellUpdated(this, rowIndex, columnIndex, o, value));
            } else {
                // The width only widens here: setting column 4 when columnCount is 3 makes it 5.
                columnCount = Math.max(columnCount, columnIndex + 1);
                dispatchEvent(UnboundTableModelEvent.cellUpdated(this, rowIndex, columnIndex, o, value));
            }
        }
    }
    
    /**
     * Cuts the array at the first index at or past the row count, and drops later entries even if
     * they are smaller, so ascending input is assumed. For example, {0,2,5,1} with 3 rows gives
     * {0,2}. The same array is returned when nothing is cut.
     */
    public int[] toDataRows(int[] rows) {
        int last = rows.length;
        for(int i = 0; i < rows.length; i++) {
            if(rows[i] >= getRowCount()) {
                last = i;
                break;
            }
        }
        
        if(last != rows.length) {
            rows = ArrayUtils.subarray(rows, 0, last);
        }
        return rows;
    }
    
    /**
     * Applies the same cut as toDataRows, measured against columnCount.
     */
    public int[] toDataColumns(int[] columns) {
        int last = columns.length;
        for(int i = 0; i < columns.length; i++) {
            if(columns[i] >= getColumnCount()) {
                last = i;
                break;
            }
        }
        
        if(last != columns.length) {
            columns = ArrayUtils.subarray(columns, 0, last);
        }
        return columns;
    }
    
    public void insertRows(int[] rows) {
        int[] dataRows = toDataRows(rows);
        if(dataRows.length == 0) {
            return;
        }
        // Working from the highest index, each null row lands before the row that originally had
        // that index: {1,2} on [a,b,c] gives [a,null,b,null,c]. Indexes at or past the row count
        // were already dropped, so rows cannot be appended this way.
        for(int i = dataRows.length - 1; i >= 0; i--) {
            data.add(dataRows[i], null);
        }
        dispatchEvent(UnboundTableModelEvent.rowInserted(this, dataRows));
    }
    
    public void removeRows(int[] rows) {
        int[] dataRows = toDataRows(rows);
        if(dataRows.length == 0) {
            return;
        }
        List<List<Object>> deleted = new ArrayList<>(dataRows.length);
        // Removing from the highest index keeps the lower indexes valid; the rows are gathered in
        // reverse and reversed back so they line up with dataRows.
        for(int i = dataRows.length - 1; i >= 0; i--) {
            deleted.add(data.remove(dataRows[i]));
        }
        // A removed row may have been the widest, and removal may expose trailing empty rows.
        trimRows();
        updateColumnCount();
        dispatchEvent(UnboundTableModelEvent.rowDeleted(this, dataRows,
                Lists.reverse(deleted)));
    }
    
    public void insertColumns(int[] columns) {
        int[] dataColumns = toDataColumns(columns);
        if(dataColumns.length == 0) {
            return;
        }
        
        // Null rows stay null, and a short row gets a null only when the index is within its
        // length or at its end, so short rows are not padded.
        for(List<Object> d : data) {
            if(d == null) {
                continue;
            }
            for(int i = dataColumns.length - 1; i >= 0; i--) {
                if(dataColumns[i] <= d.size()) {
                    d.add(dataColumns[i], null);
                }
            }
        }
        // The width grows by the number of indexes, whatever the row lengths.
        columnCount += dataColumns.length;
        dispatchEvent(UnboundTableModelEvent.columnInserted(this, dataColumns));
    }
    
    public void removeColumns(int[] columns) {
        int[] dataColumns = toDataColumns(columns);
        if(dataColumns.length == 0) {
            return;
        }
        // Holds one list per removed column, each with one entry per row in data order;
        // deleted.get(i).get(r) is the cell taken from column dataColumns[i] of row r, or null.
        List<List<Object>> deleted = new ArrayList<>(dataColumns.length);
        for(int i = 0; i < dataColumns.length; i++) {
            deleted.add(new ArrayList<>(data.size()));
        }
        for(List<Object> d : data) {
            
            if(d == null) {
                for(int i = 0; i < deleted.size(); i++) {
                    deleted.get(i).add(null);
                }
                continue;
            }
            
            // Removing from the highest index keeps the lower indexes valid within the row.
            for(int i = dataColumns.length - 1; i >= 0; i--) {
                int si = dataColumns[i];
                List<Object> del = deleted.get(i);
                if(si < d.size()) {
                    del.add(d.remove(si));
                } else {
                    del.add(null);
                }
            }
            trimColumn(d);
        }
        trimRows();
        updateColumnCount();
        dispatchEvent(UnboundTableModelEvent.columnDeleted(this, dataColumns,
                deleted));
    }
    
    /**
     * Walks from the end, removing null rows and rows holding only nulls, and stops at the first
     * row with a value; a table of only empty rows ends up with zero rows.
     */
    private void trimRows() {
        for(int i = data.size() - 1; i >= 0; i--) {
            List<Object> row = data.get(i);
            if (row != null) {
                boolean ok = true;
                for(Object v : row) {
                    if(v != null) {
                        ok = false;
                        break;
                    }
                }
                if(!ok) {
                    return;
                }
                data.remove(i);
            } else {
                data.remove(i);
            }
        }
    }
    
    /**
     * Removes trailing nulls in place; an all-null row becomes empty but stays in the table.
     */
    private static void trimColumn(List<Object> data) {
        for(int i = data.size() - 1; i >= 0; i--) {
            Object v = data.get(i);
            if(v != null) {
                return;
            }
            data.remove(i);
        }
    }
    
    /**
     * The scan stops early once a row reaches the current columnCount, which relies on no row
     * being longer than that count. When columnCount is 0, as in the constructor, the last > 0
     * guard forces a full scan.
     */
    private void updateColumnCount() {
        int last = 0;
        for(List<Object> d : data) {
            if(d == null) {
                continue;
            }
            last = Math.max(last, d.size());
            if(last > 0 && last == columnCount) {
                break;
            }
        }
        columnCount = last;
    }

    /**
     * copy without event handlers and parent
     */
    public UnboundTableModel copy() {
        return new UnboundTableModel(this);
    }
    
    @Override
    public Iterator<List<Object>> iterator() {
        // The iterator cannot remove rows, but it yields the live row lists, and some may be null.
        return Iterators.unmodifiableIterator(data.iterator());
    }
    
    @Override
    public boolean containsChangeEventHandler(ChangeEventHandler handler) {
        return changeEventSupport.containsEventHandler(handler);
    }

    @Override
    public void addChangeEventHandler(ChangeEventHandler handler) {
        changeEventSupport.addEventHandler(handler);
    }

    @Override
    public void removeChangeEventHandler(ChangeEventHandler handler) {
        changeEventSupport.removeEventHandler(handler);
    }

    @Override
    public void beginValueChange() {
        changeEventSupport.beginChange();
    }

    @Override
    public void endValueChange() {
        changeEventSupport.endChange();
    }
    
    @Override
    public Object getValueParent() {
        return parent;
    }

    @Override
    public void setValueParent(Object parent) {
        this.parent = parent;
    }
    
    public void addEventHandler(UnboundTableModelEventHandler eventHandler) {
        eventSupport.addEventHandler(eventHandler);
    }

    public void removeEventHandler(UnboundTableModelEventHandler eventHandler) {
        eventSupport.removeEventHandler(eventHandler);
    }

    public void dispatchEvent(UnboundTableModelEvent event) {
        // Table handlers are notified before the generic change handlers.
        eventSupport.dispatchEvent(event);
        changeEventSupport.dispatchEvent();
    }

    @Override
    public void storeToElement(XmlContext context, Document doc, Element parent) {
        // Every row is written at the full columnCount width, with null cells and null rows as
        // empty text. Values are stored through toString, so their types are not kept.
        for(int r = 0; r < getRowCount(); r++) {
            Element rowEl = doc.createElement("row");
            for(int c = 0; c < getColumnCount(); c++) {
                Object v = getValueAt(r, c);
                Element el = doc.createElement("v");
                el.appendChild(doc.createTextNode(v == null ? "" : v.toString()));
                rowEl.appendChild(el);
            }
            parent.appendChild(rowEl);
        }
    }

    @Override
    public void loadElement(Element parent, XmlContext context) {
        // Replaces the content without firing an event. Every child element is read as a row, but
        // only "v" children count as cells, empty text becomes null, and every value loads as a
        // String. Rows are not trimmed afterwards.
        data.clear();
        columnCount = 0;
        for(Element rowEl : XmlUtility.elements(parent)) {
            List<Element> els = XmlUtility.elements(rowEl);
            List<Object> row = new ArrayList<>(els.size());
            for(int i = 0; i < els.size(); i++) {
                Element el = els.get(i);
                if(el.getTagName().equals("v")) {
                    String txt = el.getTextContent();
                    if(txt != null && txt.isEmpty()) {
                        txt = null;
                    }
                    row.add(txt);
                }
            }
            data.add(row);
            columnCount = Math.max(columnCount, row.size());
        }
    }

    @Override
    public Object toYamlValue(YamlEx yaml) {
        // Returns the live list rather than a copy.
        return data;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void loadYamlValue(YamlEx yaml, Object source) {
        // The source must be a list of lists, and the cast is unchecked. Null rows are kept as
        // null, each other value is turned into its String form, and "" becomes null.
        List<List<Object>> sourceList = (List<List<Object>>) source;
        data.clear();
        columnCount = 0;
        for(List<Object> sourceRow : sourceList) {
            if(sourceRow == null) {
                data.add(null);
                continue;
            }
            List<Object> row = new ArrayList<>(sourceRow.size());
            for(int i = 0; i < sourceRow.size(); i++) {
                Object v = sourceRow.get(i);
                String txt;
                if(v == null) {
                    txt = null;
                } else {
                    txt = v.toString();
                    if(txt.isEmpty()) {
                        txt = null;
                    }
                }
                row.add(txt);
            }
            data.add(row);
            columnCount = Math.max(columnCount, row.size());
        }
    }
    
    
    private List<List<Object>> data;
    
    private int columnCount;
    
    private EventSupport<UnboundTableModelEvent, UnboundTableModelEventHandler> eventSupport =
            new EventSupport<>();
    
    private ChangeEventSupport changeEventSupport = new ChangeEventSupport(this);

    private Object parent;
}
