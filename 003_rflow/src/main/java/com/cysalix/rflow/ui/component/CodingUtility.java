/*
 * Token-list helpers for painting input-method composed text. copyTokenList clones a line's tokens
 * so that they can be split without changing the document's own list. findComposedText finds the
 * leaf element that carries the composed-text attribute. rebuildToken then splits the copied
 * tokens so that this range becomes a token of its own.
 */
package com.cysalix.rflow.ui.component;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenImpl;

public class CodingUtility {

  /**
   * Returns null for a null list; otherwise each token becomes a new TokenImpl filled by copyFrom
   * and linked in the same order.
   */
  public static Token copyTokenList(Token t) {
    if(t == null) return null;
    TokenImpl dup = new TokenImpl();
    dup.copyFrom(t);
    
    /*
     * You have to keep the first token of a list to
     * deliver a copy.
     */
    TokenImpl dupCurr = dup;
    for(Token orig = t.getNextToken();
          orig != null;
          orig = orig.getNextToken()) {
      TokenImpl dupNew = new TokenImpl();
      dupNew.copyFrom(orig);
      
      dupCurr.setNextToken(dupNew);
      // dupCurr always points at the tail of the copy, so each new token is appended in constant
      // time.
      dupCurr = dupNew;
    }
    
    return dup;
  }
  
  
  public static Element findComposedText(Element root) {
    // Depth-first search in document order: children are pushed in reverse, so the leftmost child
    // is popped first. The result is the first leaf whose attributes define ComposedTextAttribute,
    // or null when there is none.
    Deque<Element> stack = new ArrayDeque<Element>();   
    stack.add(root); 
    Element el = null;
    
    while(stack.size()>0) {
      Element first = stack.pop();
      if(!first.isLeaf()) {
        for(int i=first.getElementCount()-1; i>=0; i--) {
          stack.addFirst(first.getElement(i));
        } 
      } else {
        AttributeSet attrs = first.getAttributes();
        if(attrs != null && attrs.isDefined(StyleConstants.ComposedTextAttribute)) {
          el = first; break;
        } else {
          continue;
        }
      }
    }
    
    return el;
  }

  
  /*
   * When it comes to composed text attribute, we simply rebuild
   * the token list by checking the existence of this attribute
   * first.
   */
  public static Token rebuildToken(
      Element composedText,
      Token firstTokenForLine) {
    // If no token contains the composed start offset, the loop finds nothing and the list comes
    // back unchanged.
    Token scanner = firstTokenForLine;
    Token prev = null;
    TokenImpl target, before, after;
    int totalActiveSize;

    
    while(scanner != null) {
      if(scanner.containsPosition(composedText.getStartOffset())) {
        Token clone = scanner.getNextToken();
        totalActiveSize = scanner.length();
        
        // Grows the span over the following tokens until it covers the composed range or reaches a
        // type-0 token. Those absorbed tokens are then replaced by after.
        while(clone!=null && clone.getType()!=0 && totalActiveSize < 
                composedText.getEndOffset()-scanner.getOffset()) {
          totalActiveSize += clone.length();
          clone = clone.getNextToken();
        }
        
        // Example: scanner at offset 10 with length 4, composed range 12–15, next token length 3.
        // The span becomes 4+3=7, before gets 2, target gets 3 starting at 12, and after gets
        // 7−3−2=2 starting at 15.
        before = new TokenImpl();
        before.copyFrom(scanner);
        before.textCount = composedText.getStartOffset()-before.getOffset();

        target = new TokenImpl();
        target.copyFrom(scanner);
        target.setOffset(composedText.getStartOffset());
        target.textOffset = before.textOffset+before.textCount;
        target.textCount = composedText.getEndOffset()-composedText.getStartOffset(); 
        target.setType(35);
        
        after = new TokenImpl();
        after.copyFrom(scanner);
        after.setOffset(target.getOffset()+target.textCount);
        after.textOffset = target.textOffset+target.textCount;
        after.textCount = totalActiveSize - target.textCount - before.textCount;
        
        // An empty before is skipped, so the link from prev, or the returned head, goes straight
        // to target.
        if(prev!=null)
          ((TokenImpl) prev).setNextToken(before.textCount==0?target:before);
        else
          firstTokenForLine = before.textCount==0?target:before;
     
        before.setNextToken(target);
        // An empty after is skipped, and target links directly to clone, the first token outside
        // the span.
        target.setNextToken((after.textCount==0)?clone:after);
        after.setNextToken(clone);
        
        break;
      }  
      prev = scanner;
      scanner = scanner.getNextToken();
    }
    
    return firstTokenForLine;
  }    
}
