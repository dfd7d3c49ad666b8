package com.cysalix.rflow.core.app.r.base;

import java.util.LinkedHashMap;

/***
 * Builds the head and tail of an immediately invoked anonymous R function,
 * so that the body between them runs without adding anything to the
 * global environment.  Arguments added with <code>addArgs</code> become
 * the function's parameters and the values it is called with.
 */
public class RAnonymousFunction {

    /**
     * Insertion order sets the order of both the parameter list and the call arguments.
     */
    LinkedHashMap<String, String> map;
    
    public RAnonymousFunction() { map = new LinkedHashMap<String, String>(); }
    
    private String getParamsStr() { return String.join(", ", map.keySet()); }

    private String getParamValueStr() {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String s : map.keySet()) {
            sb.append(s);
            String val = map.get(s);
            if(val != null) {
                sb.append(" = ");
                sb.append(val);
            }
            // A separator is added after every key except the last; for example, {a=1, b=null}
            // produces "a = 1, b".
            if(i++ < map.size() - 1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }
    
    /**
     * Adding an existing key replaces its value but keeps its original position.
     */
    public void addArgs(String key, String value) { map.put(key, value); }
    
    public String getHeadStr() { return "(function(" + getParamsStr() + "){"; }
    
    /**
     * Head and tail must be used as a pair around the body; for example, "(function(a){" ... "})(a
     * = 1)".
     */
    public String getTailStr() { return "})(" + getParamValueStr() + ")"; }

    public static String getEmptyHeadStr() { return "(function(){"; }

    public static String getEmptyTailStr() { return "})()"; }
}
