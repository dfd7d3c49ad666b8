/*
 * Holds one immutable argument as a parameter name and a value, both required to be non-null. An
 * empty parameter name marks a positional argument, and toString prints the value alone in that
 * case. Equality and hashing use both fields.
 */
package com.cysalix.rflow.core.app.r.base;

public class ArgEntry {
    
    private String param, value;
    
    /**
     * Rejects null for either field, so later string calls on param and value never throw
     * NullPointerException.
     */
    public ArgEntry(String param, String value) {
        
        if (param == null) {
            throw new IllegalArgumentException("param can't be null");
        }
        
        if (value == null) {
            throw new IllegalArgumentException("value can't be null");
        }
        
        this.param = param;
        this.value = value;
    }

    /**
     * False only when param is the empty string.
     */
    public boolean isParam() { return !param.equals(""); }

    public boolean isValue() { return !value.equals(""); }
    
    public String getParam() { return param; }

    public String getValue() { return value; }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + param.hashCode();
        return prime * result + value.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        ArgEntry other = (ArgEntry) obj;
        if (!param.equals(other.param)) return false;
        if (!value.equals(other.value)) return false;
        return true;
    }

    @Override
    public String toString() {
        // For example, param "col" and value "2" print as "col = 2", while an empty param with
        // value "2" prints as "2".
        return (isParam()) ? param + " = " + value : value;
    }

}
