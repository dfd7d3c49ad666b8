/*
 * Records a search hit in one table cell: its row and column, plus offset and length within that
 * cell's text.
 */
package com.cysalix.rflow.core.feature.search;

/**
 * Hit in the text of a table cell.
 */
public class TableTextSearchResult extends TextSearchResult {
  private int row;
  private int column;

  /**
   * Sorting uses the inherited compareTo, which compares only offsets, not row or column.
   */
  public TableTextSearchResult(int row, int column, int offset, int length) {
    super(offset, length);
    this.row = row;
    this.column = column;
  }

  public int getRow() {
    return row;
  }

  public int getColumn() {
    return column;
  }
}
