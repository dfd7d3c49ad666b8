/*
 * Value error tied to a table cell by row and column that wraps another error and forwards level
 * and message to it, while reporting no key and no children.
 */
package com.cysalix.rflow.core.common.keyvalue;

import java.util.List;

/**
 * Error in a table cell.
 */
public class TableCellError extends AbstractValueError {
   
   private int row;
   private int column;
   private ValueError error;

   public TableCellError(int pRow, int pColumn, ValueError pError) {
      this.row = pRow;
      this.column = pColumn;
      this.error = pError;
   }

   public int getRow() {
      return row;
   }
   
   public int getColumn() {
      return column;
   }

   public ValueError getError() {
      return error;
   }

   /** 
    * @{inheritDoc}
    */
   @Override
   public int getLevel() {
      // A null wrapped error makes this and getMessage throw NullPointerException.
      return this.error.getLevel();
   }

   /** 
    * @{inheritDoc}
    */
   @Override
   public String getMessage(boolean pWithKeyDescription, boolean pWithValue) {
      return this.error.getMessage(pWithKeyDescription, pWithValue);
   }

   /** 
    * @{inheritDoc}
    */
   @Override
   public Key<?> getKey() {
      // The cell, not a key, locates this error, so callers use row and column.
      return null;
   }

   /** 
    * @{inheritDoc}
    */
   @Override
   public boolean isContainer() {
      return false;
   }

   /** 
    * @{inheritDoc}
    */
   @Override
   public List<ValueError> getChildren() {
      return null;
   }
}
