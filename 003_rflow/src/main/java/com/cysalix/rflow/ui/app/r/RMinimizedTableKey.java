/*
 * A table-valued key whose table is shown collapsed into a one-line summary string, adding a
 * summary function, an optional dialog size and a row limit to RTableKey. A TableToStringFunction
 * pairs the string conversion with a mapping from a table cell to its character offset in that
 * string, so both methods must agree on one format; the default is used when the builder supplies
 * none. Instances are made through builder(), whose Builder2 closes the self-typed generic
 * builder.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RMinimizedTableKey extends RTableKey
{
  /**
   * Default format: no columns gives ""; one column joins the values with ", "; more columns
   * render each row as "[a, b]" and join the rows with ", ".
   */
  private static final TableToStringFunction DEFAULT_SUMMARY_FUNCTION = new TableToStringFunction()
  {
    @Override
    public String tableToString(KeysTableModel table)
    {
      switch(table.getColumnCount())
      {
        // Although default is listed first, the switch still sends 0 and 1 columns to their own
        // cases.
        default:
          List<String> rowAry = new ArrayList<String>(table.getRowCount());

          for(KeysTableRow row : table)
          {
            List<String> colAry = new ArrayList<String>(row.getColumnCount());
            for(int i = 0; i < row.getColumnCount(); i++)
            {
              @SuppressWarnings("unchecked")
              Key<Object> key   = (Key<Object>) row.getColumnKey(i);
              Object      value = row.getValue(i);

              colAry.add(key.valueToString(value));
            }
            rowAry.add("[" + StringUtils.join(colAry, ", ") + "]");
          }

          return StringUtils.join(rowAry, ", ");

        // For example the values 1, 2, 3 give "1, 2, 3".
        case 1:
          rowAry = new ArrayList<String>(table.getRowCount());

          List<?>  valueList = table.getValues(0);
          Key      key       = table.getColumnKey(0);

          for(Object value : valueList)
          {
            rowAry.add(key.valueToString(value));
          }

          return StringUtils.join(rowAry, ", ");

        case 0:
          return "";
      }
    }

    // Returns the index where the text of cell (rowIndex, colIndex) begins in tableToString's
    // output; with one column colIndex is ignored.
    @Override
    public int tableIndexToStringOffset(KeysTableModel table, int rowIndex, int colIndex)
    {
      int index = 0;

      switch(table.getColumnCount())
      {
        case 0:
          return 0;

        case 1:
          Key  key = table.getColumnKey(0);

          // For example with values "1", "22", "3" and rowIndex 2 the sum is (1+2)+(2+2)=7, where
          // "3" begins in "1, 22, 3".
          for(int i = 0; i < rowIndex; i++)
          {
            Object value = table.getValueAt(i, 0);
            index += key.valueToString(value).length();

            // Add ", "
            index += 2;
          }
          break;

        default:
          // For example in "[1, x], [2, y]" cell (1, 1) gives row 0 as 2+0+2+2=8, then "[" for 9,
          // then "2, " for 12, the index of "y".
          for(int i = 0; i <= rowIndex; i++)
          {
            KeysTableRow row = table.getRow(i);

            if(i == rowIndex)
            {
              // Add "["
              index += 1;

              for(int j = 0; j < colIndex; j++)
              {
                @SuppressWarnings("unchecked")
                Key<Object> ck  = (Key<Object>) row.getColumnKey(j);
                Object      cv  = row.getValue(j);

                index += ck.valueToString(cv).length();

                // Add ", "
                index += 2;
              }
            }
            else
            {
              for(int j = 0; j < table.getColumnCount(); j++)
              {
                @SuppressWarnings("unchecked")
                Key<Object> ck  = (Key<Object>) row.getColumnKey(j);
                Object      cv  = row.getValue(j);

                index += ck.valueToString(cv).length();
              }

              // Add ", "
              index += 2 * (table.getColumnCount()-1);
              // Add "[" and "]"
              index += 2;
              // Add ", "
              index += 2;
            }
          }
      }

      return index;
    }
  };

  private TableToStringFunction stringFunction;
  /**
   * Either null or two elements, as setDialogSize enforces.
   */
  private int[] dialogSize;
  /**
   * Zero unless the builder sets it.
   */
  private int maxRows;


  public interface TableToStringFunction
  {
    String tableToString(KeysTableModel table);

    int tableIndexToStringOffset(KeysTableModel table, int rowIndex, int colIndex);
  }


 /******************************************************************************
  *
  * Constructor
  *
  ******************************************************************************/

  public RMinimizedTableKey(Builder<?> builder)
  {
    super(builder);

    this.stringFunction  = builder.stringFunction;
    this.dialogSize      = builder.dialogSize;
    this.maxRows         = builder.maxRows;

    // A null function falls back to the default, so getSummary can always delegate.
    if (stringFunction == null)
      stringFunction = DEFAULT_SUMMARY_FUNCTION;
  }


 /******************************************************************************
  *
  * builder
  *
  ******************************************************************************/

  public static Builder<?> builder(String name, String caption, Key<?>... minimumKeys)
  {
    // Builder2 supplies self(), so chained setters return the concrete builder type.
    return new Builder2(name, caption, minimumKeys);
  }


 /******************************************************************************
  *
  * getStringFunction
  *
  ******************************************************************************/

  public TableToStringFunction getStringFunction()
  {
    return stringFunction;
  }


 /******************************************************************************
  *
  * getSummary
  *
  ******************************************************************************/

  public String getSummary(KeysTableModel model)
  {
    return stringFunction.tableToString(model);
  }


 /******************************************************************************
  *
  * getDialogSize
  *
  ******************************************************************************/

  public int[] getDialogSize()
  {
    return dialogSize;
  }


 /******************************************************************************
  *
  * getMaxRows
  *
  ******************************************************************************/

  public int getMaxRows()
  {
    return maxRows;
  }


 /******************************************************************************
  *
  * Builder
  *
  ******************************************************************************/

  public abstract static class Builder<T extends Builder<T>> extends RTableKey.Builder<T>
  {
    private TableToStringFunction stringFunction;
    private int[] dialogSize;
    private int maxRows;


   /******************************************************************************
    *
    * Constructor
    *
    ******************************************************************************/

    public Builder(String name, String caption, Key<?>... minimumKeys)
    {
      super(name, caption, minimumKeys);

      // These defaults are set in the constructor, before any setter the caller chains afterwards.
      setGrowX(true);
      setGrowY(false);
      setLabelPosition("left");
      setMinWidth(150);
    }


   /******************************************************************************
    *
    * build
    *
    ******************************************************************************/

    @Override
    public RMinimizedTableKey build()
    {
      return new RMinimizedTableKey(this);
    }


   /******************************************************************************
    *
    * setStringFunction
    *
    ******************************************************************************/

    public T setStringFunction(TableToStringFunction stringFunction)
    {
      this.stringFunction = stringFunction;
      return self();
    }


   /******************************************************************************
    *
    * setDialogSize
    *
    ******************************************************************************/

    public T setDialogSize(int[] dialogSize)
    {
      // Null is allowed and means no size; any non-null array must have exactly two entries.
      if(dialogSize != null && dialogSize.length != 2)
        throw new IllegalArgumentException("'dialogSize' length must be 2.");
      this.dialogSize = dialogSize;
      return self();
    }


   /******************************************************************************
    *
    * setMaxRows
    *
    ******************************************************************************/

    public T setMaxRows(int maxRows)
    {
      this.maxRows = maxRows;
      return self();
    }
  }


  private static class Builder2 extends Builder<Builder2>
  {
    public Builder2(String name, String caption, Key<?>... minimumKeys)
    {
      super(name, caption, minimumKeys);
    }

    @Override
    protected Builder2 self()
    {
      return this;
    }
  }
}
