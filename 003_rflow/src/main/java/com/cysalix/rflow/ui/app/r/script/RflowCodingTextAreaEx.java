/*
 * Extends the R editor with two actions that are built in CodingActions and installed on the
 * component by both constructors. One is an Escape action with the Escape key as its accelerator.
 * The other is a breakpoint toggle that maps the caret offset to a line index and forwards it to
 * the enclosing scroll pane. The toggle is also added to the context menu.
 */
package com.cysalix.rflow.ui.app.r.script;

import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.util.LoggableAction;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

/**
 * A extended class of {@link RflowCodingTextArea}.
 */
public class RflowCodingTextAreaEx extends RflowCodingTextArea {

  private static final Logger LOGGER =
      Logger.getLogger(RflowCodingTextAreaEx.class.getName());

  /**
   * These keys are used both to register the actions and to fetch them again, as createPopupMenu
   * does.
   */
  private static String ESCAPE_ACTION_KEY = "ESCAPE_ACTION_KEY";
  private static String TOGGLE_BREAKPOINT = "TOGGLE_BREAKPOINT";

  /**
   * Interface actions for coding.
   */
  private class CodingActions extends Actions {

    public CodingActions() {
      put(ESCAPE_ACTION_KEY, new Escape());
      put(TOGGLE_BREAKPOINT, new ToggleBreakpoint());
    }

    private class Escape extends LoggableAction {

      public Escape() {
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
            KeyEvent.VK_ESCAPE, 0));
      }

      @Override
      public void action(ActionEvent e) {
      }
    }

    private class ToggleBreakpoint extends LoggableAction {

      public ToggleBreakpoint() {
        putValue(Action.NAME, Messages.getString(
            "CodingTextArea.toggle_breakpoint"));
      }

      @Override
      public void action(ActionEvent e) {
        // The toggle does nothing when the area is not inside an RCodingScrollPane.
        RCodingScrollPane pane = getCodingScrollPane();
        if (pane == null) {
          return;
        }
        int x = getCaretPosition();
        Element rootElement = getDocument()
            .getDefaultRootElement();
        int line = rootElement.getElementIndex(x);
        try {
          pane.toggleBreakpoint(line);
        } catch (BadLocationException ex) {
          LOGGER.log(Level.SEVERE, "", ex);
        }
      }
    }
  }

  private CodingActions actions;

  /**
   * Creates a {@link RflowCodingTextAreaEx}.
   */
  public RflowCodingTextAreaEx() {
    super();
    initEx();
  }

  /**
   * Creates a {@link RflowCodingTextAreaEx}.
   *
   * @param text initial text
   */
  public RflowCodingTextAreaEx(String text) {
    super(text);
    initEx();
  }

  private void initEx() {
    actions = new CodingActions();
    actions.installActions(this, false, 1);
  }

  @Override
  protected JPopupMenu createPopupMenu() {
    JPopupMenu rtn = super.createPopupMenu();
    // The toggle goes at position 6 among the items the superclass menu created.
    rtn.insert(actions.get(TOGGLE_BREAKPOINT), 6);
    return rtn;
  }
}
