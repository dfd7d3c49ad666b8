/*
 * Undo manager that ignores edits reported while it is itself undoing or redoing, so replaying an
 * edit does not add new edits to its history.
 */
package com.cysalix.rflow.ui.common.util;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

@SuppressWarnings("serial")
public class SafeUndoManager extends UndoManager {

	/**
	 * True only during an undo or redo call; the finally blocks reset it even when that call
	 * throws.
	 */
	private boolean lock;

	public SafeUndoManager() {}

	@Override
	public synchronized void undo() throws CannotUndoException {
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
	public void undoableEditHappened(UndoableEditEvent event) {
		if (lock) {
			return;
		}
		super.undoableEditHappened(event);
	}

}
