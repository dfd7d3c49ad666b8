package com.cysalix.rflow.ui.component;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.View;

import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenImpl;
import org.fife.ui.rsyntaxtextarea.TokenPainter;
import org.fife.ui.rsyntaxtextarea.WrappedSyntaxView;

public class CodingWrappedSyntaxView extends WrappedSyntaxView {
  private Segment drawSeg = new Segment();
  
  
  public CodingWrappedSyntaxView(Element el) {
    super(el);
  }

  
  @Override
  public Shape modelToView(int position, Position.Bias bias, int endPos, Position.Bias endBias, Shape alloc) throws
      BadLocationException {
    // Caret and selection rectangles are kept at least 3 pixels wide so a zero-width caret stays
    // visible.
    Shape  s = super.modelToView(position,bias,endPos,endBias,alloc);
    if(s instanceof Rectangle) {
      /*
       * A zero-width rectangle is widened to 3 pixels.
       */
      Rectangle rSuper = (Rectangle) s;
      if(rSuper.width == 0) rSuper.width = 3;
      return rSuper;
    } else return s;
  }
  
  
  /*
   * We override the WrappedSyntaxView method to allow drawing
   * a view with COMPOSE_TEXT attribute.
   */
  @Override
  protected void drawView(
      TokenPainter painter,
      Graphics2D g2d,
      Rectangle rect,
      View lineView,
      int fontHeight,
      int y,
      int line) {  
    RSyntaxTextArea host = (RSyntaxTextArea)getContainer();

    float x = rect.x;
    LayeredHighlighter h = (LayeredHighlighter)host.getHighlighter();
    RSyntaxDocument doc = (RSyntaxDocument)getDocument();
    Element elem = getElement();
    int selStart = lineView.getStartOffset();
    int selEnd = lineView.getEndOffset();

    try {
      // On failure the stack trace is printed and painting continues with whatever the segment
      // holds.
      doc.getText(selStart, selEnd-selStart, drawSeg);
    } catch(BadLocationException ble) {
      ble.printStackTrace();
    }
    // Maps document offsets to indexes in drawSeg; tokens built below subtract it.
    int drawOffset = selStart-drawSeg.offset;
    
    // An empty line only gets its highlights painted.
    Token tokenList = CodingUtility.copyTokenList(doc.getTokenListForLine(line));
    if (tokenList!=null && tokenList.getType()==Token.NULL) {
      h.paintLayeredHighlights(g2d, selStart,selEnd, rect, host, this);
      return;
    }

    // Split composed (input method) text into its own token.
    Element ce = CodingUtility.findComposedText(elem.getElement(line));
    if(ce != null) tokenList = CodingUtility.rebuildToken(ce, tokenList);   
    
    while (tokenList!=null && tokenList.isPaintable()) {
      // Get where this line will wrap.
      int end = calculateBreakPosition(selStart, tokenList, x);

      // The x value we are going to paint this line fragment at.
      x = rect.x;

      // Paint any highlighted bits in this line fragment
      h.paintLayeredHighlights(g2d, selStart,end, rect, host, this);

      // Now paint all the tokens in the token list until
      // we've reached the end of the line fragment.
      while (tokenList!=null && tokenList.isPaintable() && tokenList.getOffset()+tokenList.length()-1<end) {
        x = painter.paint(tokenList, g2d, x, y, host, this);
        tokenList = tokenList.getNextToken();
      }
      
      // A token crossing the wrap point is painted only up to end and then trimmed to start there
      // for the next fragment.
      if (tokenList!=null && tokenList.isPaintable() && tokenList.getOffset()<end) {
        int tmpOffset = tokenList.getOffset();
        Token token = new TokenImpl(drawSeg, tmpOffset-drawOffset, end-1-drawOffset, tmpOffset, tokenList.getType(), tokenList.getLanguageIndex());
        painter.paint(token, g2d, x, y, host, this);
        token = null;
        ((TokenImpl) tokenList).makeStartAt(end);
      }

      // Prepare for the next line of the fragment.
      selStart = end==selStart ? selEnd : end;
      y += fontHeight;
    }

    if(host.getEOLMarkersVisible()) {
      g2d.setColor(host.getForegroundForTokenType(21));
      g2d.setFont(host.getFontForTokenType(21));
      // The pilcrow is drawn after the last fragment, one line up because y was already advanced.
      g2d.drawString("\u00B6", x, y - fontHeight);
    }
  }  
}
