/*
 * Groups undoable edits under a fixed presentation name. Because lastEdit returns null,
 * CompoundEdit.addEdit appends every edit without merging it into the previous one.
 */
package com.cysalix.rflow.ui.component;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

@SuppressWarnings("serial")
public class NamedCompoundEdit extends CompoundEdit {
	protected String name;

	public NamedCompoundEdit(String name) {
		this.name = name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.undo.CompoundEdit#lastEdit()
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
