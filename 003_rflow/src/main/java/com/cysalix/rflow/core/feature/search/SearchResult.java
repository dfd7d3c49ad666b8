package com.cysalix.rflow.core.feature.search;

/**
 * A hit of a search. A hit is disabled once it has been replaced, and some hits (e.g. in
 * generated script) can't be replaced at all.
 */
public abstract class SearchResult {
  /**
   * Both flags start true, so a new hit is active and can be replaced until a caller says
   * otherwise.
   */
  private boolean enabled = true;
  private boolean canReplace = true;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean canReplace() {
    return canReplace;
  }

  public void setCanReplace(boolean canReplace) {
    this.canReplace = canReplace;
  }
}
