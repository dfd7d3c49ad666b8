/*
 * A Swing table for editing a function's parameter/value pairs, backed by a list of ArgEntry plus
 * one trailing empty row where typing appends a new entry. The defaultMap of parameter to default
 * value decides which rows count as defaults: they are painted light gray, left out of
 * getArgsList, and reconciled in tableChanged so a parameter does not keep both a default row and
 * a changed row. Delete removes the selected rows, right-clicking a value cell offers a file
 * chooser, and the cell editor pops up completions from RCommand.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.Constants;
import com.cysalix.rflow.Prefs;
import com.cysalix.rflow.RCommand;
import com.cysalix.rflow.resource.Messages;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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

public class ArgsTable extends JTable {
    /**
     * Function whose parameter names are offered when editing the name column; while null no names
     * are offered.
     */
    private String function;
    /**
     * Parameter name to default value; a row whose value equals its entry here is a default row.
     */
    private Map<String, String> defaultMap = new HashMap<String, String>();

    /**
     * デフォルトコンストラクタ
     */
    public ArgsTable() {
        // Every column reports String.class, so the renderer and editor registered for
        // String.class handle all cells.
        setModel(new ArgsTableModel());
        setDefaultRenderer(String.class, new ArgsTableRenderer());
        setDefaultEditor(String.class, new ArgsTableCellEditor(
                new JTextField()));
        addKeyListener(new KeyHandler());
        addMouseListener(new MouseHandler());
        // Lets a keystroke on a selected cell start editing with focus in the editor field.
        setSurrendersFocusOnKeystroke(true);
    }

    public TableCellEditor getTableCellEditor() {
        return getDefaultEditor(String.class);
    }

    /**
     * モデルの内容を再設定する
     * 
     * @param arglist
     */
    public void setArgsList(List<ArgEntry> arglist) {
        ((ArgsTableModel) getModel()).setEntrys(arglist);
    }

    public List<ArgEntry> getArgsList() {
        List<ArgEntry> list = new ArrayList<ArgEntry>();
        ArgsTableModel model = (ArgsTableModel) getModel();
        // Returns the model's own ArgEntry objects, so changing them changes the table; default
        // rows and rows with null or empty values are skipped.
        for (int i = 0; i < model.entrys.size(); i++) {
            ArgEntry entry = model.entrys.get(i);
            if (model.isRowDefaultValue(i)) {
                continue;
            }
            if (entry.value == null || entry.value.isEmpty()) {
                continue;
            }
            list.add(entry);
        }
        return list;
    }

    public Map<String, String> getDefaultMap() {
        return defaultMap;
    }

    public void setDefaultMap(Map<String, String> defaultMap) {
        this.defaultMap = defaultMap;
    }

    public void clearDefaultMap() {
        ArgsTableModel model = (ArgsTableModel) getModel();
        // Walks from the last row so removing a row does not shift the rows still to be checked;
        // removal must come before the map is replaced, as isRowDefaultValue reads the map.
        for (int i = model.getRowCount() - 1; i >= 0; i--) {
            if (model.isRowDefaultValue(i)) {
                model.removeRow(i);
            }
        }
        // With an empty map no remaining row counts as default.
        this.setDefaultMap(new HashMap<String, String>());
    }

    /**
     * @see ArgsTableModel#addRow(ArgEntry)
     */
    public void addRow(ArgEntry entry) {
        ArgsTableModel model = (ArgsTableModel) getModel();
        model.addRow(entry);
    }

    /**
     * @see ArgsTableModel#isVariable(String)
     */
    public boolean isVariable(String variable) {
        ArgsTableModel model = (ArgsTableModel) getModel();
        return model.isVariable(variable);
    }

    public void setFunction(String function) {
        this.function = function;
    }

    /**
     * @see java.awt.Component#setEnabled(boolean)
     */
    public void setEnabled(boolean enabled) {
        // The header and cell renderers are separate components, so they are enabled or disabled
        // here to paint to match the table.
        super.setEnabled(enabled);
        ((Component) this.getTableHeader().getDefaultRenderer())
                .setEnabled(enabled);
        ((Component) this.getDefaultRenderer(String.class)).setEnabled(enabled);
    }

    private static class KeyHandler extends KeyAdapter {
        
        public void keyPressed(KeyEvent e) {
            ArgsTable table = (ArgsTable) e.getSource();
            ArgsTableModel model = (ArgsTableModel) table.getModel();

            switch (e.getKeyCode()) {
            case KeyEvent.VK_DELETE:
                // getSelectedRows is ascending, so deleting from the last index down keeps the
                // earlier indices valid; a selected trailing add row is ignored by removeRow.
                int[] rows = table.getSelectedRows();
                table.clearSelection();
                for (int i = rows.length - 1; i >= 0; i--) {
                    model.removeRow(rows[i]);
                }
                // Consumed so the table's own Delete handling does not also act on the key.
                e.consume();
                break;
                
            default:
            }
        }
    }

    /**
     * <p>
     * インナークラス(汎用クラス)<br>
     * MouseListener関連のリスナークラス
     * </p>
     */
    static class MouseHandler extends MouseAdapter {
        private MouseHandler() {}

        
        public void mousePressed(MouseEvent e) {
            final ArgsTable table = (ArgsTable) e.getSource();
            final ArgsTableModel model = (ArgsTableModel) table.getModel();
            // リストがスクロールされていることなどを考慮するため取得する
            if (SwingUtilities.isRightMouseButton(e)) {
                final int col = table.columnAtPoint(e.getPoint());
                // The chooser is offered only on the value column and only where the click hits a
                // row (rowAtPoint gives -1 below the last row).
                if (col != ArgsTableModel.COLUMN_VALUE) {
                    return;
                }
                final int row = table.rowAtPoint(e.getPoint());
                if (row < 0) {
                    return;
                }
                
                JPopupMenu popup = new JPopupMenu();
                JMenuItem file = new JMenuItem(Messages.getString("ArgsTable.choose_file"));
                file.addActionListener(new ActionListener() {
                    
                    public void actionPerformed(ActionEvent e) {
                        File file = FileChooserUtility.chooseOpenFile(
                                Messages.getString("ArgsTable.choose_file"),
                                Prefs.WORKING_DIRECTORY,
                                new FileFilter[0],
                                table);
                        if (file == null) return;
                        // The chosen file is made relative to the working directory, its
                        // separators replaced and the path quoted before it becomes the cell
                        // value.
                        File abstractFile = FileUtility.makeAbstractPath(Prefs.WORKING_DIRECTORY,
                                file);
                        String path = Constants.replaceFileSeparator(abstractFile.getPath());
                        // On the trailing add row setValueAt appends a new entry; either way the
                        // update event runs the reconciliation in tableChanged.
                        model.setValueAt(Constants.quote(path),
                                row,
                                col);
                    }
                });
                popup.add(file);
                popup.show(table, e.getPoint().x, e.getPoint().y);
            }
            
        }
    }

    /**
     * <p>
     * インナークラス(汎用クラス)<br>
     * テーブルの動的変更をサポートするAbstractTableModelのサブクラス
     * </p>
     */
    class ArgsTableModel extends AbstractTableModel
                                                    implements
                                                        TableModelListener {
        /** 表の各列を表す定数 */
        final static int COLUMN_ARG = 0;
        /**
         * Column indexes used by getValueAt, setValueAt, the mouse handler and the editor's
         * completion.
         */
        final static int COLUMN_VALUE = 1;

        private final String[] colNames = {Messages.getString("ArgsTable.parameter"),
                Messages.getString("ArgsTable.value")};

        
        /**
         * The list given to the constructor or setEntrys is kept, not copied, so edits here change
         * the caller's list.
         */
        private List<ArgEntry> entrys;

        /**
         * コンストラクタ
         */
        public ArgsTableModel() {
            this(new ArrayList<ArgEntry>());
        }

        /**
         * コンストラクタ
         * 
         * @param entrys
         */
        public ArgsTableModel(List<ArgEntry> entrys) {
            this.entrys = entrys;
            // The model listens to itself so each insert or update it fires runs the duplicate
            // check in tableChanged.
            addTableModelListener(this);
        }

        /**
         * モデルの内容を再設定する
         * 
         * @param entrys
         */
        public void setEntrys(List<ArgEntry> entrys) {
            this.entrys = entrys;
            // This fires an UPDATE event from row 0 to Integer.MAX_VALUE, which tableChanged
            // clamps to the last entry.
            fireTableDataChanged();
        }

        /**
         * モデル終端に行を追加する
         */
        public void addRow(ArgEntry entry) {
            entrys.add(entry);
            this.fireTableRowsInserted(entrys.size() - 1, entrys.size() - 1);
        }

        /**
         * for table use
         */
        public boolean isRowDefaultValue(int row) {
            // A row is default only when its param has a default and the values are equal; for
            // example with defaultMap {sep=","}, sep="," is default and sep=";" is not, and the
            // add row (null param) never is.
            String arg = (String) getValueAt(row, 0);
            String defaultValue = ArgsTable.this.getDefaultMap().get(arg);
            if (defaultValue == null) {
                return false;
            } else {
                String value = (String) getValueAt(row, 1);
                return defaultValue.equals(value); // value equals
            }
        }

        /**
         * Returns whether the parameter is set with a non-default value.
         */
        public boolean isVariable(String variable) {
            // The first row with the given param decides; an absent param gives false.
            for (int i = 0; i < entrys.size(); i++) {
                String v = entrys.get(i).param;
                if (v != null && v.equals(variable)) {
                    return !isRowDefaultValue(i);
                }
            }
            return false;
        }

        /*
         * (non-Javadoc) @see javax.swing.table.TableModel#getColumnName(int)
         */
        public String getColumnName(int column) {
            return colNames[column];
        }

        /*
         * (non-Javadoc) @see
         * javax.swing.table.TableModel#getColumnClass(int)
         */
        public Class<?> getColumnClass(int columnIndex) {
            return String.class; // returns same class for all cells
        }

        /*
         * (non-Javadoc) @see
         * javax.swing.table.TableModel#isCellEditable(int, int)
         */
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true; // all cells are editable
        }

        /*
         * (non-Javadoc) @see
         * javax.swing.table.TableModel#getColumnCount()
         */
        public int getColumnCount() {
            return colNames.length;
        }

        /*
         * (non-Javadoc) @see javax.swing.table.TableModel#getRowCount()
         */
        public int getRowCount() {
            // One extra row beyond the entries is always shown for adding a new parameter.
            return entrys.size() + 1; // row for add new entry
        }

        /*
         * (non-Javadoc) @see
         * javax.swing.table.TableModel#getValueAt(int, int)
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            // The trailing add row shows empty cells.
            if (entrys.size() <= rowIndex) {
                return null;
            }
            switch (columnIndex) {
            case COLUMN_ARG:
                return entrys.get(rowIndex).param;
            case COLUMN_VALUE:
                return entrys.get(rowIndex).value;
            default:
                return null;
            }
        }

        /*
         * (non-Javadoc) @see
         * javax.swing.table.TableModel#setValueAt(java.lang.Object,
         * int, int)
         */
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Editing the trailing add row first appends a blank entry and announces it, then
            // writes the cell; aValue must not be null since toString is called on it.
            if (entrys.size() <= rowIndex) {
                entrys.add(new ArgEntry());
                this.fireTableRowsInserted(entrys.size() - 1,
                        entrys.size() - 1);
            }
            switch (columnIndex) {
            case COLUMN_ARG:
                entrys.get(rowIndex).param = aValue.toString();
                break;
            case COLUMN_VALUE:
                entrys.get(rowIndex).value = aValue.toString();
                break;
            default:
            }
            this.fireTableCellUpdated(rowIndex, columnIndex);
        }

        /**
         * Remove row of table.
         * 
         * @param row
         */
        public void removeRow(int row) {
            // Indexes at or beyond the entries, such as the add row, are ignored.
            if (entrys.size() <= row) {
                return;
            }
            entrys.remove(row);
            this.fireTableRowsDeleted(row, row);
        }

        /*
         * (non-Javadoc) @see
         * javax.swing.event.TableModelListener#tableChanged(javax.
         * swing.event.TableModelEvent)
         */
        public void tableChanged(TableModelEvent e) {
            // Deletes fall through to default, so the removals made here do not trigger another
            // pass.
            switch (e.getType()) {
            case TableModelEvent.UPDATE:
            case TableModelEvent.INSERT:
                if (entrys.size() < 1) {
                    return;
                }
                // Descending order so rows are removed from the highest index down, and a row
                // marked twice is removed once.
                Set<Integer> removeRows = new TreeSet<Integer>(Collections.reverseOrder());
                // Clamps the event's last row to the last entry; with 3 entries and a data-changed
                // event, lastRow becomes 2.
                int lastRow = (e.getLastRow() > entrys.size() - 1) ? entrys.size() - 1 : e.getLastRow();
                for (int i = e.getFirstRow(); i <= lastRow; i++) {
                    ArgEntry updated = entrys.get(i);
                    boolean isDefault = isRowDefaultValue(i);
                    // For each other row with the same param, when one row is default and the
                    // other is not, the default one is marked; rows with the same param and the
                    // same status are both kept. For example rows sep="," (default) then sep=";"
                    // edited at row 1 mark row 0.
                    for (int j = 0; j < entrys.size() - 1; j++) {
                        if (i == j) {
                            continue;
                        }
                        ArgEntry entry = entrys.get(j);
                        if (updated.param != null
                                && updated.param.equals(entry.param)) {
                            if (isDefault != isRowDefaultValue(j)) {
                                removeRows.add(isDefault ? i : j);
                            }
                        }
                    }
                }
                for (Integer row : removeRows) {
                    removeRow(row.intValue());
                }
                // Repaints so the gray or black colouring follows the changed default status.
                repaint();
                break;
            default:
            }
        }
    }

    /**
     * <p>
     * インナークラス(汎用クラス)<br>
     * JTableに与えるテーブルデータを表示する際のデフォルトレンダラー
     * </p>
     */
    private static class ArgsTableRenderer extends DefaultTableCellRenderer {
        
        public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row,
            int column) {
            super.getTableCellRendererComponent(table, value, isSelected,
                    hasFocus, row, column);
            ArgsTable argsTable = (ArgsTable) table;
            ArgsTableModel model = (ArgsTableModel) argsTable.getModel();
            // Default rows are grey, every other row black.
            if (model.isRowDefaultValue(row)) {
                setForeground(Color.LIGHT_GRAY);
            } else {
                setForeground(Color.BLACK);
            }
            setFont(Prefs.CODE_FONT_12);
            return this;
        }
    }

    /**
     * <p>
     * インナークラス(汎用クラス)<br>
     * TableEditorとして動作させるためのデフォルトクラス<br>
     * テーブル内で入力される文字の入力補完を行う
     * </p>
     */
    private class ArgsTableCellEditor extends DefaultCellEditor {
        /**
         * True while a value cell is being edited; set in getTableCellEditorComponent before each
         * edit.
         */
        public boolean isValue;

        public ArgsTableCellEditor(JTextField textField) {
            super(textField);

            final SupportControl supportControl = new SupportControl(textField) {

                @Override
                protected String[] getSupportWords(String input, int index) {
                    if (isValue) {
                        // In the value column, an index equal to COLUMN_VALUE gets the global
                        // completion list and any other index the general one.
                        switch (index) {
                        case ArgsTableModel.COLUMN_VALUE:
                            return RCommand
                                    .supportListGlobal(input);
                        default:
                            return RCommand.supportList(input);
                        }
                    } else {
                        if (function == null) {
                            return null;
                        }
                        // In the name column, the names come from RCommand.argList for the current
                        // function; no function or no list means no popup.
                        Map<String, String> map = RCommand.argList(function);
                        if (map == null) {
                            return null;
                        }
                        return map.keySet().toArray(new String[0]);
                    }
                }

                @Override
                public void itemAccepted(JTextComponent source, String selected) {
                    // A chosen value is inserted by SupportControl's own handling, while a chosen
                    // parameter name replaces the whole text.
                    if (isValue) {
                        super.itemAccepted(source, selected);
                    } else {
                        source.setText(selected);
                    }
                }

            };
            // The completion popup is closed when editing stops or is cancelled so it does not
            // outlive the editor.
            this.addCellEditorListener(new CellEditorListener() {
                
                public void editingCanceled(ChangeEvent e) {
                    supportControl.removeSupportPopup();
                }

                
                public void editingStopped(ChangeEvent e) {
                    supportControl.removeSupportPopup();
                }

            });
        }

        
        public Component getTableCellEditorComponent(JTable table,
                Object value, boolean isSelected, int row, int column) {
            JComponent editorComponent = (JComponent) this.getComponent();
            editorComponent.setBorder(new LineBorder(Color.black));
            editorComponent.setFont(Prefs.CODE_FONT_12);
            // Column 1 is the value column; isValue is set before the editor opens so completion
            // matches this cell.
            isValue = column == 1;
            return super.getTableCellEditorComponent(table, value,
                    isSelected, row, column);
        }

    }

}
