package com.cysalix.rflow.core.app.r.console;

/**
 * Represents an element in the console.
 */
public class ConsoleEntry {

    private ElementType type;
    private String text;
    
    public ConsoleEntry(String text, ElementType type){
        this.type = type;
        this.text = text;
    }
    
    public String getText(){
        return text;
    }
    
    public ElementType getType(){
        return type;
    }
    
    @Override
    public String toString(){
        return text;
    }
    
    /**
     * If the entries contain errors, return the concatenated error text.
     * 
     * @param nullMessage: the message returned when No Error
     */
    public static String getError( Iterable<ConsoleEntry> entries, String nullMessage ) {
        // A null iterable is handled the same as one with no errors.
        if ( entries == null ) return nullMessage;
        StringBuilder stb = new StringBuilder();
        for ( ConsoleEntry entry: entries ) {
            if ( entry.getType() == ElementType.ERROR)
                stb.append( entry.getText() );
        }
        // Only when no error text was added is the fallback message returned.
        if ( stb.length() == 0 )
            return nullMessage;
        return stb.toString();
    }
    
}
