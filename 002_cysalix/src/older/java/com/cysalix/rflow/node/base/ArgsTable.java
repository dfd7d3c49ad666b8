/*
 * A Swing table for editing a list of parameter and value pairs held in an ArgListMod. The inner
 * model shows one blank row after the entries, and writing to that row appends a new entry, so the
 * user adds arguments by typing in the last row. Rows the list reports as defaults are drawn light
 * gray. When an edited or inserted row shares its parameter name with a row of the other kind, the
 * model drops the default one. The cell editor completes parameter names for the function set by
 * setFunction and completes values from RCommand. The Delete key removes the selected rows, and
 * right-clicking a value cell offers a file chooser.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.Constants;
import com.cysalix.rflow.Prefs;
import com.cysalix.rflow.RCommand;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.tool.RflowTextField;
import com.cysalix.rflow.tool.SupportControl;
import com.cysalix.rflow.util.FileChooserUtility;
import com.cysalix.rflow.util.FileUtility;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

public class ArgsTable extends JTable{
    /**
     * Function whose argument names feed completion in the parameter column; while it is null,
     * that column offers no completion.
     */
    private String function;

    public ArgsTable(){
        super();
        setModel(new ArgsTableModel());
        setDefaultRenderer(String.class, new ArgsTableRenderer());
        setDefaultEditor(String.class, new ArgsTableCellEditor(new RflowTextField()));
        addKeyListener(new KeyHandler());
        addMouseListener(new MouseHandler());

        // Typing on a selected cell starts editing and moves keyboard focus into the editor's text
        // field.
        setSurrendersFocusOnKeystroke(true);
        }

  /**
   * 
   * @return セルエディタ
   */
  public TableCellEditor getTableCellEditor(){
    return getDefaultEditor(String.class);
  }

  /**
   * 引数のTable定義をセットする。
   * @param arglist
   */
  public void setArgsList(ArgListMod arglist){
    ((ArgsTableModel)getModel()).setEntrys(arglist);
  }

  /**
   * 
   * @return 引数のTable定義
   */
  public ArgListMod getArgsList(){
    // Returns a clone of the model's list rather than the list itself.
    return (ArgListMod) ((ArgsTableModel)getModel()).entrys.clone();
  }

  public void setDefaultList(String function){
    ArgsTableModel model = (ArgsTableModel)getModel();
    // Only the list is changed here; no table event is fired, so the view shows the new defaults
    // on its next repaint.
    model.entrys.setDefaultList(function);
  }

  public void setDefaultMap(ArgListMod defaultList){
    ArgsTableModel model = (ArgsTableModel)getModel();
    model.entrys.setDefaultList(defaultList);
  }

  public void clearDefaultArgs(){
    ArgsTableModel model = (ArgsTableModel)getModel();
    
    // Walks from the bottom up so that removing row i does not shift rows still to be checked; the
    // trailing blank row is never reported as a default.
    for(int i=model.getRowCount()-1;i>=0;i--){
      if(model.isRowDefaultValue(i)){
        model.removeRow(i);
      }
    }
  }
  
  public ArgListMod getDefaultList(){
    ArgsTableModel model = (ArgsTableModel)getModel();
    return (ArgListMod) model.entrys.getDefaultList().clone();
  }

  public void addRow(ArgEntry entry){
    ArgsTableModel model = (ArgsTableModel)getModel();
    model.addRow(entry);
  }

  public void setFunction(String function){
    this.function = function;
  }

  @Override
  public void setEnabled(boolean enabled){
    // The header renderer and String renderer are single shared components, so they must be
    // enabled or disabled with the table for their text to grey out.
    super.setEnabled(enabled);
    ((Component)getTableHeader().getDefaultRenderer()).setEnabled(enabled);
    ((Component)getDefaultRenderer(String.class)).setEnabled(enabled);
  }

  /**
   *
   * テーブル用TableModel
   * 
   *
   */
  private class ArgsTableModel extends AbstractTableModel implements TableModelListener{
    /**
     * Column indices used by getValueAt, setValueAt and the editor, which treats column 1 as the
     * value column.
     */
    final static int COLUMN_PARAM = 0, COLUMN_VALUE = 1;
    private final String[] colNames = {Messages.getString("ArgsTable.parameter"), Messages.getString("ArgsTable.value")};
    private ArgListMod entrys;

    public ArgsTableModel(){
      this(new ArgListMod());
    }

    public ArgsTableModel(ArgListMod entrys){
      this.entrys = entrys;
      // The model listens to its own events so that tableChanged can remove conflicting default
      // rows after every insert or update.
      addTableModelListener(this);
    }

    public void setEntrys(ArgListMod entrys){
      this.entrys = entrys;
      // Keeps the caller's list object rather than a copy, so later edits change that list.
      fireTableDataChanged();
    }

    public void addRow(ArgEntry entry){
      entrys.add(entry);
      fireTableRowsInserted(entrys.size()-1, entrys.size()-1);
    }

    public boolean isRowDefaultValue(int row){
      if(row<0||row>entrys.size()-1) return false;
      return entrys.isDefaultValue(row);
    }

    public String getColumnName(int column){
      return colNames[column]; }

    public Class<?> getColumnClass(int columnIndex){
      return String.class; }

    public boolean isCellEditable(int rowIndex, int columnIndex){
      return true; }

    public int getColumnCount(){
      return colNames.length; }

    public int getRowCount(){
      // One more than the number of entries: the last row is the blank row used for adding an
      // entry.
      return entrys.size()+1; }

    public Object getValueAt(int rowIndex, int columnIndex){
      // The blank row shows null in both columns.
      if(entrys.size()<=rowIndex) return null;
      switch (columnIndex) {
      case COLUMN_PARAM:
        return entrys.get(rowIndex).getParam();
      case COLUMN_VALUE:
        return entrys.get(rowIndex).getValue();
      }
      return null;
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex){
      // Editing the blank row first appends an empty entry. For example, with 3 entries, typing in
      // row 3 adds entry 3 and fires an insert for row 3, and only then is the edited column
      // filled.
      if(entrys.size()<=rowIndex){
        entrys.add(new ArgEntry("", ""));
        fireTableRowsInserted(entrys.size()-1, entrys.size()-1);
      }
      ArgEntry entry = entrys.get(rowIndex);
      switch (columnIndex) {
      case COLUMN_PARAM:
        // Each entry is replaced with a new ArgEntry that keeps the other column's text, rather
        // than being changed in place.
        entrys.set(rowIndex, new ArgEntry(aValue.toString(), entry.getValue()));
        break;
      case COLUMN_VALUE:
        entrys.set(rowIndex, new ArgEntry(entry.getParam(), aValue.toString()));
        break;
      }
      fireTableCellUpdated(rowIndex, columnIndex);
    }

    public void removeRow(int row){
      // Ignores the blank row and any index past it.
      if(entrys.size()<=row) return;
      entrys.remove(row);
      fireTableRowsDeleted(row, row);
    }

    public void tableChanged(TableModelEvent e){
      switch (e.getType()){
      case TableModelEvent.UPDATE :
      case TableModelEvent.INSERT :
        // Delete events fall through this switch, so the removals below, which fire deletes, do
        // not re-enter this check.
        if(entrys.size()<1) return;
        // The set runs in descending order and drops duplicates, so each row is removed once, from
        // the highest index down, and indices stay valid.
        Set<Integer> removeRows = new TreeSet<Integer>(Collections.reverseOrder());
        // Clamps the event range to real entries. fireTableDataChanged sends an UPDATE event with
        // lastRow Integer.MAX_VALUE, and the blank row has no entry.
        int lastRow = e.getLastRow()>entrys.size()-1?entrys.size()-1:e.getLastRow();
        for(int i=e.getFirstRow();i<=lastRow;i++){
          ArgEntry updated = entrys.get(i);
          boolean isDefault = isRowDefaultValue(i);
          for(int j=0;j<entrys.size()-1;j++){
            if(i==j) continue;
            ArgEntry entry = entrys.get(j);
            // A match needs the same parameter name and exactly one default row; the default one
            // is removed. For example, typing "x" into row 4 while default row 1 is "x" removes
            // row 1.
            if(updated.getParam()!=null&&updated.getParam().equals(entry.getParam())
                &&isDefault!=isRowDefaultValue(j)){
              removeRows.add(isDefault?i:j);
            }
          }
        }
        for(Integer row:removeRows){
          removeRow(row);
        }
        ArgsTable.this.repaint();
      }
    }
  }

  /**
   * Sets the foreground on every call because one label is reused for all cells; default rows are
   * light gray and the rest are black.
   */
  private static class ArgsTableRenderer extends DefaultTableCellRenderer{
    @Override
    public Component getTableCellRendererComponent(JTable table,
        Object value, boolean isSelected,
        boolean hasFocus, int row, int column){
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      ArgsTable argsTable = (ArgsTable)table;
      ArgsTableModel model = (ArgsTableModel)argsTable.getModel();
      if(model.isRowDefaultValue(row)){
        setForeground(Color.LIGHT_GRAY);
      }
      else{
        setForeground(Color.BLACK);
      }
      setFont(Prefs.CODE_FONT_12);

      return this;
    }
  }

  /**
   * 
   * エントリ値設定独自エディタ
   * 
   *
   */
  private class ArgsTableCellEditor extends DefaultCellEditor{
    /**
     * Set on each edit start from the edited column; it selects the completion source and how an
     * accepted word is inserted.
     */
    public boolean isValue;
    public ArgsTableCellEditor(JTextField textField){
      super(textField);

      final SupportControl supportControl = new SupportControl(textField){
        @Override
        protected String[] getSupportWords(String input, int index){
          if(isValue){
            switch (index) {
            case 1:
              return RCommand.supportListGlobal(input);
            default:
              return RCommand.supportList(input);
            }
          }
          else{
            if(function==null) return null;
            ArgListMod map = RCommand.argList(function);
            if(map==null) return null;
            // The parameter column offers the parameter names of the current function's argument
            // list.
            return map.paramSet().toArray(new String[0]);
          }
        }
        @Override
        public void itemAccepted(JTextComponent source, String selected){
          if(isValue){
            super.itemAccepted(source, selected);
          }else{
            // A chosen parameter name replaces the whole cell text.
            source.setText(selected);
          }
        }
      };
      // Removes the completion popup whenever editing ends, whether committed or cancelled.
      addCellEditorListener(new CellEditorListener(){
        public void editingCanceled(ChangeEvent e){
          supportControl.removeSupportPopup();
        }

        public void editingStopped(ChangeEvent e){
          supportControl.removeSupportPopup();
        }
      });
    }
    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
        boolean isSelected, int row, int column){
      JComponent editorComponent = (JComponent)getComponent();
      editorComponent.setBorder(new LineBorder(Color.black));
      editorComponent.setFont(Prefs.CODE_FONT_12);
      isValue = column==1;
      return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }
  }

  private static class KeyHandler extends KeyAdapter{

    @Override
    public void keyPressed(KeyEvent e){
      ArgsTable table = (ArgsTable)e.getSource();
      ArgsTableModel model = (ArgsTableModel)table.getModel();

      switch (e.getKeyCode()) {
      case KeyEvent.VK_DELETE:
        int[] rows = table.getSelectedRows();
        table.clearSelection();
        // The selection is cleared first, and the rows are removed from the last to the first so
        // that earlier indices stay valid.
        for(int i=rows.length-1;i>=0;i--){
          model.removeRow(rows[i]);
        }
        e.consume();
        break;
      }
    }
  }
  static class MouseHandler extends MouseAdapter {
    private MouseHandler() {}

    public void mousePressed(MouseEvent e) {
        final ArgsTable table = (ArgsTable) e.getSource();
        if (SwingUtilities.isRightMouseButton(e)) {
            final int col = table.columnAtPoint(e.getPoint());
            // The popup is offered only on the value column and only over a row.
            if (col != 1) {
                    return;
            }
            final int row = table.rowAtPoint(e.getPoint());
            if (row < 0) {
                    return;
            }
            JPopupMenu popup = new JPopupMenu();
            JMenuItem file = new JMenuItem(Messages.getString("ArgsTable.choose_file"));
            file.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    File file = FileChooserUtility.chooseOpenFile(Messages.getString("ArgsTable.choose_file"), Prefs.WORKING_DIRECTORY,
                            new FileFilter[0], table);
                    if (file == null) {
                            return;
                    }
                    // The chosen file is converted against the working directory, run through
                    // replaceFileSeparator, and quoted before being written into the clicked cell.
                    File abstractFile = FileUtility.makeAbstractPath(Prefs.WORKING_DIRECTORY, file);
                    String path = Constants.replaceFileSeparator(abstractFile.getPath());
                    table.setValueAt(
                            Constants.quote(path), row,
                            col);
                    table.editCellAt(row, col);
                    table.getCellEditor(row, col).stopCellEditing();

                }
            });
            popup.add(file);
            popup.show(table, e.getPoint().x, e.getPoint().y);
        }
    }
}
}
