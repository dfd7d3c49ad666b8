package com.cysalix.rflow.ui.common.table;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.KeyEvent;
import java.awt.font.TextHitInfo;
import java.awt.im.InputMethodRequests;
import java.text.AttributedCharacterIterator;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableModel;

/**
 * JTable that sends input method composition to the active cell editor and starts editing on the
 * first composed input.
 */
public class EditingTable extends JTable implements FocusListener {
  private InputMethodRequests methodRequestsDummy;
  private boolean usingInputMethod;

  public EditingTable() {
    super();
    init();
  }

  public EditingTable(TableModel dm) {
    super(dm);
    init();
  }

  private void init() {
    enableEvents(AWTEvent.INPUT_METHOD_EVENT_MASK);
    addFocusListener(this);
  }

  // override to delegate input method requests to the active text editor
  public InputMethodRequests getInputMethodRequests() {
    // Built lazily once. It looks up the editor on every call, so it keeps following whichever
    // editor is current.
    if (methodRequestsDummy == null) {
      methodRequestsDummy = new InputMethodRequests() {
        // return the delegate's input method requests
        // if there is a text component currently active...
        private InputMethodRequests getDelegate() {
          Component text = getTextEditorComponent();
          return text == null ? null : text.getInputMethodRequests();
        }

        public Rectangle getTextLocation(
            java.awt.font.TextHitInfo offset) {
          InputMethodRequests delegate = getDelegate();
          return delegate == null ? null : delegate
              .getTextLocation(offset);
        }

        public AttributedCharacterIterator getSelectedText(
            AttributedCharacterIterator.Attribute[] attributes) {
          InputMethodRequests delegate = getDelegate();
          return delegate == null ? null : delegate
              .getSelectedText(attributes);
        }

        public java.awt.font.TextHitInfo getLocationOffset(int x,
            int y) {
          InputMethodRequests delegate = getDelegate();
          return delegate == null ? null : delegate
              .getLocationOffset(x, y);
        }

        public int getInsertPositionOffset() {
          InputMethodRequests delegate = getDelegate();
          // With no editor the offsets are 0 and the text queries return null.
          return delegate == null ? 0 : delegate
              .getInsertPositionOffset();
        }

        public int getCommittedTextLength() {
          InputMethodRequests delegate = getDelegate();
          return delegate == null ? 0 : delegate
              .getCommittedTextLength();
        }

        public AttributedCharacterIterator getCommittedText(
            int beginIndex,
            int endIndex,
            AttributedCharacterIterator.Attribute[] attributes) {
          InputMethodRequests delegate = getDelegate();
          return delegate == null ? null : delegate
              .getCommittedText(beginIndex, endIndex,
                attributes);
        }

        public AttributedCharacterIterator cancelLatestCommittedText(
            AttributedCharacterIterator.Attribute[] attributes) {
          InputMethodRequests delegate = getDelegate();
          return delegate == null ? null : delegate
              .cancelLatestCommittedText(attributes);
        }
      };
    }

    return methodRequestsDummy;
  }

  // override to deliver all text input method events to the editor
  protected void processInputMethodEvent(InputMethodEvent e) {
    super.processInputMethodEvent(e);
    // mark as in-use
    usingInputMethod = true;
    Component editor = getTextEditorComponent();
    if (editor == null) {
      // editing isn't active, try to activate it
      int leadSelectionRow = getSelectionModel()
          .getLeadSelectionIndex();
      int leadSelectionColumn = getColumnModel()
          .getSelectionModel().getLeadSelectionIndex();
      if (leadSelectionRow != -1
          && leadSelectionColumn != -1 && !isEditing()) {
        // If the cell cannot be edited, the event is dropped after the table's own handling.
        if (!editCellAt(leadSelectionRow, leadSelectionColumn, e)) {
          return;
        }
        editor = getTextEditorComponent();
      }
    }
    if (editor instanceof JComponent) {
      ((JComponent) editor).dispatchEvent(e);
      // 0xffff is CharacterIterator.DONE. A null text, or an iterator whose last() is DONE (empty
      // text), means composition has ended.
      if (e.getText() == null || e.getText().last() == 0xffff) {
        // not in-progress
        usingInputMethod = false;
        // try to ensure we continue to get the events...
        editor.requestFocus();
      }
    }
  }

  // this method will return the currently editing component
  // (the editor of an editable combo box), or null if editing is not active
  private Component getTextEditorComponent() {
    Component comp = getEditorComponent();
    // An editable combo box edits through its inner editor component, which is the one that
    // accepts text input.
    if (comp instanceof JComboBox) {
      JComboBox jcb = (JComboBox) comp;
      if (jcb.isEditable()) {
        comp = jcb.getEditor().getEditorComponent();
      }
    }
    return comp;
  }

  // override default behavior iff using input method service AND
  // an editor is active AND the key event involves
  // alt, control or shift...
  // In the case any of these are true, we bypass the key bindings
  // and force our keyevent to get delivered to the editor,
  // where it can then be passed to the installed input methods
  protected boolean processKeyBinding(KeyStroke ks, KeyEvent e,
      int cond, boolean pressed) {
    // Table key bindings are skipped for Shift, Alt or Ctrl while composing in an editor, so the
    // input method gets those keys.
    if (getTextEditorComponent() != null && usingInputMethod) {
      if (e.isShiftDown() || e.isAltDown() || e.isControlDown()) {
        return false;
      }
      if (e.getKeyCode() == KeyEvent.VK_SHIFT
          || e.getKeyCode() == KeyEvent.VK_ALT
          || e.getKeyCode() == KeyEvent.VK_CONTROL) {
        return false;
      }
    }
    return super.processKeyBinding(ks, e, cond, pressed);
  }

  public void focusGained(FocusEvent e) {
  }

  public void focusLost(FocusEvent e) {
    // Composition is treated as over when the table loses focus.
    usingInputMethod = false;
  }
}
