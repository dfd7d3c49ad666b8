package com.cysalix.rflow.ui.component;

import com.cysalix.rflow.ui.app.r.script.RSyntaxFieldView;
import com.cysalix.rflow.ui.app.r.script.RflowCodingTextField;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.util.Deque;

import javax.swing.JComponent;
import javax.swing.text.Caret;
import javax.swing.text.Element;
import javax.swing.text.View;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextAreaUI;
import org.fife.ui.rtextarea.ConfigurableCaret;
import org.fife.ui.rtextarea.RTextArea;

public class CodingTextAreaUI extends RSyntaxTextAreaUI {
  public CodingTextAreaUI(JComponent c) {
    super(c);
  }
  
  
  @Override
  public View create(Element elem) {
    RTextArea rta = getRTextArea();
    if(rta instanceof RSyntaxTextArea) {
      boolean wrapped = ((RSyntaxTextArea)rta).getLineWrap();
      
      if(wrapped) {
        return new CodingWrappedSyntaxView(elem);
      } else if(rta instanceof RflowCodingTextField) {
        // Instantiate a view for single-line text fields
        return new RSyntaxFieldView(elem);
      } else {
        return new CodingSyntaxView(elem);
      }
    }
    
    return null;
  }

  
  @Override
  protected Caret createCaret() {
    ConfigurableCaret c = new ConfigurableCaret() {
      /*
       *  The original adjustVisibility(Rectangle) under class DefaultCaret
       *  implements scrolling when Caret figures out that the caret is
       *  located outside of the visible rectangle of the text pane.
       *  
       *  This scrolling is skipped while the CodingTextArea has
       *  stopCaretScroll set.
       */
      @Override
      protected void adjustVisibility(Rectangle r) {
        if(!(textArea instanceof CodingTextArea) ||
           !((CodingTextArea) textArea).isStopCaretScroll()) {
          super.adjustVisibility(r);
        }
      }

      /*
       *  Activate and deactivate the cursor position indicator
       */
      @Override
      public void focusGained(FocusEvent e) {
        // The look is adjusted only for enabled areas with caret trace on; the base handling
        // always runs afterwards.
        if(textArea.isEnabled()) {
          if(textArea instanceof CodingTextArea) {
            CodingTextArea cTextArea = (CodingTextArea) textArea;
            
            if(cTextArea.isCaretTrace()) {
              cTextArea.configureActiveCaret(this);
              setVisible(true);
            }
          }
        }
        
        super.focusGained(e);
      }
      
      @Override
      public void focusLost(FocusEvent e) {
        // The base handling runs first, and then the caret is made visible again in its inactive
        // style, so it stays drawn after focus leaves.
        super.focusLost(e);
        
        if(textArea.isEnabled()) {
          if(textArea instanceof CodingTextArea) {
            CodingTextArea cTextArea = (CodingTextArea) textArea;
            
            if(cTextArea.isCaretTrace()) {
              cTextArea.configureInactiveCaret(this);
              setVisible(true);
            }  
          }
        }    
      }
    };
    
    // Make sure the caret is blinking
    c.setBlinkRate(500);
    
    return c;
  }
  
  
  /* Paints the text area's own highlights before the line highlights. */
  @Override
  protected void paintLineHighlights(Graphics g) {
    if(textArea instanceof CodingTextArea) {
      Deque<Highlight> highlights = ((CodingTextArea) textArea).getHighlights();
      if(highlights != null) {
        Rectangle r = textArea.getVisibleRect();
        
        for(Highlight h : highlights) {
          h.paint(g,((CodingTextArea) textArea), r);
        }
      }
    }
    
    super.paintLineHighlights(g);
  }
}
