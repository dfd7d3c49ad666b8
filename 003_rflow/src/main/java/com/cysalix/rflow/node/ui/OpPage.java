/*
 * Pairs an operation with the view that edits it, as one page. toPage keeps the list order and
 * links each page to the next, so for three pages page 0 leads to 1 and page 1 to 2. No next page
 * is set on the last one, and an empty list gives an empty result.
 */
package com.cysalix.rflow.node.ui;

import com.cysalix.rflow.ui.common.view.Page;

import java.util.ArrayList;
import java.util.List;

public class OpPage extends Page {

  private Operation model;
  private OpView view;

  public OpPage(Operation model, OpView view) {
    super(view);
    this.model = model;
    this.view = view;
  }

  public Operation getModel() {
    return model;
  }

  public OpView getView() {
    return view;
  }

  public void startEditing() {
    view.startEditing();
  }

  public static List<Page> toPage(List<OpPage> ops) {
    List<Page> pages = new ArrayList<>(ops.size());
    for (int i = 0; i < ops.size(); ++i) {
      Page page = ops.get(i);
      pages.add(page);
      if (i > 0) {
        pages.get(i - 1).setNextPage(page);
      }
    }
    return pages;
  }
}
