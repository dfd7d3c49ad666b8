package com.cysalix.rflow.ui.common.table;

import javax.swing.JPopupMenu;
import javax.swing.table.AbstractTableModel;

/**
 * Base model for a paged result view; DataTablePanel drives it through setRange or next and reads
 * pageSize, forwardOnly and totalRow to set up its buttons.
 */
public abstract class DataTableModel extends AbstractTableModel {
  /**
   * Rows per block. DataTablePanel also treats a block holding fewer rows than this as the last
   * one.
   */
  private int pageSize = 1000;
  private boolean forwardOnly;
  /**
   * Null means the total row count is unknown; isTotalRow depends on that.
   */
  private Integer totalRow;

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public int getPageSize() {
    return pageSize;
  }

  /**
   * 結果セットを任意行でスクロールできない場合を表わす。
   * @param forwardOnly 任意行でスクロールできない場合はtrue。
   */
  protected void setForwardOnly(boolean forwardOnly) {
    this.forwardOnly = forwardOnly;
  }

  public boolean isForwardOnly() {
    return forwardOnly;
  }

  /**
   * 結果セットの行数を取得可能な場合に真を返す。
   * @return 結果セットの行数を取得可能な場合は真。
   * @see #getTotalRow()
   * @see #setTotalRow(Integer)
   */
  public boolean isTotalRow() {
    // A known total of zero still counts as known; only null gives false.
    return totalRow != null;
  }

  /**
   * 結果セットの行数を取得する。
   * @return {@link #isTotalRow()}が真の場合は行数、それ以外の場合はnull。
   */
  public Integer getTotalRow() {
    return totalRow;
  }

  protected void setTotalRow(Integer totalRow) {
    this.totalRow = totalRow;
  }

  /**
   * 行ヘッダのデータ型を表わすクラスを取得する。
   * デフォルトではInteger。
   * @return 行ヘッダのデータ型。
   */
  public Class getRowHeaderClass() {
    return Integer.class;
  }

  /**
   * 行ヘッダの値を取得する。
   * デフォルトでは1から始まる連番。
   * @param row 行
   * @return 行ヘッダの値。
   */
  public Object getRowHeaderValueAt(int row) {
    // Turns the zero-based row into a one-based label, so row 0 shows as 1.
    return row + 1;
  }

  // ================ 以下は実装依存のナビゲーションメソッドです。


  /**
   * 結果セットの行範囲を設定する。
   * @param start 先頭行位置。
   * @param range 行の件数。
   * @throws Exception エラー発生時。
   */
  public abstract void setRange(int start, int range) throws Exception;

  /**
   * 次のブロックを表示する。
   * @param range 行の件数。
   * @throws Exception エラー発生時。
   */
  public abstract void next(int range) throws Exception;

  /**
   * 最初のブロックに移動する。
   * @throws Exception エラー発生時。
   */
  public abstract void first() throws Exception;

  /**
   * 次の行が存在する場合は真を返す。
   * @return 次の行が存在する場合は真。
   */
  public abstract boolean hasNext();

  /**
   * 最初のブロックに移動可能な場合は真を返す。
   * @return 最初のブロックに移動可能な場合は真。
   */
  public abstract boolean canGoFirst();

  // ================ 以下はカスタマイズのための汎用フックメソッドです。

  /**
   * リソースを解放するための処理をここに実装します。
   */
  public abstract void dispose();

  /**
   * {@link DataTablePanel} の JTable のヘッダーに表示されたポップアップメニュー。
   * this メソッドをオーバーライドすれば好きなポップアップメニューを表示することができます。
   * @param columnIndex ポップアップメニュー表示のイベント発生列。
   */
  public JPopupMenu createColumnPopupMenu(final int[] columnIndex) {
    // Null means the column header shows no popup menu.
    return null;
  }
}
