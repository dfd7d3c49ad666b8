/*
 * Collects posted edits into compound edits for the listeners. A group opened with beginUpdateOnce
 * closes by itself as soon as the first significant edit is posted into it.
 */
package com.cysalix.rflow.flow;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

public class FlowUndoableEditSupport extends UndoableEditSupport {
	
	boolean beginOnce = false;

	public FlowUndoableEditSupport(Object m) {
		super(m);
	}
	
	/**
	 * 一度のみ呼ぶように制限する。
	 */
	public synchronized void beginUpdateOnce() {
		beginOnce = true;
		// The flag is set even when a group is already open, so the next significant edit ends one
		// level of that existing group instead of a new one.
		if (updateLevel > 0) return;
		super.beginUpdate();
	}

	/**
	 * Uses the caller's compound edit instead of creating one, but only when no group is open;
	 * nested calls just raise the level.
	 */
	public synchronized void beginUpdate(CompoundEdit edit) {
		if (updateLevel == 0) {
			compoundEdit = edit;
		}
		updateLevel++;
	}
	
	public synchronized void endUpdate() {
		// Keeps updateLevel from going below zero when endUpdate is called with no open group.
		if (updateLevel < 1) return;
		super.endUpdate();
	}
	
	public synchronized void postEdit(UndoableEdit e) {
		super.postEdit(e);
		// A null compoundEdit means the edit was passed straight to the listeners, so there is no
		// open group to close.
		if (compoundEdit != null && beginOnce && e.isSignificant()) {
			endUpdate();
			beginOnce = false;
		}
	}

}
