/*
 * Groups edits into one undo step labeled with a caller-given name.
 */
package com.cysalix.rflow.util;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

public class NamedCompoundEdit extends CompoundEdit {
    protected String name;
    
    public NamedCompoundEdit(String name) {
        super();
        this.name = name;
    }
    
    /**
     * With null, CompoundEdit appends each added edit unmerged and builds its undo and redo labels
     * from the name.
     */
    @Override
    protected UndoableEdit lastEdit() {
        return null;
    }

    @Override
    public String getPresentationName() {
        return name;
    }

}
