package com.cysalix.rflow.core.app.r.console;

public enum ElementType {

	
    INPUT, OUTPUT, ERROR, INFO, PROMPT, NULL,
    COMMENT_EOL , RESERVED_WORD, FUNCTION, LITERAL_BOOLEAN,
    LITERAL_NUMBER_DECIMAL_INT, LITERAL_CHAR, IDENTIFIER,
    WHITESPACE,  SEPARATOR, OPERATOR, ERROR_IDENTIFIER;
    
    public boolean isInput(){
        // Everything except output, error and info counts as input, including prompt, null and all
        // syntax token types.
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
    	// Token ids missing from this list map to NULL; several ids can share one type.
    	switch(token){
    		case 1 : return COMMENT_EOL;
    		case 6 : return RESERVED_WORD;
    		case 8 : return FUNCTION;
    		case 9 : return LITERAL_BOOLEAN;
    		case 10 : return LITERAL_NUMBER_DECIMAL_INT;
    		case 13 : return LITERAL_CHAR;
    		case 14 : return LITERAL_CHAR;
    		case 15 : return IDENTIFIER;
    		case 20: return IDENTIFIER;
    		case 21 : return WHITESPACE;
    		case 22 : return SEPARATOR;
    		case 23 : return OPERATOR;
    		case 35 : return ERROR_IDENTIFIER;
    		default: return NULL;
    	}
    }

}
