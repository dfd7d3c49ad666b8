/*
 * A problem found in a flow: a message, a severity that defaults to ERROR, and whether the flow
 * may still run; errorsToHtml joins messages for display.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.ui.util.UIUtility;

public interface FlowError {
	public String getErrorMessage();
    public boolean isExecutable();
	public default ErrorLevel getLevel() {return ErrorLevel.ERROR;}
    
  
    /**
     * FlowErrorのリストをHTMLに変換して返す.
     * 空の場合はnullを返す.
     * @param errors
     * @return
     */
    public static String errorsToHtml(Iterable<FlowError> errors) {
    	// Null or empty input yields null instead of empty HTML; otherwise each message ends with
    	// a newline before conversion.
    	if(errors == null ||!(errors.iterator().hasNext())) return null;
    
    	StringBuilder sb = new StringBuilder();
    	
    	for(FlowError error : errors) {
    		String msg = error.getErrorMessage();
    		sb.append(msg).append("\n");
    	}
    	
    	return UIUtility.convertToHTML(sb.toString());
    }

}
