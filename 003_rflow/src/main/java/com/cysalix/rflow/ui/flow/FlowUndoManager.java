/*
 * UndoManager that ignores edits reported while its own undo or redo is running, so replaying an
 * edit that fires edit events adds no new entries to the history.
 */
package com.cysalix.rflow.ui.flow;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * undo/redo 수행 중 발생한 edit는 등록하지 않는 UndoManager
 */
public class FlowUndoManager extends UndoManager {
  
  private boolean working;
  
  @Override
  public synchronized void undo() throws CannotUndoException {
    // The flag is cleared in finally, so a failed undo does not leave later edits ignored.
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
    // Edits raised while the history is being replayed are dropped.
    if(working)
      return;
    super.undoableEditHappened(e);
  }
}
