/*
 * Infers the narrowest R-style type (logical, integer, real, complex or character) that fits every
 * string fed to input(). The four flags start true and are only ever cleared, so each call can
 * narrow the guess but never widen it. The getters and getGuess() read the flags in a fixed order
 * of precedence. NA markers, blank strings and the literal "NA" are skipped, so they leave the
 * guess unchanged.
 */
package com.cysalix.rflow.core.app.r.base;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class RTypeGuesser {
  
  /**
   * Each flag means the values seen so far still fit that type; none is ever set back to true.
   */
  private boolean isLogical = true;
  private boolean isInteger = true;
  private boolean isReal = true; // double
  private boolean isComplex = true;
  
  /**
   * Values counted as missing; they are matched after trimming and never narrow the guess.
   */
  private Set<String> naStrings;
  
  public RTypeGuesser(Collection<String> naStrings) {
    setNaString(naStrings);
  }
  
  /**
   * Adds to the existing set rather than replacing it, so repeated calls build up the NA strings.
   */
  public RTypeGuesser setNaString(Collection<String> naStrings) {
    if (this.naStrings == null) {
      this.naStrings = new HashSet<String>(naStrings.size());
    }
    this.naStrings.addAll(naStrings);
    return this;
  }
  
  public boolean isCharacter() {
    return (!(isLogical || isInteger || isReal || isComplex));
  }
  
  public boolean isLogical() {
    return isLogical;
  }
  
  public boolean isInteger() {
    return isInteger;
  }
  
  /**
   * A type only counts when no narrower type still fits, so "3" reports integer even though isReal
   * stays true.
   */
  public boolean isReal() {
    return !isInteger && isReal;
  }
  
  public boolean isComplex() {
    return !isInteger && !isReal && isComplex;
  }
  
  /**
   * Checks from narrowest to widest; character is the fallback once every flag is cleared.
   */
  public String getGuess() {
    if (isLogical()) {
      return "logical";
    } else if (isInteger()) {
      return "integer";
    } else if (isReal()) {
      return "real";
    } else if (isComplex()) {
      return "complex";
    } else {
      return "character";
    }
  }
  
  public void input(String str) {
    if (str == null) {
      str = "";
    }
    str = str.trim();

    if (str.isEmpty()) {
      return;
    }
    
    if (naStrings != null && naStrings.contains(str)) {
      return;
    }
    
    // Once every flag is cleared no input can change the result, so parsing is skipped.
    if (isCharacter()) {
      return;
    }
    
    if (str.equals("NA")) {
      return;
    } else if (str.equals("NaN")) {
      // "NaN" can only be real or complex, so logical and integer are ruled out.
      isInteger = false;
      isLogical = false;
      return;
    }
    
    int i = 0;

    if (i < str.length()) {
      char c = str.charAt(i);
      
      if (isLogical) {
        // Only the exact values "F", "T", "FALSE" and "TRUE" count as logical.
        if (str.equals("F") || str.equals("T") || str.equals("FALSE") || str.equals("TRUE")) {
          // acceptable
          isInteger = false;
          // A logical value clears every numeric flag, so a later number such as "5" leaves
          // nothing and falls through to character.
          isReal = false;
          isComplex = false;
          return;
        }
        // Any other input rules out logical and goes on to the number parser.
        isLogical = false;
      }
      
      if (isReal || isInteger || isComplex) {
  
        numberLoop:
        for(int numberOfTok = 0; ; ) {
          
          // Any run of leading signs is skipped, so "--3" parses like "3".
          while (c == '-' || c == '+') {
            i++;
            c = charAt(str, i);
          }
          
          if (i < str.length()) {
            // "Inf" after the signs fits real or complex, but not integer.
            if (str.substring(i).equals("Inf")) {
              // acceptable
              isInteger = false;
              return;
            }
          }
          
          if (isDigit(c) || c == '.') {
            int numberStart = i;

            // 0. digits
            // 1. hexadecimal mark  ( ( "0x" | "0X" ) { "." } ) | "0x"
            // 2. "." mark
            // 3. "e" | "E", then (exponential mark) ("+" | "-" | digit)
            // 4. hexadecimal number. "p" | "P"  then (exponential mark) ("+" | "-" | digit)
            // 5. integer mark "L": integer
            
            boolean hasDot = false;
            // Set to 1 once an "e" or "p" exponent has been read.
            int hasSciNum = 0;
            int numberOfDots = 0;

            if (c == '.') {
              hasDot = true;
              numberOfDots = 1;
            }
            
            char prevChar = c;
            int numberOfHexDigits = 0;
            for(;;) {
              i++;
              c = charAt(str, i);

              // Scanning stops at any character that cannot be part of a number; that character,
              // left in c, is then checked below.
              if (!isDigit(c) && c != '.' && c != 'e' && c != 'E' && c != 'x' && c != 'X' && c != 'L') break;
              if (c == 'L') break;
              
              if (c == 'x' || c == 'X') {
                // only directly after a leading "0"
                if (i - numberStart > 2 || prevChar != '0') break numberLoop;
                for(;;) {
                  i++;
                  c = charAt(str, i);
                  if (isDigit(c) || (('a' <= c) && (c <= 'f')) || (('A' <= c) && (c <= 'F')) || c == '.') {
                  } else {
                    break;
                  }
                  
                  if (c == '.') {
                    if (numberOfDots > 0) break numberLoop;
                    numberOfDots++;
                    hasDot = true;
                  }
                  numberOfHexDigits++;
                }
                
                // "0x" needs at least one hex digit, and a hex value with a dot needs a "p"
                // exponent.
                if (numberOfHexDigits == 0) break numberLoop;
                
                if (c == 'p' || c == 'P') {
                  hasSciNum = 1;
                  i++;
                  c = charAt(str, i);
                  
                  if (isDigit(c) || c == '-' || c == '+') {
                  } else {
                    break numberLoop;
                  }
                  
                  if (c == '+' || c == '-') {
                    i++;
                    c = charAt(str, i);
                  }
                  
                  boolean digitFound = false;
                  for(;;) {
                    if (isDigit(c)) {
                    } else {
                      break;
                    }
                    i++;
                    c = charAt(str, i);
                    digitFound = true;
                  }
                  if (!digitFound) break numberLoop;
                }
                
                if (hasDot && hasSciNum == 0) break numberLoop;
                break;

              } // if [x|X]
              
              if (c == 'E' || c == 'e') {
                if (hasSciNum > 0) break;
                hasSciNum = 1;
                
                // no "." is allowed after the exponent mark
                if (numberOfDots == 0) {
                  // A count of 2 makes any later dot end the scan, so "1e2.5" does not count as a
                  // number.
                  numberOfDots = 2;
                }
                
                i++;
                c = charAt(str, i);
                
                if (isDigit(c) || c == '+' || c == '-') {
                  
                } else {
                  break numberLoop;
                }
                
                if (c == '+' || c == '-') {
                  i++;
                  c = charAt(str, i);
                  // A signed exponent needs a digit, so "1e+" ends the scan and is later treated
                  // as character.
                  if (!isDigit(c)) break;
                }
                
              }
              
              if (c == '.') {
                if (numberOfDots > 0) break;
                numberOfDots++;
                hasDot = true;
              }
              prevChar = c;
            }
            
            // A trailing "i" marks the imaginary part of a complex value.
            if (c == 'i') {
              i++;
            }
            
            // Only the imaginary part may follow a first term, so "1+2" becomes character.
            if (numberOfTok > 0 && c != 'i') {
              break;
            }
            
            // Text left after the number may only be a sign that starts a second term; "12abc"
            // stops at 'a' and becomes character.
            if (i < str.length() - 1) {
              c = charAt(str, i);
              if (c == '+' || c == '-') {
              } else {
                break;
              }
            }
            
            // "2i" or "1+2i" leaves complex as the only numeric type.
            if (c == 'i') {
              isInteger = false;
              isReal = false;
              
            } else if (c == 'L') {
              // the "L" suffix is only valid for plain integers
              if (hasSciNum > 0 || hasDot) {
                // "1.5L" or "1e3L" is not a number here, so it drops to character.
                break;
              }
                
            } else {
              
              // A dot or exponent rules out integer, so "3.5" ends as real.
              if (hasSciNum > 0 || hasDot) {
                isInteger = false;
                
              }
              
              // For "1+2i" the first term stops at '+', the loop goes round again to skip the
              // sign, then reads "2i" as the imaginary part.
              if (i < str.length()) {
                numberOfTok++;
                continue;
              }
            }
            return;
            
          } else {
            // unrelated character is not allowed for number
            break;
          }
        }
        
      }
      
      // not a valid number: only character is left
      isLogical = false;
      // Every path that breaks out of the parse ends here, so the string is taken as plain text.
      isInteger = false;
      isReal = false;
      isComplex = false;
    }
    
  }
  
  private static boolean isDigit(char c) {
    return '0' <= c && c <= '9';
  }
  /**
   * Returns '\0' past the end so the scanning loops can read ahead and stop on a non-digit without
   * bounds checks.
   */
  private static char charAt(String str, int i) {
    if (i < str.length()){
      return str.charAt(i);
    } else {
      return '\0';
    }
  }
  
}
