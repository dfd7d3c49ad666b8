/*
 * Extends RSyntaxTextArea with caret, focus, popup and painting options. The caretTrace and
 * stopCaretScroll flags and the highlights deque are only stored here. The CodingTextAreaUI made
 * in createRTextAreaUI reads them to restyle the caret on focus changes, to skip scrolling to the
 * caret, and to paint each Highlight before the line highlights. Mouse input goes to an inner
 * listener that forwards moves and clicks to the base listener and opens the popup menu on a
 * right-button release. Two focus options tie occurrence marking and bracket matching to focus.
 */
package com.cysalix.rflow.ui.component;

import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.swing.JPopupMenu;
import javax.swing.text.Caret;

import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.RTextAreaBase;
import org.fife.ui.rtextarea.RTextAreaUI;

public class CodingTextArea extends RSyntaxTextArea {
  /**
   * Caret color used while inactive: dark grey with alpha 100 of 255, so the caret stays visible
   * but faint.
   */
  private static final Color CARET_TRACE_COLOR = new Color(50, 50, 50, 100);
  /**
   * Both flags start false and are read by the caret that CodingTextAreaUI creates, not by this
   * class.
   */
  private boolean caretTrace, stopCaretScroll;
  /**
   * Kept so that a repeated call removes this same listener instead of stacking a second one; null
   * until the option is first enabled and again after it is disabled.
   */
  private FocusListener markOccurrenceOnFocus;
  private Color constantColor;
  /**
   * Created lazily by addHighlight and null until the first highlight, so callers of getHighlights
   * must handle null.
   */
  private Deque<Highlight> highlights;
  private FocusListener bracketMatchOnFocus;

  
  /**
   * Keeps RTextArea's mutable caret handling, sends moves and clicks to the base listener, and
   * replaces the release handling with the popup logic.
   */
  protected class CodingTextAreaMutableCaretEvent extends RTextArea.RTextAreaMutableCaretEvent {
    // RSyntaxTextArea's own listener (not public) keeps handling the hyperlinks.
    private final RTextAreaBase.RTAMouseListener links = CodingTextArea.super.createMouseListener();

    protected CodingTextAreaMutableCaretEvent(RTextArea textArea) {
      super(textArea);
    }
    
    @Override
    public void mouseMoved(MouseEvent e) {
      links.mouseMoved(e);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
      links.mouseClicked(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      // The menu is configured just before it is shown, so its items match the moment of the
      // click; without a menu the release is ignored.
      JPopupMenu popupMenu = getPopupMenu();
      if(UIUtility.isRightMouseButton(e) && popupMenu != null) {
        configurePopupMenu(popupMenu);
        popupMenu.show(e.getComponent(), e.getX(), e.getY());
        e.consume();
      }
    }    
  }

  
  public CodingTextArea() {
    // Passing null skips the content branch, so the area starts empty.
    this(null);
  }
  
  
  public CodingTextArea(String content) {
    // A zero minimum size lets enclosing layouts shrink the area down to nothing.
    setMinimumSize(new Dimension(0, 0));
    setMargin(new Insets(0, 2, 0, 0));
    
    if(content != null && !content.isEmpty()) {
      setText(content);
      // The caret goes back to the start so the view opens at the top, and the undo history is
      // cleared so the initial text cannot be undone back to empty.
      setCaretPosition(0);
      discardAllEdits();
    }
  }

  
  @Override
  public RSyntaxDocument getDocument() {
    // The cast assumes the document is an RSyntaxDocument; a document of another type makes this
    // throw ClassCastException.
    return (RSyntaxDocument)super.getDocument();
  }
  

  @Override
  protected RTextAreaUI createRTextAreaUI() {
    // That UI chooses the wrapped, single-field or plain view and supplies the caret that honours
    // caretTrace and stopCaretScroll.
    return new CodingTextAreaUI(this);
  }


  @Override
  protected RTextAreaBase.RTAMouseListener createMouseListener() {
    return new CodingTextAreaMutableCaretEvent(this);
  }
  
  
  @Override
  protected void processMouseEvent(MouseEvent e) {
    // Each mouse event first passes through UIUtility.setPopupTrigger, and the base class
    // processes whatever event that returns.
    super.processMouseEvent(UIUtility.setPopupTrigger(e));
  }
  
  
  /* Override to force the text color for each token */
  @Override
  public Color getForegroundForToken(Token t) {
    // A non-null constant color replaces every token's color, so all text is drawn in one color;
    // null restores syntax coloring.
    if(getConstantColor() != null) {
      return getConstantColor();
    } else {
      return super.getForegroundForToken(t);
    }
  }
  

  public void setCaretTrace(boolean caretTrace) {
    this.caretTrace = caretTrace;
  }
  
  
  public boolean isCaretTrace() {
    return caretTrace;
  }
  
  
  public void setStopCaretScroll(boolean stopCaretScroll) {
    this.stopCaretScroll = stopCaretScroll;
  }
  
  
  public boolean isStopCaretScroll() {
    return stopCaretScroll;
  }
  
  
  public void setConstantColor(Color c) {
    this.constantColor = c;
  }
  
  
  public Color getConstantColor() {
    return constantColor;
  }
  
  
  public void setUneditableBackgroundColor() {
    setBackground(new Color(250, 250, 250));
  }
  
  
  public void configureActiveCaret(Caret c) {
    // An editable area gets a black caret blinking every 500 ms, while a read-only area gets the
    // faint, steady inactive caret.
    if(isEditable()) {
      c.setBlinkRate(500);
      setCaretColor(Color.BLACK);
    } else {
      configureInactiveCaret(c);
    }
  }
  
  
  public void configureInactiveCaret(Caret c) {
    // A blink rate of 0 keeps the caret steadily shown instead of blinking.
    c.setBlinkRate(0);
    setCaretColor(CARET_TRACE_COLOR);
  }
  
  
    /**
     * The listener is built once and reused. When it already exists it is removed before being
     * added again, so it is registered only once. It removes itself after firing, but the field
     * stays set, so a later call re-arms it. Passing false does not turn off marking that is
     * already active.
     */
    public void setMarkOccurrenceOnFocus(boolean markOnFocus) {
    if(markOnFocus) {
      if(markOccurrenceOnFocus == null) {
        markOccurrenceOnFocus = new FocusAdapter() {
          @Override
          public void focusGained(FocusEvent e) {
            setMarkOccurrences(true);
            removeFocusListener(this);
          }
        };
      } else {
        removeFocusListener(markOccurrenceOnFocus);
      }
      /*
       *  Occurrence marking is switched on only at the next focus gain;
       *  the listener then removes itself.
       *  */
      addFocusListener(markOccurrenceOnFocus);
    } else if(markOccurrenceOnFocus != null) {
      removeFocusListener(markOccurrenceOnFocus);
      markOccurrenceOnFocus = null;
    }
  }
    
  
  public void hideBracketMatchWhenNoFocus(boolean hide) {
    // Removing first keeps the listener registered at most once, however often this is called.
    if(bracketMatchOnFocus != null) removeFocusListener(bracketMatchOnFocus);
    
    if(hide) {
      if(bracketMatchOnFocus == null) {
        bracketMatchOnFocus = new FocusListener() {
          @Override
          public void focusGained(FocusEvent e) {
            CodingTextArea.this.setBracketMatchingEnabled(true);
          }
          @Override
          public void focusLost(FocusEvent e) {
            CodingTextArea.this.setBracketMatchingEnabled(false);
          }
        };
      }
      addFocusListener(bracketMatchOnFocus);
    } else {
      // With the listener gone, bracket matching keeps the state set by the last focus event.
      bracketMatchOnFocus = null;
    }
  }
  
  
  public void clearHighlights() {
    // The deque is kept for reuse, and no repaint is requested, so cleared marks stay on screen
    // until the next paint.
    if(this.highlights != null) highlights.clear();
  }

  
  public void addHighlight(Highlight h) {
    /*  This list is read while painting, so a concurrent deque is used.
     */
    if(highlights == null) highlights = new ConcurrentLinkedDeque<Highlight>();
    // Duplicates are allowed, and CodingTextAreaUI paints the highlights from head to tail, so
    // later additions are drawn on top.
    highlights.add(h);
  }
  

  public Deque<Highlight> getHighlights() {
    // Returns the live deque, not a copy, or null before the first addHighlight.
    return this.highlights;
  }
}
