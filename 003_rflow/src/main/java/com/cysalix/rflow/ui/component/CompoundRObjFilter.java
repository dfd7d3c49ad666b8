package com.cysalix.rflow.ui.component;

public class CompoundRObjFilter extends RObjFilter {
  private RObjFilter[] filters;
  
  
  public CompoundRObjFilter(RObjFilter[] filters) {
    this.filters = filters;
  }
  
  @Override
  public String getEvalFormula(String fileName) {
    String ret = "";
    
    // An empty filter array always evaluates as TRUE.
    if(filters.length < 1) return "TRUE";
    
    for(int i=0; i<filters.length; i++)
      ret += "("+filters[i].getEvalFormula(fileName)+")"+filterType;
    
    // Drops the trailing joiner; example: A, B with joiner " & " gives "(A) & (B)".
    return ret.substring(0, ret.length()-filterType.length());
  }

}
