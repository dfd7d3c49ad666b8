/*
 * RSyntaxTextArea parser that turns enabled text search results into notices instead of parsing
 * code. Each parse clears and refills one reused result object and marks every line as parsed. It
 * then adds a notice at the offset and length of each enabled TextSearchResult; other result types
 * are ignored.
 */
package com.cysalix.rflow.core.feature.search;

import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.parser.AbstractParser;
import org.fife.ui.rsyntaxtextarea.parser.DefaultParseResult;
import org.fife.ui.rsyntaxtextarea.parser.ParseResult;
import org.fife.ui.rsyntaxtextarea.parser.ParserNotice;

public class SearchParser extends AbstractParser {
  private SearchResult[] searchResults;
  private DefaultParseResult result;

  public SearchParser(SearchResult[] searchResults) {
    this.result = new DefaultParseResult(this);

    this.searchResults = searchResults;
  }

  public void setSearchResults(SearchResult[] searchResults) {
    this.searchResults = searchResults;
  }

  @Override
  public ParseResult parse(RSyntaxDocument doc, String style) {
    result.clearNotices();
    result.setParsedLines(0, doc.getDefaultRootElement().getElementCount() - 1);

    for (SearchResult sr : searchResults) { 
      if (sr instanceof TextSearchResult) {
        TextSearchResult tsr = (TextSearchResult) sr;
        if (tsr.isEnabled()) {
          // The root element's children are the document's lines, so the index of the element
          // containing the hit's start offset is its zero-based line number.
          int line = doc.getDefaultRootElement().getElementIndex(tsr.getOffset());
          ParserNotice n = new SearchNotice(this, "Search", line, tsr.getOffset(), tsr.getLength());
          result.addNotice(n);
        }
      }
    }

    return result;
  }
}
