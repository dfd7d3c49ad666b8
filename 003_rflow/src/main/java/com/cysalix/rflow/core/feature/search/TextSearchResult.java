package com.cysalix.rflow.core.feature.search;

/**
 * Hit in a text: offset and length of the matched characters. Hits are ordered by offset, so a
 * sorted list of them can be searched for a position.
 */
public class TextSearchResult extends SearchResult implements Comparable<TextSearchResult> {
  private int offset;
  private int length;

  public TextSearchResult(int offset, int length) {
    this.offset = offset;
    this.length = length;
  }

  public int getOffset() {
    return offset;
  }

  /**
   * Changing the offset of a hit in a sorted list breaks that order until the list is sorted
   * again.
   */
  public void setOffset(int offset) {
    this.offset = offset;
  }

  public int getLength() {
    return length;
  }

  public void setLength(int length) {
    this.length = length;
  }

  /**
   * @return offset after the last matched character
   */
  public int getEnd() {
    // For example, offset 5 and length 3 give 8.
    return offset + length;
  }

  @Override
  public int compareTo(TextSearchResult o) {
    // Hits at the same offset compare as equal even when their lengths differ, so this order does
    // not match equals.
    return Integer.compare(offset, o.offset);
  }
}
