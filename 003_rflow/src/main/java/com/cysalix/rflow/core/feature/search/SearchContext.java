/*
 * Holds the options for one search: the query, the flow node to search from, and flags for object
 * matching, case, regular expressions, searching everything and script search. The query is
 * compiled lazily into a single-line and a multi-line pattern. Each pattern is cached after its
 * first use, and bad syntax is reported as a ParseException. Equality and hash code compare every
 * option except script search, so contexts differing only in that flag count as equal.
 */
package com.cysalix.rflow.core.feature.search;

import com.cysalix.rflow.core.flow.FlowNode;

import java.text.ParseException;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SearchContext {
  private FlowNode searchRootNode;
  private String query;
  private boolean matchObject;
  private boolean regularExpression;
  private boolean searchAll;
  private boolean matchCase;
  private boolean scriptSearch;
  private Pattern regexPattern;
  private Pattern regexPatternMulti;

  public SearchContext(FlowNode searchRootNode, String query, boolean matchObject,
    boolean matchCase, boolean regularExpression, boolean searchAll, boolean scriptSearch) {
    this.searchRootNode = searchRootNode;
    this.query = query;
    this.matchObject = matchObject;
    this.matchCase = matchCase;
    this.regularExpression = regularExpression;
    this.searchAll = searchAll;
    this.scriptSearch = scriptSearch;
  }

  /**
   * This constructor leaves the root node null and the search-all and script-search flags false.
   */
  public SearchContext(String query, boolean matchObject, boolean matchCase,
    boolean regularExpression) {
    this.query = query;
    this.matchObject = matchObject;
    this.matchCase = matchCase;
    this.regularExpression = regularExpression;
  }

  public FlowNode getSearchRootNode() {
    return searchRootNode;
  }

  public String getQuery() {
    return query;
  }

  public boolean isMatchObject() {
    return matchObject;
  }

  public boolean isRegularExpression() {
    return regularExpression;
  }

  public boolean isSearchAll() {
    return searchAll;
  }

  public Pattern getRegexPattern() throws ParseException {
    try {
      // The query is compiled as a regex even when regularExpression is false. The cache cannot go
      // stale because neither the query nor the case flag has a setter. A null query throws
      // NullPointerException, which is not converted.
      if (regexPattern == null) {
        regexPattern = Pattern.compile(query, isMatchCase() ? 0 : Pattern.CASE_INSENSITIVE);
      }
      return regexPattern;
    } catch (PatternSyntaxException e) {
      // Rethrows as the checked ParseException with the offending pattern and error index. That
      // index is -1 when the syntax error has no position.
      throw new ParseException(e.getPattern(), e.getIndex());
    }
  }

  public Pattern getMultiLineRegexPattern() throws ParseException {
    try {
      if (regexPatternMulti == null) {
        // MULTILINE makes ^ and $ match at every line break, not only at the start and end of the
        // whole text. Case-insensitivity is added unless match-case is set.
        int flags = Pattern.MULTILINE;
        if (!isMatchCase()) {
          flags |= Pattern.CASE_INSENSITIVE;
        }
        regexPatternMulti = Pattern.compile(query, flags);
      }
      return regexPatternMulti;
    } catch (PatternSyntaxException e) {
      throw new ParseException(e.getPattern(), e.getIndex());
    }
  }

  public boolean isMatchCase() {
    return matchCase;
  }

  public boolean isScriptSearch() {
    return scriptSearch;
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, so the two stay consistent.
    HashCodeBuilder builder = new HashCodeBuilder();
    builder.append(searchRootNode);
    builder.append(query);
    builder.append(matchObject);
    builder.append(regularExpression);
    builder.append(searchAll);
    builder.append(matchCase);
    return builder.hashCode();
  }

  @Override
  public boolean equals(Object object) {
    if (!(object instanceof SearchContext)) {
      return false;
    }
    SearchContext rhs = (SearchContext) object;
    EqualsBuilder builder = new EqualsBuilder();
    builder.append(searchRootNode, rhs.searchRootNode);
    builder.append(query, rhs.query);
    builder.append(matchObject, rhs.matchObject);
    builder.append(regularExpression, rhs.regularExpression);
    builder.append(searchAll, rhs.searchAll);
    builder.append(matchCase, rhs.matchCase);
    return builder.isEquals();
  }
}
