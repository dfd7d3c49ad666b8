/*
 * A CompoundEdit whose undo and redo name is the given string.
 */
package com.cysalix.rflow.ui.common.component;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

/**
 * 편집에 이름을 붙일 수 있는 Undo 용 CompoundEdit.
 */
public class NamedCompoundEdit extends CompoundEdit {
    protected String name;

    public NamedCompoundEdit(String name) {
        this.name = name;
    }

    /**
     * Returning null makes addEdit append each edit as it is, never merging it into the previous
     * one.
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
