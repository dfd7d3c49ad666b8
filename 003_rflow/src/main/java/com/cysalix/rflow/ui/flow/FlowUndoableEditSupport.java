/*
 * Edit support that lets the caller supply the compound edit used for the outermost update, and
 * ignores an endUpdate call that has no matching begin.
 */
package com.cysalix.rflow.ui.flow;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEditSupport;

public class FlowUndoableEditSupport extends UndoableEditSupport {

  public FlowUndoableEditSupport(Object source) {
    super(source);
  }
  
  public synchronized void beginUpdate(CompoundEdit edit) {
    // Only the outermost begin installs the given edit; nested begins just raise the level.
    if (updateLevel == 0) {
      compoundEdit = edit;
    }

    updateLevel++;
  }

  @Override
  public synchronized void endUpdate() {
    // Without this check, an unmatched endUpdate would push the update level below zero.
    if(updateLevel < 1)
      return;
    
    super.endUpdate();
  }
}
