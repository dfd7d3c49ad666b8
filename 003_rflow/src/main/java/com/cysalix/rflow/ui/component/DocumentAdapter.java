/*
 * Sends all three DocumentListener callbacks to one empty documentUpdate, so a subclass overrides
 * that one method to react to any insert, removal or attribute change.
 */
package com.cysalix.rflow.ui.component;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DocumentAdapter implements DocumentListener {

  @Override
  public void changedUpdate(DocumentEvent e) {
    documentUpdate(e);
  }

  @Override
  public void insertUpdate(DocumentEvent e) {
    documentUpdate(e);
  }

  @Override
  public void removeUpdate(DocumentEvent e) {
    documentUpdate(e);
  }

  public void documentUpdate(DocumentEvent e) { }

}
