/*
 * Records undoable flow edits. It ignores edits reported while it is itself undoing or redoing,
 * and refreshes the application's undo actions after each recorded edit. It can also mark earlier
 * cache-clearing edits for a node or undo the creation of a node that was just added.
 */
package com.cysalix.rflow.flow;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.flow.model.FlowNode;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public class FlowUndoManager extends UndoManager {
	
	private final Rflow rflow;
	/**
	 * True only during undo or redo. The finally blocks reset it even when undo or redo throws.
	 */
	private boolean working;
	
	FlowUndoManager(Rflow rflow) {
		this.rflow = rflow;
	}
	
	@Override
	public synchronized void undo() throws CannotUndoException {
		working = true;
		try {
			super.undo();
		} finally {
			working = false;
		}
	}
	
	@Override
	public synchronized void redo() throws CannotRedoException {
		working = true;
		try {
			super.redo();
		} finally {
			working = false;
		}
	}
	
	@Override
	public void undoableEditHappened(UndoableEditEvent e) {
		// Edits reported during this manager's own undo or redo are dropped, so they are not
		// recorded as new edits.
		if (working) {
			return;
		}
		
		super.undoableEditHappened(e);
		
		rflow.actionManager.updateUndoState();
	}
	
	/**
	 * Matching edits stay in the list and are only marked through setInsignificant.
	 */
	public void removeOldClearCacheEdit(FlowNode node) {
		for (UndoableEdit edit : edits) {
			if (edit instanceof DefaultUndoableEdits.ClearCacheEdit) {
				DefaultUndoableEdits.ClearCacheEdit ccEdit = (DefaultUndoableEdits.ClearCacheEdit) edit;
				if (ccEdit.getNode() == node ) {
					ccEdit.setInsignificant();
				}
			}
		}
	}

	/**
	 * Undoes only when the most recent edit is a NewNodeEdit for this exact node instance;
	 * otherwise nothing happens.
	 */
	public void undoNewNodeCreation(FlowNode node) {
		if (lastEdit() instanceof DefaultUndoableEdits.NewNodeEdit) {
			DefaultUndoableEdits.NewNodeEdit edit = (DefaultUndoableEdits.NewNodeEdit) lastEdit();
			if (edit.getNode() == node) {
				undo();
				rflow.actionManager.updateUndoState();
			}
		}
	}

}
