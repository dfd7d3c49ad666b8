/*
 * Raises a flag around undo and redo, so edits reported while either runs are dropped rather than
 * recorded.
 */
package com.cysalix.rflow.ui.common.component;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * Undo manager that ignores edits produced while an undo or redo is running.
 */
public class SafeUndoManager extends UndoManager {

    private boolean lock;

    @Override
    public synchronized void undo() throws CannotUndoException {
        // The flag is cleared in finally, so a CannotUndoException does not leave the manager
        // ignoring all later edits.
        lock = true;
        try {
            super.undo();
        } finally {
            lock = false;
        }
    }

    @Override
    public synchronized void redo() throws CannotRedoException {
        lock = true;
        try {
            super.redo();
        } finally {
            lock = false;
        }
    }

    @Override
    public void undoableEditHappened(UndoableEditEvent e) {
        // Recording such an edit would add it after the current position and discard the redoable
        // edits.
        if (lock) {
            return;
        }
        super.undoableEditHappened(e);
    }

}
