/*
 * Labels console text: the first six constants tell where an entry came from, the rest mirror
 * syntax token kinds from RSyntaxTextArea's TokenTypes.
 */
package com.cysalix.rflow.core.app.r.console;

import org.fife.ui.rsyntaxtextarea.TokenTypes;

public enum ElementType {

	
    INPUT, OUTPUT, ERROR, INFO, PROMPT, NULL,
    COMMENT_EOL , RESERVED_WORD, FUNCTION, LITERAL_BOOLEAN,
    LITERAL_NUMBER_DECIMAL_INT, LITERAL_CHAR, IDENTIFIER,
    WHITESPACE,  SEPARATOR, OPERATOR, ERROR_IDENTIFIER;
    
    public boolean isInput(){
        // Only OUTPUT, ERROR and INFO count as non-input; PROMPT, NULL and every token kind report
        // true.
        switch(this){
            case OUTPUT:
            case ERROR:
            case INFO:
                return false;
        }
        return true;
    }
    
    /** Maps a syntax token id to an element type. */
    public static ElementType tokenToType(int token){
    	// Several token kinds collapse: double-quoted strings and chars both give LITERAL_CHAR,
    	// backquoted literals give IDENTIFIER, and any other token id falls through to NULL.
    	switch(token){
    		case TokenTypes.COMMENT_EOL : return COMMENT_EOL;
    		case TokenTypes.RESERVED_WORD : return RESERVED_WORD;
    		case TokenTypes.FUNCTION : return FUNCTION;
    		case TokenTypes.LITERAL_BOOLEAN : return LITERAL_BOOLEAN;
    		case TokenTypes.LITERAL_NUMBER_DECIMAL_INT : return LITERAL_NUMBER_DECIMAL_INT;
    		case TokenTypes.LITERAL_STRING_DOUBLE_QUOTE : return LITERAL_CHAR;
    		case TokenTypes.LITERAL_CHAR : return LITERAL_CHAR;
    		case TokenTypes.LITERAL_BACKQUOTE : return IDENTIFIER;
    		case TokenTypes.IDENTIFIER: return IDENTIFIER;
    		case TokenTypes.WHITESPACE : return WHITESPACE;
    		case TokenTypes.SEPARATOR : return SEPARATOR;
    		case TokenTypes.OPERATOR : return OPERATOR;
    		case TokenTypes.ERROR_IDENTIFIER : return ERROR_IDENTIFIER;
    		default: return NULL;
    	}
    }

}
