/*
 * Edits the argument list of one function call as a two-column table of names and values. The
 * table is backed by a list of ArgEntry objects plus one trailing empty row where a new argument
 * is typed. A separate map of parameter names to default values decides which rows still hold
 * their default. Those rows are drawn in light gray and left out of getArgsList, and the model's
 * own listener drops them when a row with the same name gets a non-default value. The cell editor
 * offers completions from RCommand: argument names for the function set with setFunction, or
 * values. A right-click on a value cell fills it with a chosen file path.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.Constants;
import com.cysalix.rflow.Prefs;
import com.cysalix.rflow.RCommand;
import com.cysalix.rflow.tool.SupportControl;
import com.cysalix.util.swing.file.FileChooserUtility;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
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
import javax.swing.JOptionPane;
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
     * Function whose argument names feed name completion; while it is null, the name column offers
     * no completions.
     */
    private String function;

    /**
     * Maps a parameter name to its default value text; a row counts as default only when its value
     * string equals the entry here exactly.
     */
    private Map<String, String> defaultMap = new HashMap<String, String>();

    public ArgsTable() {
        super();

        // テーブルモデル
        setModel(new ArgsTableModel());

        // セル描画
        setDefaultRenderer(String.class, new ArgsTableRenderer());

        // セルエディタ
        setDefaultEditor(String.class, new ArgsTableCellEditor(new JTextField()));

        // Delete removes the selected rows; a right-click on a value cell opens the file-choice
        // menu.
        addKeyListener(new KeyHandler());
        addMouseListener(new MouseHandler());

        // キー入力時にセルエディタへフォーカスを移す
        setSurrendersFocusOnKeystroke(true);
    }

    public TableCellEditor getTableCellEditor() {
        return getDefaultEditor(String.class);
    }

    /**
     * The model keeps the given list itself, not a copy, so later edits in the table change the
     * caller's list and its ArgEntry objects.
     */
    public void setArgsList(List<ArgEntry> arglist) {
        ((ArgsTableModel)getModel()).setEntrys(arglist);
    }

    /**
     * A row is kept only if its value differs from its default and is neither null nor empty. For
     * example, a row n=1 is dropped when the default map has n mapped to 1. The returned list
     * holds the model's own ArgEntry objects.
     */
    public List<ArgEntry> getArgsList() {
        List<ArgEntry> list = new ArrayList<ArgEntry>();
        ArgsTableModel model = (ArgsTableModel)getModel();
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

    /**
     * Rows are removed from the bottom up so the indices still to be visited do not shift. This
     * runs before the map is replaced, since isRowDefaultValue reads the current map.
     */
    public void clearDefaultMap() {
        ArgsTableModel model = (ArgsTableModel) getModel();
        for (int i = model.getRowCount() - 1; i >= 0; i--) {
            if (model.isRowDefaultValue(i)) {
                model.removeRow(i);
            }
        }
        setDefaultMap(new HashMap<String, String>());
    }

    public void addRow(ArgEntry entry) {
        ArgsTableModel model = (ArgsTableModel) getModel();
        model.addRow(entry);
    }

    public boolean isVariable(String variable) {
        ArgsTableModel model = (ArgsTableModel) getModel();
        return model.isVariable(variable);
    }

    public void setFunction(String function) {
        this.function = function;
    }

    /**
     * Also toggles the header renderer and the shared string cell renderer, which are single
     * components reused for every cell, so their text is drawn in the disabled style.
     */
    public void setEnabled(boolean e) {
        super.setEnabled(e);
        ((Component) getTableHeader().getDefaultRenderer()).setEnabled(e);
        ((Component) getDefaultRenderer(String.class)).setEnabled(e);
    }

    private class KeyHandler extends KeyAdapter{

        public void keyPressed(KeyEvent e) {
            ArgsTable table = (ArgsTable)e.getSource();
            ArgsTableModel model = (ArgsTableModel) table.getModel();
            switch (e.getKeyCode()) {
                case (KeyEvent.VK_DELETE): {
                    // Selection is cleared first, then rows are removed from the highest index
                    // down so each earlier index stays valid; removeRow ignores the trailing input
                    // row.
                    int[] rows = table.getSelectedRows();
                    table.clearSelection();
                    for (int i = rows.length - 1; i >= 0; i--) {
                        model.removeRow(rows[i]);
                    }
                    // Only Delete is consumed; other keys are left unconsumed for the table's
                    // usual handling.
                    e.consume();
                    break;
                }
                default: {
                    return;
                }
            }
        }
    }

    private class MouseHandler extends MouseAdapter{

        public void mousePressed(MouseEvent e) {
            final ArgsTable table = (ArgsTable)e.getSource();
            final ArgsTableModel model = (ArgsTableModel) table.getModel();
            if (SwingUtilities.isRightMouseButton(e)) {
                final int col = table.columnAtPoint(e.getPoint());
                if (col != 1) {// Valueの列以外選択されてたらなにもしない
                    return;
                }
                final int row = table.rowAtPoint(e.getPoint());
                // A click below the last row gives -1 and opens no menu.
                if (row < 0) {
                    return;
                }
                JPopupMenu popup = new JPopupMenu();
                JMenuItem file = new JMenuItem("ファイルの選択");
                file.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        File file = FileChooserUtility.chooseOpenFile("ファイル選択", new File(Prefs.WORKING_DIRECTORY), new FileFilter[] {}, table);
                        if (file == null) {
                            return;
                        }
                        try {
                            // The separator is regex-escaped first, so on Windows a single
                            // backslash becomes a pattern matching one backslash; C:\data\x.csv
                            // then becomes C:/data/x.csv before quoting.
                            String path = file.getCanonicalPath().replaceAll(File.separator.replaceAll("\\\\", "\\\\\\\\"), "/");
                            // Uses the row and column captured at click time; choosing the
                            // trailing input row creates a new entry through setValueAt.
                            model.setValueAt(Constants.getQuotedString(path), row, col);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            JOptionPane.showMessageDialog(table, "ファイルアドレスの取得に失敗しました。", "エラー", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                });
                popup.add(file);
                popup.show(table, e.getPoint().x, e.getPoint().y);
            }
        }
    }

    /**
     * Keeps the entry list and listens to its own events, so that after every update or insert it
     * can remove same-name rows that still hold their default.
     */
    private class ArgsTableModel extends AbstractTableModel implements TableModelListener {

        final static int COLUMN_ARG = 0;
        final static int COLUMN_VALUE = 1;

        private final String[] colNames = { "変数", "値", };

        /**
         * Row i of the table maps to entrys.get(i); the row at index entrys.size() is the empty
         * input row with no entry behind it.
         */
        private List<ArgEntry> entrys;

        public ArgsTableModel() {
            this(new ArrayList<ArgEntry>());
        }

        public ArgsTableModel(List<ArgEntry> entrys) {
            this.entrys = entrys;
            addTableModelListener(this);
        }

        public void setEntrys(List<ArgEntry> entrys) {
            this.entrys = entrys;
            fireTableDataChanged();
        }

        public void addRow(ArgEntry entry) {
            entrys.add(entry);
            fireTableRowsInserted(entrys.size() - 1, entrys.size() - 1);
        }

        /**
         * 指定したrowのvalueがデフォルト値かどうかを返す
         * @param row
         * @return
         */
        public boolean isRowDefaultValue(int row) {
            // Column 0 gives the parameter name; a name with no default never counts as default,
            // and a null value never equals a default.
            String arg = (String) getValueAt(row, 0);
            String defaultValue = getDefaultMap().get(arg);
            if (defaultValue == null) {
                return false;
            }
            String value = (String) getValueAt(row, 1);
            return defaultValue.equals(value);
        }

        /**
         * 指定した名前の変数が存在し、デフォルト値から変更されているかを返す。
         * 存在しないかデフォルト値のままならfalse。
         * @param variable 変数名
         * @return
         *      true:   デフォルト値が変更されている変数が存在する
         */
        public boolean isVariable(String variable) {
            for (int i = 0; i < entrys.size(); i++) {
                String v = entrys.get(i).param;
                if (v != null && v.equals(variable)) {
                    // デフォルト値ではない変数つまりコマンドの引数になってる場合にtrueを返す
                    return !isRowDefaultValue(i);
                }
            }
            return false;
        }


        public String getColumnName(int column) {
            return colNames[column];
        }

        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        public int getColumnCount() {
            return colNames.length;
        }

        public int getRowCount() {
            return entrys.size() + 1;// 新規行追加のためentrys.sizeより１多く
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            if (entrys.size() <= rowIndex) {
                return null;
                // 最下行を押したタイミングで行が増えてしまうが、entryが増えるのはsetValueで値が設定された時なので表に表示しないだけなら問題ない。
                // 実際最下行を押した時はsetValueは呼ばれていないようだ。
            }
            switch (columnIndex) {
            case COLUMN_ARG: {
                return entrys.get(rowIndex).param;
            }
            case COLUMN_VALUE: {
                return entrys.get(rowIndex).value;
            }
            default: {
                return null;
            }
            }
        }

        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Writing into the input row first appends a fresh ArgEntry, so the write lands in it
            // and a new empty input row appears below.
            if (entrys.size() <= rowIndex) {
                entrys.add(new ArgEntry());
                fireTableRowsInserted(entrys.size() - 1, entrys.size() - 1);
            }
            switch (columnIndex) {
            case COLUMN_ARG: {
                entrys.get(rowIndex).param = aValue.toString();
                break;
            }
            case COLUMN_VALUE: {
                entrys.get(rowIndex).value = aValue.toString();
                break;
            }
            default: {
                break;
            }
            }
            // This UPDATE event reaches tableChanged, which may then remove a same-name default
            // row.
            fireTableCellUpdated(rowIndex, columnIndex);
        }

        public void removeRow(int row) {
            if (entrys.size() <= row) { // 末尾の行つまり追加/入力用は削除しない
                return;
            }
            entrys.remove(row);
            // tableChanged ignores the DELETE event this fires, so a removal triggers no further
            // cleanup.
            fireTableRowsDeleted(row, row);
        }

        /**
         * For each changed row, looks for other rows with the same non-null name where exactly one
         * of the pair holds its default, and marks the default one for removal. For example, with
         * rows a=1 (default 1) and a=2, editing either of them marks the a=1 row.
         */
        public void tableChanged(TableModelEvent e) {
            switch (e.getType()) {
            case TableModelEvent.UPDATE:
            case TableModelEvent.INSERT: {
                if (entrys.size() < 1) {
                    return;
                }
                // 同じ変数名の行のうち、デフォルト値の行を取り除く
                Set<Integer> removeRows = new TreeSet<Integer>(Collections.reverseOrder());
                // fireTableDataChanged reports rows 0 to Integer.MAX_VALUE and the input row has
                // no entry, so the range is clamped to the last entry; with 3 entries, a last row
                // of 3 or more becomes 2.
                int lastRow = e.getLastRow() > entrys.size() - 1 ? entrys.size() - 1: e.getLastRow();
                for (int i = e.getFirstRow(); i <= lastRow; i++) {
                    ArgEntry updated = entrys.get(i);
                    boolean isDefault = isRowDefaultValue(i);
                    for (int j = 0; j < entrys.size() - 1; j++) {
                        if (i == j) {
                            continue;
                        }
                        ArgEntry entry = entrys.get(j);
                        if (updated.param != null && updated.param.equals(entry.param) && isDefault != isRowDefaultValue(j)) {
                            removeRows.add(isDefault ? i : j);
                        }
                    }
                }
                for (Integer row: removeRows) {
                    removeRow(row);
                }
                // Repaints so that rows are recolored after their default status changes.
                repaint();
                break;
            }
            default: {
                return;
            }
            }
        }
    }

    /**
     * Draws rows whose value still equals the default in light gray and all others in black, and
     * sets the code font on the shared renderer component.
     */
    private class ArgsTableRenderer extends DefaultTableCellRenderer {

        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            super.getTableCellRendererComponent(table, value, isSelected,
                    hasFocus, row, column);
            ArgsTable argsTable = (ArgsTable) table;
            ArgsTableModel model = (ArgsTableModel) argsTable.getModel();
            if (model.isRowDefaultValue(row)) {
                setForeground(Color.LIGHT_GRAY);
            } else {
                setForeground(Color.BLACK);
            }
            setFont(Prefs.CODE_FONT_12);
            return this;
        }
    }

    private class ArgsTableCellEditor extends DefaultCellEditor {

        /**
         * Set each time editing starts: true for the value column and false for the name column;
         * the completion control reads it to pick its word source.
         */
        public boolean isValue;

        public ArgsTableCellEditor(final JTextField textField) {
            super(textField);

            final SupportControl supportControl = new SupportControl(textField) {

                // Value cells get completion words from RCommand.supportList for the typed text.
                // Name cells get the keys of RCommand.argList for the current function, or null
                // when there is no function or no map.
                protected String[] getSupportWords(String input) {
                    if (ArgsTableCellEditor.this.isValue) {
                        // 引数の値の補完
                        return RCommand.supportList(input);
                    }
                    // 引数名の補完
                    if (ArgsTable.this.function == null) {
                        return null;
                    }
                    Map<String, String> map = RCommand.argList(ArgsTable.this.function);
                    if (map == null) {
                        return null;
                    }
                    return map.keySet().toArray(new String[0]);
                }

                // A chosen argument name replaces the whole cell text, while a chosen value is
                // handled by SupportControl's own behaviour.
                public void itemAccepted(JTextComponent source, String selected) {
                    if (ArgsTableCellEditor.this.isValue) {
                        super.itemAccepted(source, selected);
                    } else {
                        source.setText(selected);
                    }
                }

            };

            // キャンセルもしくは終了するとサポートポップアップを消すリスナーを追加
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
            // テーブルセルエディタ編集時のスタイル設定
            JComponent editorComponent = (JComponent) getComponent();
            // Border and font are set each time the editor is fetched for a cell, before the table
            // shows it.
            editorComponent.setBorder(new LineBorder(Color.black));
            editorComponent.setFont(Prefs.CODE_FONT_12);
            isValue = column == 1;
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }
    }

}
