/*
 * Shows a KeysTableModel in a Swing JTable with a per-column choice of renderers and editors, an
 * optional toolbar, a popup menu, keyboard actions, clipboard copy and paste, row moving, and undo
 * and redo. setModel wraps the inner model in a UIGeneralTableModel, rebuilds columns, toolbar and
 * layout, and registers this panel for table, row-based and ValueMap events; unload detaches those
 * again, and most methods expect setModel to have run first. Row-based model events arrive in
 * rowBasedTableChanged, which turns them into undoable edits posted through undoableEditSupport to
 * undoManager, and the Undo and Redo actions replay them. Selection changes reach valueChanged,
 * which fills the detail panel and writes the selection back to the model, and they also reach the
 * actions object, which enables or disables entries.
 */
package com.cysalix.rflow.ui.common.table;

import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.BatchAddSupport;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.DescriptionLink;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.NonAtomicKey;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TableKey;
import com.cysalix.rflow.core.common.keyvalue.TitleLink;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ValueError;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.RowBasedTableModelEvent;
import com.cysalix.rflow.core.common.table.RowBasedTableModelEventHandler;
import com.cysalix.rflow.core.common.table.TableRow;
import com.cysalix.rflow.core.feature.search.ListSearchResult;
import com.cysalix.rflow.core.feature.search.TableTextSearchResult;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.base.UIColor;
import com.cysalix.rflow.ui.common.component.ActionSupport;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.CodingTextArea;
import com.cysalix.rflow.ui.common.component.CodingTextAreaContainer;
import com.cysalix.rflow.ui.common.component.CodingTextField;
import com.cysalix.rflow.ui.common.component.FlatSplitPane;
import com.cysalix.rflow.ui.common.component.LabelArea;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.component.SafeUndoManager;
import com.cysalix.rflow.ui.common.component.SwitchPanel;
import com.cysalix.rflow.ui.common.component.TableCodingTextAreaContainer;
import com.cysalix.rflow.ui.common.component.TextComponentContainer;
import com.cysalix.rflow.ui.common.keyvalue.BatchAddSupportUI;
import com.cysalix.rflow.ui.common.keyvalue.TableChoiceComboBox;
import com.cysalix.rflow.ui.common.keyvalue.Widget;
import com.cysalix.rflow.ui.common.keyvalue.WidgetConstants;
import com.cysalix.rflow.ui.util.FontSupport;
import com.cysalix.rflow.ui.util.PlatformUtility;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.CellRendererPane;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayer;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.LayerUI;
import javax.swing.plaf.UIResource;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEditSupport;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * One instance serves as listener for row and column selection, Swing and row-based model changes,
 * posted undo edits, ValueMap changes and the hierarchy of a search editor, so every callback
 * below works on the same fields.
 */
public class GeneralTable extends JPanel implements ListSelectionListener,
		TableModelListener, UndoableEditListener,
		RowBasedTableModelEventHandler, ValueChangeEventHandler,
		HierarchyListener {

	/**
	 * Used only by the Paste action, to log a failed clipboard read.
	 */
	private static final Logger LOGGER = Logger.getLogger(GeneralTable.class
			.getName());
	/**
	 * Padding for unselected cells and for cells of a highlighted multi-cell selection: 2 px top
	 * and bottom, 4 px left and right.
	 */
	private static final Border NO_FOCUS_BORDER = new EmptyBorder(2, 4, 2, 4);
	/**
	 * Border for a single selected cell that has focus: a 2 px line plus 0/2 padding gives the
	 * same 2/4 insets as NO_FOCUS_BORDER, so the text does not shift when the frame appears.
	 */
	private static final Border SINGLE_FOCUS_BORDER = new CompoundBorder(new LineBorder(Color.BLACK,2), new EmptyBorder(0, 2, 0, 2));
	/**
	 * Border for a single selected cell without focus: a 1 px line plus 1/3 padding again totals 2
	 * px vertically and 4 px horizontally.
	 */
	private static final Border SINGLE_NO_FOCUS_BORDER = new CompoundBorder(new LineBorder(Color.BLACK), new EmptyBorder(1, 3, 1, 3));
	
	/**
	 * Its isEditable flag decides both the editability passed to the UI model and whether
	 * GeneralTableImpl allows any cell to be edited.
	 */
	private TableKey key;
	/**
	 * Set by setModel and reset to null by unload; used when asking the ValueMap for dynamic
	 * default values.
	 */
	private KeysTableModel innerModel;
	/**
	 * Null before the first setModel and after unload; most methods dereference it directly and
	 * therefore assume a model is set.
	 */
	protected UIGeneralTableModel model;
	protected JTable table;
	private JPanel tablePanel;
	private JLayer<Component> tableLayer;
	private JToolBar toolbar = new JToolBar(SwingConstants.VERTICAL);
	/**
	 * Created the first time a model uses its last column as a detail, then kept for every later
	 * setModel.
	 */
	private SwitchPanel detailPanel;
	protected GeneralTableActions actions;
	protected ValueMap valueMap;
	/**
	 * Editor cache keyed by model column index; cleared in setModel because column keys change
	 * with the model.
	 */
	protected Map<Integer,TableCellEditor> columnToEditor = new HashMap<Integer, TableCellEditor>();
	/**
	 * Receives every edit posted through undoableEditSupport because the constructor registers it
	 * as a listener.
	 */
	private javax.swing.undo.UndoManager undoManager = new SafeUndoManager();
	/**
	 * Brackets compound edits with selection snapshots so that an undo also restores the
	 * selection.
	 */
	private UndoableEditSupport undoableEditSupport = new TableUndoableEditSupport();
	/**
	 * Renderers that cache per-row descriptions register here; each row-based event reaches them
	 * before this panel handles it.
	 */
	private ConcurrentLinkedDeque<RowBasedTableModelEventHandler> internalTableModelHandlers = new ConcurrentLinkedDeque<RowBasedTableModelEventHandler>();
	/**
	 * Pending text search result; doLayout uses it to select again when a layout removed the
	 * editor, and hierarchyChanged drops it once the editor becomes undisplayable.
	 */
	private TableTextSearchResult searchResult;

	public GeneralTable(TableKey key) {
		this.key = key;
		table = createTable();
		table.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		table.setCellSelectionEnabled(true);
		// Both the row and the column selection model feed valueChanged, so a change in either one
		// updates the detail panel and the highlight flag.
		table.getSelectionModel().addListSelectionListener(this);
		table.getColumnModel().getSelectionModel().addListSelectionListener(this);
		table.setShowGrid(true);
		table.setGridColor(UIColor.TABLE_GRID);
		table.setSurrendersFocusOnKeystroke(true);
		table.getTableHeader().putClientProperty("substancelaf.highlight",Boolean.FALSE);
		// The same object handles mouse events and the first usable resize; the resize part
		// removes itself after it has run once.
		Handlers handlers = new Handlers();
		UIUtility.insertMouseListener(table,handlers);
		table.addComponentListener(handlers);
		
		// One renderer instance serves String, Integer, Double and any other class without its own
		// column renderer.
		GeneralTableRenderer renderer = new GeneralTableRenderer();
		table.setDefaultRenderer(String.class, renderer);
		table.setDefaultRenderer(Integer.class, renderer);
		table.setDefaultRenderer(Double.class, renderer);
		table.setDefaultRenderer(Object.class, renderer);
		UIUtility.setAutoResizeSupport(table);
		// Initial row height of 1.1 times the font height, truncated: a 15 px font gives 16.
		// setModel replaces this value.
		int height = table.getFontMetrics(table.getFont()).getHeight();
		table.setRowHeight((int)(height*1.1));
		JScrollPane pane = new JScrollPane(table);
		pane.addMouseListener(new ScrollPaneMouseListener());
		tablePanel = new JPanel(new BorderLayout());
		// The JLayer paints the empty-table message over the scroll pane when the model has no
		// rows.
		tableLayer = new JLayer<Component>(pane,new TableLayerUI());
		tablePanel.add(tableLayer);
		toolbar.setFloatable(false);
		toolbar.setBorder(BorderFactory.createEmptyBorder());
		
		
		setLayout(new BorderLayout());
		// The actions are built after the table exists because they are installed on it with
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so their key strokes also work while focus is in an
		// editor inside the table.
		actions = createActions();
		actions.installActions(table,false,JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		table.getSelectionModel().addListSelectionListener(actions);
		table.getColumnModel().getSelectionModel().addListSelectionListener(actions);
		// The undo manager is registered before this panel, so a posted edit is recorded first and
		// the table is repainted after it.
		addUndoableEditListener(undoManager);
		addUndoableEditListener(this);
	}
	
	/**
	 * Factory hook called from the constructor, so an override runs before any field of a subclass
	 * is initialized.
	 */
	protected JTable createTable(){
		return new GeneralTableImpl();
	}
	
	/**
	 * Factory hook; the constructor installs the returned actions on the table and on both
	 * selection models.
	 */
	protected GeneralTableActions createActions(){
		return new GeneralTableActions();
	}
	
    /**
     * Detaches every listener that setModel attached and drops both models; setModel calls it
     * first, so swapping models never leaves the old model wired to this panel.
     */
    public void unload(){
		internalTableModelHandlers.clear();
		if(valueMap!=null){
			valueMap.removeEventHandler(this);
		}
		if(model!=null){
			model.unloadModel();
			model.removeRowBasedTableModelEventHandler(this);
			model.removeTableModelListener(this);
			model = null;
		}
		innerModel = null;
	}

	public ValueMap getValueMap() {
		return valueMap;
	}
	
	public KeysTableModel getInnerModel() {
		return innerModel;
	}

	public UIGeneralTableModel getModel() {
	    return model;
    }
	
	public TableKey getTableKey() {
        return key;
    }

    /**
     * Puts the matched cell into editing mode and selects the matched character range inside the
     * editor; the result is stored first so that doLayout can repeat the selection if a layout
     * removes the editor.
     */
    public void select(TableTextSearchResult searchResult){
		this.searchResult = searchResult;
		// Row and column come from the search result and are used as view indices.
		table.editCellAt(searchResult.getRow(),searchResult.getColumn());
		Component editorComponent = table.getEditorComponent();
		if(editorComponent == null){
			this.searchResult = null;
			return;
		}
		// Once the editor component stops being displayable, hierarchyChanged clears the stored
		// result and removes this listener.
		editorComponent.addHierarchyListener(this);
		JComboBox comboBox = null;
		if(editorComponent instanceof JComboBox<?>){
			comboBox = (JComboBox<?>)editorComponent;
		}
		// Container editors expose their inner text component, which is where the selection must
		// be made.
		if(editorComponent instanceof TextComponentContainer){
			editorComponent = ((TextComponentContainer) editorComponent).getTextComponent();
		}
		// The selection runs from offset to offset plus length, exclusive; for example offset 4
		// and length 3 select characters 4, 5 and 6.
		if(editorComponent instanceof JTextComponent){
			((JTextComponent)editorComponent).select(searchResult.getOffset(), searchResult.getOffset()+searchResult.getLength());
			editorComponent.requestFocusInWindow();
			if(comboBox!=null){
				final JComboBox finalComboBox = comboBox;
				// Closes the combo box popup on a later event-queue turn, after the focus request
				// has been processed, so only the selected text remains visible.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						finalComboBox.setPopupVisible(false);
					}
				});
			}
		}
	}
	
	public void clearSelection() {
		table.clearSelection();
	}

	/**
	 * Acts only in detail mode. Selecting the row and column 0 fires valueChanged, which builds
	 * the detail component before detailPanel.get reads it; the selection is set only when it
	 * differs, which avoids rebuilding the detail.
	 */
	public void select(ListSearchResult result){
		if(model.useLastColumnAsDetail() && detailPanel!=null){
			int index = result.getIndex();
			if(index < 0 || index >= model.getRowCount()){
				return;
			}
			// An index outside 0 to getRowCount minus 1 has already returned, so the index is
			// valid here.
			int[] rows = table.getSelectedRows();
			if(rows.length!=1 || rows[0] != index){
				table.setRowSelectionInterval(index, index);
			}
			int[] columns = table.getSelectedColumns();
			if(columns.length!=1 || columns[0] != 0){
				table.setColumnSelectionInterval(0, 0);
			}
			// The detail component comes from createDetail, which may return null or a non-Widget
			// component.
			Component component = detailPanel.get();
			if(!(component instanceof Widget)){ //yes, it's null or rubbish
				return;
			}
			((Widget)component).select(result.getResult());
		}
	}
	
	/**
	 * Clears the selection inside the detail Widget, if there is one; otherwise does nothing.
	 */
	public void clearDetailSelection(){
		if(detailPanel == null){
			return;
		}
		Component component = detailPanel.get();
		if(!(component instanceof Widget)){ //yes, it's null or rubbish
			return;
		}
		((Widget)component).clearSelection();
	}
	
	/**
	 * The row sorter set with each model; the default, null, leaves the rows in model order.
	 */
	protected RowSorter<UIGeneralTableModel> createSorter(UIGeneralTableModel model) {
		return null;
	}

	/**
	 * Only the row selection model is observed, so a change in column selection alone does not
	 * reach the listener.
	 */
	public void addRowSelectionListener(ListSelectionListener listener) {
		table.getSelectionModel().addListSelectionListener(listener);
	}

	/**
	 * The selected rows as model indices.
	 */
	public int[] getModelSelectedRows() {
		// Converts the array from getSelectedRows in place from view to model indices; with the
		// default null sorter the indices stay the same.
		int[] rows = table.getSelectedRows();
		for (int i = 0; i < rows.length; i++) {
			rows[i] = table.convertRowIndexToModel(rows[i]);
		}
		return rows;
	}

	/**
	 * Hook for subclasses; editability of the wrapped model follows the table key.
	 */
	protected UIGeneralTableModel createUIGeneralTableModel(KeysTableModel model){
		return new UIGeneralTableModel(model,getTableKey().isEditable());
	}
	
	/**
	 * Replaces the shown model and rebuilds everything that depends on it: listeners, sorter,
	 * header, editor cache, toolbar, layout, column setup, row heights, selection mode and
	 * restored selection. The ValueMap must not be null because initColumns uses it directly.
	 */
	public void setModel(KeysTableModel innerModel,ValueMap valueMap) {
		// unload also empties internalTableModelHandlers, so description renderers of the old
		// columns stop receiving events; setupRenderers registers new ones.
		unload();
		this.valueMap = valueMap;
		this.innerModel = innerModel;
		this.model = createUIGeneralTableModel(innerModel);
		model.addTableModelListener(this);
		model.addRowBasedTableModelEventHandler(this);
		table.setModel(model);
		table.setRowSorter(createSorter(model));
		// The header is hidden by removing it entirely, and rebuilt over the current column model
		// when a later model wants it back.
		if (model.hideHeader()) {
			table.setTableHeader(null);
		} else {
			if (table.getTableHeader() == null) {
				table.setTableHeader(new JTableHeader(table.getColumnModel()));
			}
		}
		// Cached editors belong to the old column keys and must not be reused.
		columnToEditor.clear();
		// The toolbar is detached and emptied; configureToolBar adds it back only when the new
		// model declares UI controls.
		tablePanel.remove(toolbar);
		toolbar.removeAll();
		configureToolBar(model, toolbar);
		removeAll();
		if (innerModel.useLastColumnAsDetail()) {
			if (detailPanel == null) {
				detailPanel = new SwitchPanel();
			}
			add(new FlatSplitPane(tablePanel, detailPanel), BorderLayout.CENTER);
		} else {
			add(tablePanel, BorderLayout.CENTER);
		}
		initColumns();
		// Models with variable row heights get per-row heights from their renderers; all others
		// use the preferred height of a one-line text field in the table font.
		if(getModel().rowHeightMayChange()){
			refreshRowHeights();
		} else {
			JTextField field = new JTextField("dummy"); //row height of a single-line text field
			field.setFont(table.getFont());
			table.setRowHeight(field.getPreferredSize().height);
	 	}
        // Mode 0 allows multiple cell ranges, 1 one whole row, 2 several whole rows; any other
        // value keeps the previous mode.
        switch (innerModel.getSelectionMode()) {
        case 0: //cell selection
			table.setCellSelectionEnabled(true);
			table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        	break;
        case 1: //single row selection
        	table.setRowSelectionAllowed(true);
        	table.setColumnSelectionAllowed(false);
			table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        	break;
        case 2: //multiple row selection
        	table.setRowSelectionAllowed(true);
        	table.setColumnSelectionAllowed(false);
			table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        	break;
        }
        // The previous row selection is restored only in row modes; cell mode starts without a
        // selection.
        switch (innerModel.getSelectionMode()) {
        case 1: //single row selection
        case 2: //multiple row selection
        	// Each stored row becomes its own one-row interval, so {1, 4} selects rows 1 and 4 and
        	// not the rows between them.
        	int[] selectedRows = innerModel.getSelectedRows();
        	if(!ArrayUtils.isEmpty(selectedRows)){
        		table.clearSelection();
        		for (int row : selectedRows){
        			table.getSelectionModel().addSelectionInterval(row, row);
        		}
        	}
			break;
		}
		revalidate();
		repaint();
		// Enabling depends on the selection that was just restored.
		actions.updateState();
	}

	/**
	 * Installs renderers, then fixes the width of columns that have one, and watches the width of
	 * flexible columns whose row height depends on width. It registers this panel with the
	 * ValueMap once, if any flexible column key is a key link or has a title link, and then
	 * applies filters and header titles. tableChanged also calls it after header-level updates.
	 */
	private void initColumns() {
		setupRenderers();
		TableColumnModel columnModel = table.getColumnModel();
		TableColumnHandler handler = new TableColumnHandler();
		for (int column = 0; column < columnModel.getColumnCount(); column++) {
			int fixedColumnWidth = model.getFixedColumnWidth(column);
			// Equal minimum and maximum pin the width: a fixed width of 80 leaves the user no room
			// to resize.
			if (fixedColumnWidth >= 0) {
				TableColumn tableColumn = columnModel.getColumn(column);
				tableColumn.setMaxWidth(fixedColumnWidth);
				tableColumn.setMinWidth(fixedColumnWidth);
			} else {
				// Wrapped text changes height with column width, so these columns get a listener
				// that recomputes row heights.
				if (getModel().rowHeightMayChange(column)) {
					columnModel.getColumn(column).addPropertyChangeListener(
							handler);
				}
				Key<?> columnKey = model.getColumnKey(column);
				// The containsEventHandler check keeps this panel from being registered twice when
				// initColumns runs again for the same ValueMap.
				if (!valueMap.containsEventHandler(this)) {
					if (columnKey.isKeyLink()
							|| columnKey.getTitleLink() != null) {
						valueMap.addEventHandler(this);
					}
				}
			}
		}
		// Filters and titles are applied at once, because the ValueMap will only report later
		// changes.
		if (valueMap.containsEventHandler(this)) {
			refreshKeyLinkState();
			refreshTitleLinkStates(null);
		}
	}
	
	/**
	 * Fills the toolbar from the model's control codes: 0 add, 1 remove, 2 up, 3 down, 4 top, 5
	 * bottom, 7 select all, 8 deselect all, 9 invert; any other code is ignored. A bulk-add button
	 * goes first whenever a column uses a ChoiceKey.
	 */
	protected void configureToolBar(UIGeneralTableModel model, JToolBar bar){
		int[] uiControls = model.getUIControls();
		// Without control codes the toolbar is not added at all, not even the bulk-add button.
		if(uiControls == null){
			return;
		}
		boolean hasChoice = false;
		Key<?>[] columnKeys = model.getColumnKeys();
		for (Key<?> columnKey : columnKeys) {
			if (columnKey instanceof ChoiceKey){
				hasChoice = true;
				break;
			}
		}
		// The bulk-add button depends only on the column keys, not on the control codes.
		if(hasChoice){
			bar.add(createControlButton(GeneralTableActions.BATCH_ADD));
		}
		for (int uiControl : uiControls) {
			switch (uiControl) {
			case 0:
				bar.add(createControlButton(GeneralTableActions.ADD));
				break;
			case 1:
				bar.add(createControlButton(GeneralTableActions.REMOVE_ROW));
				break;
			case 2:
				bar.add(createControlButton(GeneralTableActions.UP));
				break;
			case 3:
				bar.add(createControlButton(GeneralTableActions.DOWN));
				break;
			case 4:
				bar.add(createControlButton(GeneralTableActions.TOP));
				break;
			case 5:
				bar.add(createControlButton(GeneralTableActions.BOTTOM));
				break;
			case 7:
				bar.add(createControlButton(GeneralTableActions.SELECT_ALL));
				break;
			case 8:
				bar.add(createControlButton(GeneralTableActions.DESELECT_ALL));
				break;
			case 9:
				bar.add(createControlButton(GeneralTableActions.INVERT_SELECTION));
				break;
			}
		}
		// The toolbar sits on the left of the table inside tablePanel.
		tablePanel.add(bar, BorderLayout.WEST);
	}

	/**
	 * Builds an icon-only button for a registered action; the tooltip is the action's name because
	 * the text is hidden.
	 */
	private JButton createControlButton(String key){
		Action action = actions.get(key);
		JButton button = new JButton(action);
		button.setHideActionText(true);
		button.setToolTipText((String) action.getValue(Action.NAME));
		// A non-focusable button leaves keyboard focus, and a running edit, in the table.
		button.setFocusable(false);
		return button;
	}
	
	/**
	 * Appends a row; subclasses may ask what to add first.
	 */
	protected void add(ActionEvent e) {
		// Appends at getModelRowCount, the number of real rows, which is smaller than getRowCount
		// when the table shows extra rows outside the model area.
		insert(e, model.getModelRowCount());
	}

	/**
	 * refreshFilter returns whether the filter changed; only then are layout and paint redone.
	 */
	private void refreshKeyLinkState(){
		if(model.refreshFilter(valueMap,getTableKey())){
			revalidate();
			repaint();
		}
	}
	
	/**
	 * A null keyId refreshes every column that has a title link; otherwise only columns whose link
	 * reports isLinked for that key get a new header title.
	 */
	private void refreshTitleLinkStates(String keyId){
		TableColumnModel columnModel = table.getColumnModel();
		boolean changed = false;
		for(int i=0; i<columnModel.getColumnCount(); i++){
			TitleLink titleLink = model.getColumnKey(i).getTitleLink();
			// For example, after a change to key "a" only columns whose title link depends on "a"
			// are retitled.
			if(titleLink!=null && (keyId==null || titleLink.isLinked(keyId))){
				String title = titleLink.getTitle(getValueMap());
				columnModel.getColumn(i).setHeaderValue(title);
				changed = true;
			}
		}
		// The header is repainted once, after all titles are set.
		if(changed){
			table.getTableHeader().repaint();
		}
	}
	
	public Object getValueAt(int row,int column){
		return table.getValueAt(row, column);
	}
	
	/**
	 * Replaces the selection with one cell in view indices; unlike selectCell it does not check
	 * the range, so callers must pass valid indices.
	 */
	public void setCellSelection(int row, int column){
		table.setRowSelectionInterval(row, row);
		table.setColumnSelectionInterval(column, column);
	}

	/**
	 * Sets a per-column renderer where getRenderer provides one; the column model index is used as
	 * the model column index, so the two orders are assumed equal.
	 */
	protected void setupRenderers() {
		TableColumnModel columnModel = table.getColumnModel();
		for (int i = 0; i < model.getColumnCount(); i++) {
			Key<?> key = model.getColumnKey(i);
			// Columns without a key keep the renderer chosen by column class.
			if(key==null){
				continue;
			}
			TableCellRenderer renderer = getRenderer(key);
			if(renderer!=null){
				columnModel.getColumn(i).setCellRenderer(renderer);
			}
		}
	}
	
	/**
	 * Choice keys render through a combo box, multi-line strings through a wrapped text area, and
	 * booleans through a checkbox. A null return leaves the column on GeneralTableRenderer.
	 */
	protected TableCellRenderer getRenderer(Key<?> key){
		if (key instanceof ChoiceKey) {
			return new ChoiceCellRenderer(new TableChoiceComboBox(this, (ChoiceKey) key, valueMap, true));
		} else if (key instanceof StrKey) {
			StrKey strKey = ((StrKey) key);
			if (strKey.isMultiLine()) {
				return new CodingTextAreaRenderer(false, strKey.getDescriptionLink()!=null);
			} 
		} else if (key instanceof BoolKey){
			return new BooleanRenderer();
		}
		// Single-line strings and all other key types end here.
		return null;
	}
	
	/**
	 * Commits the value being edited, if any.
	 */
	public void stopEditing() {
		if(table.isEditing()){
			table.getCellEditor().stopCellEditing();
		}
	}
	
	/**
	 * Discards the value being edited, if any, and leaves the model untouched.
	 */
	public void cancelEditing() {
		if(table.isEditing()){
			table.getCellEditor().cancelCellEditing();
		}
	}
	
	/**
	 * Hook that builds the detail view from the last column's value of the first selected row; the
	 * default null leaves the detail panel empty.
	 */
	protected Component createDetail(Object value) {
		return null;
	}

	/**
	 * Starts editing inside the detail Widget when detail mode is on and one is shown.
	 */
	protected void startDetailEditing(){
		if(model.useLastColumnAsDetail() && detailPanel!=null){
			Component component = detailPanel.get();
			if(component instanceof Widget){
				((Widget)component).startEditing();
			}
		}
	}
	
	/**
	 * Called by GeneralTableImpl with model indices. Returns one cached editor per column, shared
	 * by all rows: choice, multi-line string or single-line string. Other key types get null, and
	 * the table falls back to its own editor.
	 */
	protected TableCellEditor getCellEditor(final int row, final int column){
		// ChoiceCellEditor learns the current row in getTableCellEditorComponent, so sharing one
		// editor across rows is enough.
		TableCellEditor editor = columnToEditor.get(column);
		if(editor!=null){
			return editor;
		}
		Key<?> columnKey = model.getColumnKey(column);
		if (columnKey instanceof ChoiceKey) {
			editor = new ChoiceCellEditor((ChoiceKey) columnKey,createChoiceComboBox(row, column));
		} else if (columnKey instanceof StrKey && ((StrKey) columnKey).isMultiLine()) {
			editor = new CodingTextAreaCellEditor(false);
		} else if(columnKey instanceof StrKey){
			editor = new StringCellEditor(new StringTextField());
		}
		// Only real editors are cached, so a column without one is looked up again on every edit.
		if(editor!=null){
			columnToEditor.put(column, editor);
		}
		return editor;
	}
	
	/**
	 * Hook for subclasses; the row is unused here, and false marks the combo box as an editor
	 * rather than a renderer.
	 */
	protected TableChoiceComboBox createChoiceComboBox(int row, int column){
		return new TableChoiceComboBox(this, (ChoiceKey) model.getColumnKey(column) , valueMap, false);
	}
	
	/**
	 * Inserts an empty row at index, a negative index meaning the end, then scrolls to it, selects
	 * its first cell and starts editing there.
	 */
	protected void insert(ActionEvent event ,int index) {
		if(index<0){
			index = model.getModelRowCount();
		}
		// A pending edit is committed before rows shift, so it lands in the row it was made in.
		stopEditing();
		model.insertNewRow(index);
		// The model index is used as the view row, which matches only while no sorter reorders
		// rows.
		table.scrollRectToVisible(table.getCellRect(index, 0, true));
		selectCell(index,0);
		startEdit(index,0);
	}
	
	/**
	 * Commits the edit and selects the cell that was being edited, for example after Enter in a
	 * multi-line editor.
	 */
	protected void editFinished(){
		// Row and column are read before stopping, because JTable resets both to -1 when it
		// removes the editor.
		int row = table.getEditingRow();
		int column = table.getEditingColumn();
		TableCellEditor editor = table.getCellEditor();
		if(editor!=null){
			editor.stopCellEditing();
		}
		// The cell may have vanished meanwhile, so the range is checked before selecting it.
		if(row>=0 && column>=0 && row < table.getRowCount() && column < table.getColumnCount()){
			table.setRowSelectionInterval(row, row);
			table.setColumnSelectionInterval(column, column);
		}
	}

	/**
	 * Paints the model's empty message in grey, centred over the scroll pane, while the model has
	 * no rows. The label is built once, with the message current at that first paint, and then
	 * reused.
	 */
	private class TableLayerUI extends LayerUI<Component> {

		private CellRendererPane cellRendererPane;
		private LabelArea label;

		public TableLayerUI() {
		}

		@Override
		public void paint(Graphics g, JComponent c) {
			super.paint(g, c);
			// getModelRowCount counts only real rows, so the message still shows while the table
			// lists extra rows outside the model area.
			if (model.getModelRowCount() == 0 && model.getEmptyMessage() != null) {
				JLayer layer = (JLayer) c;
				// The CellRendererPane is added to the view so the label can be painted without
				// becoming a real child; for a 400×300 layer and a 120×20 label the label is drawn
				// at (140, 140).
				if (label == null) {
					cellRendererPane = new CellRendererPane();
					((Container) layer.getView()).add(cellRendererPane);
					label = new LabelArea(model.getEmptyMessage());
					label.setLineWrap(false);
					FontSupport.setFont(label, Settings.BASIC_FONT_SIZE);
					label.setForeground(Color.GRAY);
					label.setDisabledTextColor(label.getForeground());
				}
				Dimension size = label.getPreferredSize();
				Graphics2D g2d = (Graphics2D) g.create();
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				cellRendererPane.paintComponent(g2d, label,
						(Container) layer.getView(),
						c.getWidth() / 2 - size.width / 2,
						c.getHeight() / 2 - size.height / 2, size.width,
						size.height, true);
				g2d.dispose();
			}
		}

	}

	/**
	 * One shared instance wraps every rendered cell and draws an error marker when the model
	 * reports an error for that cell; setCell must run before each paint.
	 */
	private class CellRendererLayerUI extends LayerUI<Component> {

		private int row;
		private int column;

		public CellRendererLayerUI() {
		}

		/**
		 * Called by prepareRenderer right before JTable paints the returned component, so the
		 * stored cell always matches the cell being drawn.
		 */
		public void setCell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		@Override
		public void paint(Graphics g, JComponent c) {
			super.paint(g, c);
			// The model-wide error flag is checked first, so getError is not called for each cell
			// when the model has no error.
			if (!model.isError()) {
				return;
			}
			ValueError error = model.getError(row, column);
			if (error != null) {
				Graphics2D g2d = (Graphics2D) g.create();
				g2d.setPaint(WidgetConstants.getErrorColor(error));
				// A 6 px right triangle in the cell's top-left corner, with corners (0,0), (6,0)
				// and (0,6), coloured by the error.
				g2d.fillPolygon(new int[] { 0, 6, 0 }, new int[] { 0, 0, 6 }, 3);
				g2d.dispose();
			}
		}

	}

	/**
	 * Draws a centred checkbox in a panel; a new checkbox and panel are built on each call.
	 */
	static class BooleanRenderer implements TableCellRenderer, UIResource {

		public BooleanRenderer() {
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			JCheckBox box = new JCheckBox();
			box.setHorizontalAlignment(SwingConstants.CENTER);
			box.setVerticalAlignment(SwingConstants.CENTER);
			// A null value shows as unchecked.
			boolean checked = value == null ? false: (Boolean) value;
			box.setSelected(checked);
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(box);
            configureRenderer(panel, table, isSelected, hasFocus, false);
			return panel;
		}

	}

	/**
	 * Renders rows outside the model area: boolean columns show their key's default value, and
	 * every other column shows a grey dash.
	 */
	private class HelperCellRenderer implements TableCellRenderer {
		
		public HelperCellRenderer() {

		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			JPanel panel = new JPanel(new BorderLayout());
			Key<?> key = model.getColumnKey(column);
			// The default value is unboxed into setSelected, so boolean keys are expected to have
			// a non-null default.
			if(key instanceof BoolKey){
				JCheckBox box = new JCheckBox();
				Boolean defaultValue = (Boolean) key.getDefaultValue();
				box.setSelected(defaultValue);
				box.setHorizontalAlignment(SwingConstants.CENTER);
				box.setVerticalAlignment(SwingConstants.CENTER);
				box.setBackground(Color.WHITE);
				panel.add(box,BorderLayout.CENTER);
	            configureRenderer(panel, table, isSelected, hasFocus, false);
			} else {
				JLabel label = new JLabel();
				label.setText("-");
				label.setHorizontalAlignment(SwingConstants.CENTER);
				label.setVerticalAlignment(SwingConstants.CENTER);
				label.setForeground(Color.GRAY);
				panel.add(label);
	            // The background is white except for choice columns whose combo box is not
	            // editable.
	            boolean editable = true;
	            if(key instanceof ChoiceKey){
	            	editable = ((ChoiceKey) key).isChoiceEditable();
	            }
	            configureRenderer(panel, table, isSelected, hasFocus, editable);
			}
			return panel;
		}

	}
	
	/**
	 * Reuses one combo box, created with renderer mode on, to draw every cell of a choice column.
	 */
	protected class ChoiceCellRenderer implements TableCellRenderer {

		private TableChoiceComboBox choiceComboBox;
		private JPanel emptyPanel;

		public ChoiceCellRenderer(TableChoiceComboBox choiceComboBox) {
			this.choiceComboBox = choiceComboBox;
			this.choiceComboBox.setFont(table.getFont());
			this.choiceComboBox.putClientProperty("substancelaf.componentFlat",
					Boolean.TRUE);
			emptyPanel = new JPanel();
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// Rows outside the model area show an empty panel: the selection background when
			// selected, otherwise white darkened to (204, 204, 204).
			if(model.isRowOutOfModelArea(row)){
				emptyPanel.setBackground(isSelected ? table.getSelectionBackground() : darker(Color.WHITE));
				return emptyPanel;
			}
			Color color = !isSelected ? table.getForeground() : table.getSelectionForeground();
			// The row is set before the value, so the combo box resolves the value for the correct
			// row.
			choiceComboBox.setRow(row);
			choiceComboBox.setSelectedItem(value);
			choiceComboBox.setForeground(color);
			choiceComboBox.setOpaque(true);
            configureRenderer(choiceComboBox, table, isSelected, hasFocus, choiceComboBox.isEditable());
			return choiceComboBox;
		}
	}

	/**
	 * Edits a choice column in a TableChoiceComboBox. Editable combo boxes start on a double
	 * click, others on a single click; for editable ones, losing focus in the text editor or an
	 * action event commits the edit.
	 */
	protected class ChoiceCellEditor extends DefaultCellEditor implements
			FocusListener, ActionListener {

		private ChoiceKey key;
		private TableChoiceComboBox comboBox;

		public ChoiceCellEditor(ChoiceKey key,TableChoiceComboBox comboBox) {
			super(comboBox);
			this.key = key;
			this.comboBox = comboBox;
			comboBox.setFont(table.getFont());
			// Two clicks are needed when the combo box is editable; one click is enough otherwise.
			setClickCountToStart(comboBox.isEditable() ? 2 : 1);
			// Only editable combo boxes have a text editor whose focus and actions need watching.
			if (comboBox.isEditable()) {
				Component editorComponent = comboBox.getEditor().getEditorComponent();
				if (editorComponent != null){
					editorComponent.addFocusListener(this);
				}
				comboBox.addActionListener(this);
			}
		}

		public TableChoiceComboBox getComboBox(){
			return comboBox;
		}
		
		/**
		 * A single click on a row outside the model area does not start editing. A click on the
		 * combo box's button area starts editing whatever the click count; all other events follow
		 * the click-count rule.
		 */
		@Override
		public boolean isCellEditable(EventObject eventObject) {
			if (eventObject instanceof MouseEvent) {
				MouseEvent event = (MouseEvent) eventObject;
				Point clickPoint = event.getPoint();
				int row = table.rowAtPoint(clickPoint);
				// Rows at or past getModelRowCount are outside the model area.
				if(row>=model.getModelRowCount() && event.getClickCount()<=1){
					return false;
				}
				int column = table.columnAtPoint(clickPoint);
				Rectangle rect = table.getCellRect(row, column, false);
				Point point = new Point(clickPoint);
				// Moves the click into cell coordinates: a click at (130, 45) in a cell starting
				// at (100, 40) becomes (30, 5).
				point.translate(-rect.x, -rect.y);
				if (comboBox.isButton(rect.getSize(), point)) {
					return true;
				}
			}
			return super.isCellEditable(eventObject);
		}

		/**
		 * For editable combo boxes the typed text is turned into the selected item first, so the
		 * value that super then reads is what the user typed.
		 */
		public boolean stopCellEditing() {
			if (comboBox.isEditable()) {
				comboBox.actionPerformed(new ActionEvent(comboBox.getEditor()
						,0, ""));
			}
			return super.stopCellEditing();
		}

		@Override
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {
			// The row is set first so that the combo box and its choices refer to the edited row.
			comboBox.setRow(row);
			// Choices that come from a provider are reloaded from the ValueMap each time editing
			// starts, so they follow the current values.
			if(key.getChoiceProvider()!=null){
				getComboBox().getModel().setData(key.getChoices(valueMap));
			}
			return super.getTableCellEditorComponent(table, value, isSelected,
					row, column);
		}

		@Override
		public void focusGained(FocusEvent e) {
		}

		/**
		 * Commits, and does not cancel, when focus leaves the text editor.
		 */
		@Override
		public void focusLost(FocusEvent e) {
			stopCellEditing();
		}

		/**
		 * Commits on an action from the combo box and selects the edited cell again.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			
			
			// Read before stopCellEditing, which resets the editing row and column to -1.
			int row = table.getEditingRow();
			int column = table.getEditingColumn();
			
			stopCellEditing();
			
			if(row>=0 && column>=0 && row < table.getRowCount() && column < table.getColumnCount()){
				selectCell(row, column);
			}
		}
	}
	
	/**
	 * Text field with its own undo manager and the common text popup menu.
	 */
	private static class StringTextField extends JTextField {
		
		/**
		 * Edits typed into this field are undone inside the field, not by the table's undo
		 * manager.
		 */
		private UndoManager undoManager = UIUtility.setTextComponentUndoable(this);
		
		public StringTextField(){
			UIUtility.setTextComponentPopupMenu(this);
		}
		
		/**
		 * Called on each edit start, so undo in the field cannot reach back to the previous cell's
		 * text.
		 */
		public void discardAllEdits(){
			undoManager.discardAllEdits();
		}
	}

	/**
	 * Default editor for single-line string columns, which DefaultCellEditor starts on a double
	 * click.
	 */
	private static class StringCellEditor extends DefaultCellEditor {

		public StringCellEditor(StringTextField textField) {
			super(textField);
			// The grey line reports zero insets, so only the 2/4 padding counts and the text sits
			// where NO_FOCUS_BORDER placed it while rendering.
			textField.setBorder(new CompoundBorder(new LineBorder(Color.GRAY) {

				@Override
				public Insets getBorderInsets(Component c) {
					return new Insets(0, 0, 0, 0);
				}

				@Override
				public Insets getBorderInsets(Component c, Insets insets) {
					insets.bottom = 0;
					insets.right = 0;
					insets.top = 0;
					insets.left = 0;
					return insets;
				}

			}, new EmptyBorder(2, 4, 2, 4)));
		}
		
		/**
		 * Clears the field's undo history each time it is handed out for a cell.
		 */
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			Component component = super.getTableCellEditorComponent(table, value, isSelected, row, column);
			((StringTextField)component).discardAllEdits();
			return component;
		}

	}
	
	/**
	 * Mouse handling for bulk checkbox toggling and the context menu, plus a one-time row height
	 * refresh once the table first has a width.
	 */
	private class Handlers extends MouseAdapter implements ComponentListener {

		/**
		 * A click on an editable boolean cell inside a multi-row selection sets that column in
		 * every editable selected row to the negation of the clicked cell, then consumes the
		 * event.
		 */
		@Override
		public void mousePressed(final MouseEvent e) {
			int row = table.rowAtPoint(e.getPoint());
			int column = table.columnAtPoint(e.getPoint());
			if (column < 0 || row < 0 ){
				return;
			}
			Key<?> columnKey = model.getColumnKey(column);
			// Other columns, read-only cells, clicks outside cells and single-row selections are
			// left to normal handling.
			if(!(columnKey instanceof BoolKey) || !model.isCellEditable(row, column))
				return;
			int[] selectedRows = table.getSelectedRows();
			// binarySearch works because getSelectedRows returns indices in ascending order.
			if(selectedRows.length<=1 || Arrays.binarySearch(selectedRows, row) < 0)
				return;
			// If the clicked cell is true, every editable selected row becomes false, including
			// rows that were already false.
			Boolean newValue = !(Boolean)model.getValueAt(row,column);
			for(int selectedRow: selectedRows){
				if(model.isCellEditable(selectedRow, column)){
					model.setValueAt(newValue, selectedRow, column);
				}
			}
			e.consume();
		}

		/**
		 * A right click on a cell outside the selection selects that cell first, so the popup
		 * actions apply to it.
		 */
		@Override
		public void mouseReleased(MouseEvent e) {
			if (!UIUtility.isRightMouseButton(e)) {
				return;
			}
			int row = table.rowAtPoint(e.getPoint());
			int column = table.columnAtPoint(e.getPoint());
			if (!table.isCellSelected(row, column)) {
				table.setRowSelectionInterval(row, row);
				table.setColumnSelectionInterval(column, column);
			}
			JPopupMenu menu = new JPopupMenu();
			configurePopup(menu);
			menu.show((Component) e.getSource(), e.getPoint().x,
					e.getPoint().y);
		}

		/**
		 * Row heights of wrapped text depend on column width, so they are computed once the table
		 * has a real width; later changes come through TableColumnHandler.
		 */
		@Override
		public void componentResized(ComponentEvent e) {
			// Resize events at zero width are ignored and the listener stays registered.
			if (table.getWidth() > 0) {
				refreshRowHeights();
				table.removeComponentListener(this);
			}
		}

		@Override
		public void componentMoved(ComponentEvent e) {
		}

		@Override
		public void componentShown(ComponentEvent e) {
		}

		@Override
		public void componentHidden(ComponentEvent e) {
		}

	}

	/**
	 * Handles right clicks on the scroll pane outside the table.
	 */
	private class ScrollPaneMouseListener extends MouseAdapter {

		@Override
		public void mouseReleased(MouseEvent e) {
			if (!UIUtility.isRightMouseButton(e)) {
				return;
			}
			// The selection is cleared so the popup actions see no selection: Insert then appends,
			// and row actions are disabled.
			table.clearSelection();
			JPopupMenu menu = new JPopupMenu();
			configurePopup(menu);
			menu.show((Component) e.getSource(), e.getPoint().x, e.getPoint().y);
		}

	}

	/**
	 * Recomputes all row heights when a watched column's width changes, because wrapped text then
	 * needs a different height.
	 */
	private class TableColumnHandler implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Only width changes matter; other column properties are ignored.
			if ("width".equals(evt.getPropertyName())) {
				refreshRowHeights();
			}
		}

	}

	/**
	 * JTable that routes editors and renderers through GeneralTable, wraps rendered cells in the
	 * error-marker layer, and sizes columns from the model the first time it has a width.
	 */
	protected class GeneralTableImpl extends EditingTable {

		private JLayer<Component> rendererLayer;
		private HelperCellRenderer helperCellRenderer;
		private boolean layoutDone;
		/**
		 * Cached sum of preferred column widths; -1 means it must be recomputed.
		 */
		private int preferredWidth = -1;

		public GeneralTableImpl() {
			rendererLayer = new JLayer<Component>(null, new CellRendererLayerUI());
			helperCellRenderer = new HelperCellRenderer();
		}

	    /**
	     * A null event or a header-row event signals a structure change, so the cached width is
	     * recomputed.
	     */
	    @Override
	    public void tableChanged(TableModelEvent e) {
	    	super.tableChanged(e);
	    	if (e == null || e.getFirstRow() == TableModelEvent.HEADER_ROW){
	    		preferredWidth = -1;
	    	}
	    }
		
		/**
		 * Width is the sum of the columns' preferred widths with 300 for each column without one:
		 * widths 50, 120 and none give 470. The height is the one from super.
		 */
		@Override
	    public Dimension getPreferredSize() {
		    Dimension dimension = super.getPreferredSize();
		    if(preferredWidth<0){
		    	preferredWidth = 0;
		    	for(int i=0; i<columnModel.getColumnCount(); i++){
		    		int w = getPreferredWidth(i);
		    		//columns without a width count as 300
		    		if(w==0){
		    			w = 300;
		    		}
		    		preferredWidth += w;
		    	}
		    }
		    dimension.width = preferredWidth;
		    return dimension;
	    }
		
		/**
		 * A table key that is not editable blocks editing of every cell, whatever the model says.
		 */
		@Override
		public boolean isCellEditable(int row, int column) {
			if(!key.isEditable()){
				return false;
			}
			return super.isCellEditable(row, column);
		}

		/**
		 * Rows outside the model area always use the helper renderer, whatever the column.
		 */
		@Override
		public TableCellRenderer getCellRenderer(int row, int column) {
			if(model.isRowOutOfModelArea(row)){
				return helperCellRenderer;
			}
			return super.getCellRenderer(row, column);
		}
		
		/**
		 * View indices are converted to model indices, which GeneralTable's editor cache uses;
		 * without an editor from there, JTable's default is used.
		 */
		@Override
		public TableCellEditor getCellEditor(int row, int column) {
			TableCellEditor editor = GeneralTable.this.getCellEditor(
					convertRowIndexToModel(row),
					convertColumnIndexToModel(column));
			if (editor == null) {
				editor = super.getCellEditor(row, column);
			}
			return editor;
		}
		
		/**
		 * After editing starts, all text in the editor is selected, so typing replaces the old
		 * value.
		 */
		@Override
		public boolean editCellAt(int row, int column, EventObject e) {
			boolean editCellAt = super.editCellAt(row, column, e);
			if (editCellAt) {
				Component editorComponent = getEditorComponent();
				if (editorComponent instanceof TextComponentContainer) {
					JTextComponent textComponent = ((TextComponentContainer) editorComponent)
							.getTextComponent();
					if (textComponent != null) {
						editorComponent = textComponent;
					}
				}
				if (editorComponent instanceof JTextComponent) {
					((JTextComponent) editorComponent).selectAll();
				}
			}
			return editCellAt;
		}

		/**
		 * A row outside the model area is filled first, so the editor edits a real row.
		 */
		@Override
		public Component prepareEditor(TableCellEditor editor, int row, int column) {
			if(model.isRowOutOfModelArea(row)){
				model.fillNewRow(row);
			}
			Component prepareEditor = super.prepareEditor(editor, row, column);
			prepareEditor.setFont(getFont());
            // Any filter left on the combo box from earlier typing is cleared, so all choices show
            // again.
            if(prepareEditor instanceof TableChoiceComboBox){
                ((TableChoiceComboBox)prepareEditor).getModel().clearFilter();
            }
			return prepareEditor;
		}

		/**
		 * Wraps the renderer in the shared error layer. One layer serves all cells because JTable
		 * paints each returned component before asking for the next.
		 */
		@Override
		public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
			Component prepareRenderer = super.prepareRenderer(renderer, row, column);
			// Boolean-class columns are returned as they are and never show an error marker.
			if (getColumnClass(column) == Boolean.class){
				return prepareRenderer;
			}
			rendererLayer.setView(prepareRenderer);
			((CellRendererLayerUI) rendererLayer.getUI()).setCell(row, column);
			return rendererLayer;
		}

		/**
		 * Shows the cell's error as HTML when the pointer is in the cell's top-left 15 px square,
		 * a larger target than the 6 px marker; otherwise the normal tooltip is used.
		 */
		@Override
		public String getToolTipText(MouseEvent event) {
			if (model != null && model.isError()) {
				Point point = event.getPoint();
				int row = table.rowAtPoint(point);
				int column = table.columnAtPoint(point);
				if (row >= 0 && column >= 0) {
					Rectangle rect = getCellRect(row, column, true);
					int dw = 15;
					// For a cell at (200, 32), the point (210, 40) is inside the square and (220,
					// 40) is not.
					if (point.x < rect.x + dw && point.y < rect.y + dw) {
						ValueError error = model.getError(row, column);
						if (error != null) {
							return UIUtility.convertToHTML(error.getMessage(false,false));
						}
					}
				}
			}
			return super.getToolTipText(event);
		}

		/**
		 * Height counts getRowCount rows of the default row height; per-row heights from
		 * refreshRowHeight are not included.
		 */
		@Override
		public Dimension getPreferredScrollableViewportSize() {
			Dimension d = getPreferredSize();
			return new Dimension(d.width, getRowCount() * getRowHeight());
		}

		/**
		 * Sizes the columns on the first layout with a positive width. If the layout removed the
		 * editor of a pending search, the search is selected again afterwards.
		 */
		@Override
		public void doLayout() {
			TableTextSearchResult result = searchResult;
			// The layoutDone flag limits column sizing to that first layout, so later user
			// resizing is kept.
			if (!layoutDone && getWidth() > 0) {
				adjustColumns();
				layoutDone = true;
			}
			super.doLayout();
			// hierarchyChanged clears searchResult when the editor is removed, which is how this
			// condition recognises that case.
			if(result!=null && GeneralTable.this.searchResult==null){ //the editor was removed during layout, select again
				GeneralTable.this.select(result);
			}
		}

		/**
		 * Distributes the table width over the columns. If the preferred widths already fill the
		 * width, or every column has one, each column gets its own width, with 300 for columns
		 * without one. Otherwise columns without a width share the remaining space.
		 */
		private void adjustColumns() {
			int width = getWidth();
			int totalWidth = 0;
			TableColumnModel columnModel = table.getColumnModel();
			int columnCount = columnModel.getColumnCount();
			int zeroColumns = 0;
			for (int i = 0; i < columnCount; i++) {
				int preferredWidth = getPreferredWidth(i);
				if(preferredWidth<=0){
					zeroColumns++;
				}
				totalWidth += preferredWidth;
			}
			// For example width 500 and widths 200, 0, 400 give a total of 600, so the columns get
			// 200, 300 and 400.
			if (totalWidth >= width || zeroColumns == 0) {
				for (int i = 0; i < columnCount; i++) {
					TableColumn tableColumn = columnModel.getColumn(i);
					int preferredWidth = getPreferredWidth(i);
					if(preferredWidth>0){
						tableColumn.setPreferredWidth(preferredWidth);
					} else {
						tableColumn.setPreferredWidth(300);
					}
				}
			} else {
				// resize columns with zero preferred width
				int newColumnWidth = zeroColumns == 0 ? 0 : (width - totalWidth)
						/ zeroColumns;
				// For width 601 and widths 100, 0, 0: each zero column gets (601 - 100) / 2 = 250,
				// and the last column takes what is left, 251, so the division remainder is not
				// lost.
				int rest = width;
				for (int i = 0; i < columnCount; i++) {
					TableColumn tableColumn = columnModel.getColumn(i);
					if (i < columnCount - 1) {
						int preferredWidth = getPreferredWidth(i);
						if (preferredWidth > 0) {
							tableColumn.setPreferredWidth(preferredWidth);
							rest -= preferredWidth;
						} else {
							tableColumn.setPreferredWidth(newColumnWidth);
							rest -= newColumnWidth;
						}
					} else {
						// The last column takes the rest even when it has its own preferred width.
						tableColumn.setPreferredWidth(rest);
					}
				}
			}
		}

		/**
		 * 
		 * @param column
		 * @return 0 if nothing set for this column
		 */
		private int getPreferredWidth(int column) {
			// A fixed width takes precedence over the model's column width; both count only when
			// positive.
			int width = model.getFixedColumnWidth(column);
			if(width>0){
				return width;
			}
			width = model.getColumnWidth(column);
			if(width>0){
				return width;
			}
			return 0;
		}

	}
	
	/**
	 * On any row or column selection change, shows the detail for the first selected row, stores
	 * the row selection in the model once adjustment ends, and sets the highlight client property
	 * that configureRenderer reads.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		if(model!=null && model.useLastColumnAsDetail() && detailPanel!=null){
			Component component = null;
			int[] selectedRows = table.getSelectedRows();
			// With no row selected, or the first selected row outside the model area, the detail
			// panel is emptied.
			if(!ArrayUtils.isEmpty(selectedRows)){
				int row = selectedRows[0];
				if(!model.isRowOutOfModelArea(row)){
					int column = model.getColumnCount()-1;
					component = createDetail(model.getValueAt(row, column));
				}
			}
			detailPanel.set(component);
		}
		// During a mouse drag the model is updated only once, when adjustment ends.
		if(model!=null && !e.getValueIsAdjusting()){
			model.setSelectedRows(table.getSelectedRows());
		}
		// With exactly one cell selected in cell mode the property is false, so configureRenderer
		// draws a frame instead of filling the cell.
		boolean highlightCells = true;
		if(table.getSelectedRowCount()==1 && table.getSelectedColumnCount()==1 && table.getCellSelectionEnabled()){
			highlightCells = false; //to view "select" state
		}
		table.putClientProperty("substancelaf.highlightCells", highlightCells);
	}

	/**
	 * Reacts to structure updates by reinitialising the columns; inserts and deletes repaint the
	 * layer so the empty message appears or disappears.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		switch (e.getType()) {
		case TableModelEvent.UPDATE:
			// An update of the header row across all columns means the columns changed, so
			// renderers, widths and listeners are rebuilt.
			if (e.getFirstRow() == TableModelEvent.HEADER_ROW && e.getColumn() == TableModelEvent.ALL_COLUMNS) {
				initColumns(); // to adjust width
				revalidate();
				repaint();
			}
			break;
		// Removing the last row must show the empty message.
		case TableModelEvent.DELETE:
			tableLayer.repaint();
			break;
		case TableModelEvent.INSERT:
			table.clearSelection();
			tableLayer.repaint();
			break;
		}
	}

	public void addUndoableEditListener(UndoableEditListener listener) {
		undoableEditSupport.addUndoableEditListener(listener);
	}

	public void removeUndoableEditListener(UndoableEditListener listener) {
		undoableEditSupport.removeUndoableEditListener(listener);
	}

	/**
	 * Repaints after each posted edit, including edits replayed by undo and redo.
	 */
	@Override
	public void undoableEditHappened(UndoableEditEvent e) {
		table.repaint();
	}

	/**
	 * Turns each row-based change into an undoable edit and refreshes the affected row heights.
	 * Internal handlers run first, so cached descriptions are dropped before refreshRowHeight
	 * renders the row again. Types: 0 insert, 1 delete, 2 cell update, 3 move.
	 */
	@Override
	public void rowBasedTableChanged(RowBasedTableModelEvent e) {
		// The deque can be iterated while renderers are being added or removed.
		for(RowBasedTableModelEventHandler internalHandler: internalTableModelHandlers){
			internalHandler.rowBasedTableChanged(e);
		}
		switch (e.getType()) {
		case 0: //insert
			// The inserted TableRow objects are captured so undo can remove them and redo can put
			// back the same rows.
			int[] rows = e.getRows();
			TableRow[] tableRows = new TableRow[rows.length];
			for(int i=0; i<tableRows.length; i++){
				tableRows[i] = e.getModel().getRow(rows[i]);
				refreshRowHeight(rows[i]);
			}
			undoableEditSupport.postEdit(new TableEdits.InsertRowsEdit(table,e.getModel(),rows,tableRows));
			break;
		// The deleted rows travel with the edit so undo can reinsert them at their old indices.
		case 1: //delete
			undoableEditSupport.postEdit(new TableEdits.RemoveRowsEdit(table,e.getModel(),e.getRows(),e.getDeleted()));
			break;
		// Old and new values are kept so the edit can be undone and redone both ways.
		case 2: //cell update
			refreshRowHeight(e.getUpdatedRow());
			undoableEditSupport.postEdit(new TableEdits.CellUpdateEdit(table,e.getModel(),e.getUpdatedRow(),e.getUpdatedColumn(), e.getOldValue(), e.getNewValue()));
			break;
		// rows[0] is the source and rows[1] the target; both heights change because the rows swap
		// places.
		case 3: //move
			refreshRowHeight(e.getRows()[0]);
			refreshRowHeight(e.getRows()[1]);
			undoableEditSupport.postEdit(new TableEdits.MoveRowEdit(table,e.getModel(),e.getRows()[0],e.getRows()[1]));
			break;
		}
	}

	/**
	 * Runs the refresh later on the event thread: filters are reapplied and only headers linked to
	 * the changed key are retitled.
	 */
	@Override
	public void valueChanged(ValueChangeEvent event) {
		// The event is captured by the Runnable and read when it runs.
		UIUtility.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				refreshKeyLinkState();
				refreshTitleLinkStates(event.getKey().getId());
			}
		});
	}
	
	/**
	 * Default renderer: numbers right-aligned, text from the model's valueToString, and a grey
	 * bracketed hint when the text is empty.
	 */
	protected class GeneralTableRenderer extends DefaultTableCellRenderer {

		private String emptyMessage;
		
		public GeneralTableRenderer() {
		}

		@Override
		public Component getTableCellRendererComponent(final JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// setBackground on a DefaultTableCellRenderer stores the unselected background used on
			// later calls; resetting it stops the colour set by configureRenderer for one cell
			// from carrying over to the next.
			setBackground(null);
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			Class<?> columnClass = model.getColumnClass(column);
			if(Number.class.isAssignableFrom(columnClass)){
				setHorizontalAlignment(SwingConstants.RIGHT);
			} else {
				setHorizontalAlignment(SwingConstants.LEFT);
			}
			// The model formats the value, so the shown text may differ from value.toString().
			String text = model.valueToString(value,row,column);
			setText(text);
			emptyMessage = null;
			Key<?> columnKey = model.getColumnKey(column);
			// An empty cell shows a hint: the dynamic default if it is a String, otherwise the
			// StrKey's empty message. For example a default "auto" appears as "(auto)".
			if(text.isEmpty()){
				if (columnKey.isDynamicDefault()){
					Object emptyMessageObject = getValueMap().getDynamicDefaultValue(getInnerModel(), row, columnKey);
					if(emptyMessageObject instanceof String){
						emptyMessage = "(" + (String) emptyMessageObject + ")";
					}
				} else
				if(columnKey instanceof StrKey){
					StrKey key = (StrKey) columnKey;
					if(key.isEmptyMessage()){
						emptyMessage = "(" + key.getEmptyMessage(getValueMap()) + ")";
					}
				}
			}
			// Unselected text is always black; selected text keeps the selection foreground set by
			// super.
			if (!isSelected) {
				setForeground(Color.BLACK);
	        }
            configureRenderer(this, table, isSelected, hasFocus, table.isCellEditable(row, column));
			return this;
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			paintEmptyMessage(g);
		}

		/**
		 * Draws the hint on the first line's baseline: top inset 2, font height 15 and descent 3
		 * give y = 14.
		 */
		private void paintEmptyMessage(Graphics g) {
			if (getText().length() > 0 || StringUtils.isEmpty(emptyMessage)) {
				return;
			}
			FontMetrics fontMetrics = g.getFontMetrics();
			Insets insets = getInsets();
			Color color = g.getColor();
			g.setColor(WidgetConstants.AUTO_FONT_COLOR);
			// The previous colour is restored so that later painting with the same Graphics is
			// unaffected.
			UIUtility.drawString(g, emptyMessage, insets.left, insets.top + fontMetrics.getHeight() - fontMetrics.getDescent());
			g.setColor(color);
		}

	}

	/**
	 * Renders multi-line string columns in one reused, read-only, wrapping CodingTextArea. When
	 * the column has a description link it caches one description per row and listens to row
	 * events to drop stale entries.
	 */
	protected class CodingTextAreaRenderer implements TableCellRenderer, RowBasedTableModelEventHandler{

		private CodingTextArea textArea;
		private CodingTextAreaContainer scrollPane;
		/**
		 * Created on first use; a null description is stored as "", so the link is asked once per
		 * row until that row changes.
		 */
		private Map<TableRow,String> descriptions;
		
		public CodingTextAreaRenderer(boolean singleLine, boolean hasDescription) {
			textArea = createTextArea();
			textArea.setLineWrap(!singleLine);
			textArea.setEditable(false);
			textArea.setAnimateBracketMatching(false);
			textArea.setBracketMatchingEnabled(false);
			textArea.setEmptyMessageColor(WidgetConstants.INFO_FONT_COLOR);
            if(textArea.getForeground()!=null && !(textArea.getForeground() instanceof UIResource)){
            	textArea.setForeground(new ColorUIResource(textArea.getForeground()));
            }
            if(getBackground()!=null && !(getBackground() instanceof UIResource)){
            	textArea.setBackground(new ColorUIResource(textArea.getBackground()));
            }
            textArea.setBackground(Color.WHITE);
			if (!singleLine) {
				scrollPane = new CodingTextAreaContainer(textArea);
			}
			// Only columns with descriptions need row events.
			if(hasDescription){
				internalTableModelHandlers.addLast(this);
			}
		}

		/**
		 * Hook for the text component that renders cells.
		 */
		protected CodingTextArea createTextArea(){
			return new CodingTextField();
		}
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			textArea.setText(model.valueToString(value,row,column));
			String emptyMessage = null;
			Key<?> columnKey = model.getColumnKey(column);
			// The hint rule matches GeneralTableRenderer: a String dynamic default first, then the
			// StrKey's empty message, both in brackets.
			if (textArea.getText().isEmpty()) {
				if (columnKey.isDynamicDefault()){
					Object emptyMessageObject = getValueMap().getDynamicDefaultValue(getInnerModel(), row, columnKey);
					if(emptyMessageObject instanceof String){
						emptyMessage = "(" + (String) emptyMessageObject + ")";
					}
				} else if (columnKey instanceof StrKey) {
					StrKey key = (StrKey) columnKey;
					if (key.isEmptyMessage()) {
						emptyMessage = "(" + key.getEmptyMessage(getValueMap())
								+ ")";
					}
				}
				textArea.setEmptyMessageColor(WidgetConstants.AUTO_FONT_COLOR);
			} 
			textArea.setEmptyMessage(emptyMessage);
			if(columnKey instanceof StrKey){
				DescriptionLink link = ((StrKey)columnKey).getDescriptionLink();
				if(link!=null){
					// Keyed by TableRow, so cached descriptions follow rows through moves.
					if(descriptions==null){
						descriptions = new HashMap<TableRow,String>();
					}
					TableRow tableRow = model.getRow(row);
					String description = descriptions.get(tableRow);
					// For a missing entry the description is computed from the current value and
					// stored.
					if(description==null){
						description = link.getDescription(columnKey, value, valueMap);
						if(description==null){
							description = "";
						}
						descriptions.put(tableRow,description);
					}
					textArea.setDescription(description);
				}
			}
			// The reused container is scrolled back to the top so each cell starts at its first
			// line.
			if(scrollPane!=null){
				scrollPane.getVerticalScrollBar().setValue(0);
			}
            configureRenderer(textArea, table, isSelected, hasFocus, table.isCellEditable(row, column));
			// Multi-line cells return the container, single-line cells the bare text area.
			if (scrollPane != null){
				return scrollPane;
			}
			return textArea;
		}

		/**
		 * A cell update drops that row's description, an insert drops the inserted rows'
		 * descriptions, and a delete drops the deleted rows; moves keep them because they are
		 * keyed by row object.
		 */
		@Override
		public void rowBasedTableChanged(RowBasedTableModelEvent e) {
			if(descriptions==null){
				return;
			}
			// Type 3 (move) falls through and keeps the cache.
			switch (e.getType()) {
			case 2:
				descriptions.remove(e.getModel().getRow(e.getUpdatedRow()));
				break;
			case 0:
				for(int row: e.getRows()){
					descriptions.remove(e.getModel().getRow(row));
				}
				break;
			case 1:
				for(TableRow row: e.getDeleted()){
					descriptions.remove(row);
				}
				break;
			}
		}
	
	}
	
	/**
	 * Editor for multi-line string columns. Mouse editing starts on a double click, any other
	 * trigger starts it at once. An action commits through editFinished, and losing focus commits
	 * unless the text area asks to keep editing. Tab and Shift+Tab move to the next or previous
	 * cell.
	 */
	protected class CodingTextAreaCellEditor extends AbstractCellEditor
			implements TableCellEditor, FocusListener, ActionListener {

		protected CodingTextArea textField;
		protected TableCodingTextAreaContainer textArea;

		/**
		 * The singleLine flag decides whether the text area is wrapped in a
		 * TableCodingTextAreaContainer.
		 */
		public CodingTextAreaCellEditor(boolean singleLine) {
			textField = createCodingTextArea();
			// Only text areas that support action listeners can end editing on their own action.
			if(textField instanceof ActionSupport){
				((ActionSupport) textField).addActionListener(this);
			}
			textField.addFocusListener(this);
			// Zero-inset grey line plus 2/4 padding, the same layout as the single-line editor.
			textField.setBorder(new CompoundBorder(new LineBorder(Color.GRAY) {

				@Override
				public Insets getBorderInsets(Component c) {
					return new Insets(0, 0, 0, 0);
				}

				@Override
				public Insets getBorderInsets(Component c, Insets insets) {
					insets.bottom = 0;
					insets.right = 0;
					insets.top = 0;
					insets.left = 0;
					return insets;
				}

			}, new EmptyBorder(2, 4, 2, 4)));
			if (!singleLine) {
				textArea = new TableCodingTextAreaContainer(textField,
						singleLine, GeneralTable.this);
			}
		}

		/**
		 * Hook for the editing text area; the default maps Tab and Shift+Tab to next(true) and
		 * next(false).
		 */
		protected CodingTextArea createCodingTextArea(){
			return new CodingTextField(){
				@Override
				protected void tabPressed() {
					GeneralTable.this.next(true);
				}
				
				@Override
				protected void shiftTabPressed() {
					GeneralTable.this.next(false);
				}
			};
		}
		
		/**
		 * Mouse events need at least two clicks; key and programmatic starts are always allowed.
		 */
		@Override
		public boolean isCellEditable(EventObject eventObject) {
			if(eventObject instanceof MouseEvent){
				return ((MouseEvent)eventObject).getClickCount()>=2;
			}
			return true;
		}
		
		@Override
		public Object getCellEditorValue() {
			return textField.getText();
		}

		/**
		 * The value is cast to String, so this editor expects string columns.
		 */
		@Override
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {
			textField.setText((String) value);
			// Undo history from the previous cell is cleared so undo cannot bring back another
			// cell's text.
			textField.discardAllEdits();
			if (textArea != null) {
				return textArea;
			}
			return textField;
		}

		@Override
		public void focusGained(FocusEvent e) {
		}

		/**
		 * isKeepEditingInTable lets the text area keep editing when focus moves away, for example
		 * into one of its own popups.
		 */
		@Override
		public void focusLost(FocusEvent e) {
			if(!textField.isKeepEditingInTable()){
				stopCellEditing();
			}
		}

		/**
		 * An action from the text area commits the edit and reselects the cell.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			GeneralTable.this.editFinished();
		}
	}
	
	/**
	 * Selects one cell in view indices, doing nothing if it is out of range; Proceed and next rely
	 * on this at the table's edges.
	 */
	protected void selectCell(int row, int column){
		if(row>=0 && column>=0 && row < table.getRowCount() && column < table.getColumnCount()){
			table.setRowSelectionInterval(row, row);
			table.setColumnSelectionInterval(column, column);
		}
	}

	/**
	 * Starts editing and moves focus into the editor. For a combo box, a one-shot focus listener
	 * opens its popup on a later event-queue turn after focus arrives.
	 */
	protected void startEdit(int row, int column) {
		table.editCellAt(row, column);
		// open the combo box popup once it gets focus
		Component editorComponent = table.getEditorComponent();
		if (editorComponent != null) {
			if (editorComponent instanceof JComboBox<?>) {
				// The listener removes itself on the first focus loss, so the popup opens
				// automatically only once.
				FocusListener listener = new FocusListener() {

					@Override
					public void focusLost(FocusEvent e) {
						((Component) e.getSource()).removeFocusListener(this);
					}

					@Override
					public void focusGained(FocusEvent e) {
						// The popup is opened later so that focus handling has finished first.
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								((JComboBox<?>) editorComponent).showPopup();
							}
						});

					}
				};
				// Editable combo boxes receive focus in their text editor, so the listener goes
				// there.
				if (((JComboBox<?>) editorComponent).isEditable()) {
					((JComboBox<?>) editorComponent).getEditor().getEditorComponent().addFocusListener(listener);
				} else {
					editorComponent.addFocusListener(listener);
				}
			}
		// Runs for every editor, combo box or not.
		editorComponent.requestFocusInWindow();
		}
	}

	/**
	 * Tab navigation: commits the current edit and selects the next cell in reading order, or the
	 * previous one when asc is false, wrapping at both ends; it selects the cell but does not
	 * start editing it.
	 */
	public void next(boolean asc) {
		if(!table.isEditing()){
			return;
		}
		int row = table.getEditingRow();
		int column = table.getEditingColumn();
		if(row<0 || column<0){
			return;
		}
		table.getCellEditor().stopCellEditing();
		int newRow = row;
		int newColumn = column;
		// With 3 columns and 2 rows, editing (1, 2) gives (2, 0), which wraps to (0, 0).
		if(asc){
			if(column == model.getColumnCount()-1){
				newRow++;
				newColumn = 0;
			} else {
				newColumn++;
			}
			// The wrap uses getRowCount, which can include rows outside the model area.
			if(newRow>=model.getRowCount()){
				newRow = 0;
			}
		} else {
			// Backwards from (0, 0) with 3 columns and 2 rows: row -1, column 2, wrapping to (1,
			// 2).
			if(column==0){
				newRow--;
				newColumn = model.getColumnCount()-1;
			} else {
				newColumn--;
			}
			if(newRow<0){
				newRow = model.getRowCount()-1;
			}
		}
		selectCell(newRow, newColumn);
	}

	/**
	 * Recomputes the height of every row when the model allows variable heights.
	 */
	public void refreshRowHeights() {
		if (!getModel().rowHeightMayChange()) {
			return;
		}
		for (int row = 0; row < getModel().getRowCount(); row++) {
			refreshRowHeight(row);
		}
	}

	/**
	 * Sets the row height to the tallest cell plus one pixel. The cell being edited is measured by
	 * its editor, so a growing multi-line editor enlarges its row.
	 */
	public void refreshRowHeight(int row) {
		if (!getModel().rowHeightMayChange()) {
			return;
		}
		int max = 0;
		// Only the cell in the editing column uses the editor; the other cells of the row use
		// their renderers.
		boolean rowEditing = row == table.getEditingRow();
		for (int column = 0; column < getModel().getColumnCount(); column++) {
			int height = 0;
			// An editor with zero preferred height falls back to the renderer.
			if (rowEditing && column == table.getEditingColumn()) {
				Component editorComponent = table.getEditorComponent();
				if (editorComponent != null) {
					height = editorComponent.getPreferredSize().height;
				}
			}
			if (height == 0) {
				TableCellRenderer cellRenderer = table.getCellRenderer(row, column);
				Component component = table.prepareRenderer(cellRenderer, row, column);
				height = component.getPreferredSize().height;
			}
			// For cell heights 18, 34 and 18 the row becomes 35.
			height += 1;
			if (max < height) {
				max = height;
			}
		}
		table.setRowHeight(row, max);
	}

	/**
	 * Public entry for refreshing the height of the row being edited, for example while its editor
	 * grows; does nothing when no cell is being edited.
	 */
	public void refreshEditingRowHeight() {
		int row = table.getEditingRow();
		if (row >= 0) {
			refreshRowHeight(row);
		}
	}
	
	/**
	 * Each compound edit starts and ends with a selection snapshot, so undoing a grouped change
	 * also restores the selection before it and redoing restores the one after it.
	 */
	private class TableUndoableEditSupport extends UndoableEditSupport {

		/**
		 * The before-snapshot is added after super.beginUpdate, which creates the compound edit
		 * when none is open.
		 */
		@Override
		public synchronized void beginUpdate() {
			super.beginUpdate();
			compoundEdit.addEdit(new TableEdits.SelectionEdit(table,table.getSelectedRows(),table.getSelectedColumns(),true));
		}

		@Override
		public synchronized void endUpdate() {
			// The after-snapshot is added before super.endUpdate, which at the outermost level
			// closes and posts the compound edit.
			compoundEdit.addEdit(new TableEdits.SelectionEdit(table,table.getSelectedRows(),table.getSelectedColumns(),false));
			super.endUpdate();
		}
		
	}

	/**
	 * Registry of the table's actions by string key. It also listens to both selection models to
	 * keep enabling in step with the selection.
	 */
	protected class GeneralTableActions extends com.cysalix.rflow.ui.common.component.Actions implements ListSelectionListener{

		/**
		 * Enter with no modifiers; bound only through the input map, never placed on a button or
		 * menu.
		 */
		private static final String PROCEED = "PROCEED";
		
		private static final String ADD = "ADD";
		private static final String INSERT = "INSERT";
		private static final String CLEAR = "CLEAR";
		private static final String REMOVE_ROW = "REMOVE_ROW";
		private static final String UP = "UP";
		private static final String DOWN = "DOWN";
		private static final String TOP = "TOP";
		private static final String BOTTOM = "BOTTOM";
		private static final String COPY = "COPY";
		private static final String CUT = "CUT";
		private static final String PASTE = "PASTE";
		private static final String MAKE_COPY = "MAKE_COPY";
		private static final String UNDO = "UNDO";
		private static final String REDO = "REDO";
		private static final String BATCH_ADD = "BATCH_ADD";

		private static final String SELECT_ALL = "SELECT_ALL";
		private static final String DESELECT_ALL = "DESELECT_ALL";
		private static final String INVERT_SELECTION = "INVERT_SELECTION";

		
		
        /**
         * Each action is stored under its key; the toolbar, popup menu and input map look them up
         * with get.
         */
        public GeneralTableActions() {
        	put(PROCEED, new Proceed());
        	put(ADD,new Add());
			put(INSERT,new Insert());
        	put(CLEAR,new Clear());
        	put(REMOVE_ROW, new RemoveRow());
        	put(UP, new Up());
        	put(DOWN, new Down());
        	put(TOP, new Top());
        	put(BOTTOM, new Bottom());
        	put(COPY, new Copy());
        	put(CUT, new Cut());
        	put(PASTE, new Paste());
        	put(MAKE_COPY, new MakeCopy());
        	put(UNDO, new Undo());
        	put(REDO, new Redo());
        	put(BATCH_ADD, new BatchAdd());
        	put(SELECT_ALL, new SelectAll());
        	put(DESELECT_ALL, new DeselectAll());
        	put(INVERT_SELECTION, new InvertSelection());
        }
		
		/**
		 * Moves a single-cell selection one cell to the right, or to column 0 of the next row from
		 * the last column.
		 */
		private class Proceed extends AbstractAction {
			
			public Proceed() {
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));    
			}
			
			@Override
			public void actionPerformed(ActionEvent e) {
				int selectedRow = table.getSelectedRow();
				int selectedColumn = table.getSelectedColumn();
				// Does nothing without a selection or with more than one row or column selected.
				if(selectedRow<0 || selectedColumn<0 || table.getSelectedRowCount()>1 || table.getSelectedColumnCount()>1){
					return;
				}
				int newRow = selectedRow;
				int newColumn = selectedColumn;
				// From the last cell of the last row the target row is out of range, so selectCell
				// leaves the selection as it is.
				if(selectedColumn==model.getColumnCount()-1){
					newRow++;
					newColumn = 0;
				} else {
					newColumn++;
				}
				selectCell(newRow, newColumn);
			}
			
		}
		
		/**
		 * Runs the overridable add method, which appends by default.
		 */
		private class Add extends AbstractAction {
			
			public Add() {
				putValue(NAME, Messages.getString("Action.add"));
				putValue(SMALL_ICON,Icons.getIcon("16/add.png"));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				add(e);
			}
			
		}
		
		/**
		 * Inserts before the first selected row, or appends when nothing is selected.
		 */
		private class Insert extends AbstractAction {
			
			public Insert() {
				putValue(NAME, Messages.getString("Action.insert"));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// getSelectedRow returns the lowest selected row, so the new row goes above the
				// whole selection.
				int row = table.getSelectedRow();
				if(row<0){
					row = model.getModelRowCount();
				}
				insert(e,row);
			}
			
		}
		
		/**
		 * Sets every selected cell to null as one undoable change; when every column is selected
		 * it removes the selected rows instead.
		 */
		private class Clear extends AbstractAction {

			public Clear() {
				putValue(NAME, Messages.getString("Action.clear"));
				putValue(ACCELERATOR_KEY,PlatformUtility.getDeleteKeyStroke());
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				int[] selectedRows = table.getSelectedRows();
				int[] selectedColumns = table.getSelectedColumns();
				if (ArrayUtils.isEmpty(selectedRows)
						|| ArrayUtils.isEmpty(selectedColumns)) {
					return;
				}
				// A full-width selection is treated as a row selection.
				if(selectedColumns.length == table.getColumnCount()){
					get(REMOVE_ROW).actionPerformed(e);
					return;
				}
				// Stopping would commit the editor's text as a separate undo edit outside the
				// compound edit below; cancelling drops it, since the cell is cleared anyway.
				cancelEditing(); //not stop!!!
				// The model's value change bracket and the undo compound are opened together and
				// closed in finally, so a failing setValueAt still closes both.
				model.beginValueChange();
				undoableEditSupport.beginUpdate();
				try {
					for (int selectedRow : selectedRows) {
						for (int selectedColumn : selectedColumns) {
							model.setValueAt(null, selectedRow, selectedColumn);
						}
					}
				} finally {
					model.endValueChange();
					undoableEditSupport.endUpdate();
				}
			}

		}

		/**
		 * Removes the selected rows and selects the row now at the old lowest index, or the last
		 * row if that index is past the end.
		 */
		private class RemoveRow extends AbstractAction {

			public RemoveRow() {
				putValue(NAME, Messages.getString("Action.delete"));
				putValue(SMALL_ICON,Icons.getIcon("16/delete.png"));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				stopEditing();
				int[] rows = table.getSelectedRows();
				if(rows.length <= 0)
					return;
				// For example, deleting rows 3 and 4 from 5 rows leaves 3 rows, so the index 3 is
				// lowered to 2.
				int min = table.getSelectionModel().getMinSelectionIndex();
				model.removeRows(rows);
				if(min >= model.getModelRowCount())
					min = model.getModelRowCount() - 1;
				table.getSelectionModel().setSelectionInterval(min, min);
			}

		}
		
		/**
		 * Moves every selected row up by one as one undoable step, keeping them selected across
		 * all columns; does nothing if the first selected row is already at the top.
		 */
		private class Up extends AbstractAction {

			public Up() {
				putValue(NAME, Messages.getString("Action.up"));
				putValue(SMALL_ICON,Icons.getIcon("16/bullet_arrow_up.png"));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				stopEditing();
				int[] rows = table.getSelectedRows();
				if(rows.length <= 0)
					return;
				// Because the top row cannot move, the whole block stays put and the spacing
				// between rows is kept.
				if(rows[0] == 0)
					return;
				// The full column range is added before beginUpdate, so the before-snapshot
				// already records whole rows.
				table.addColumnSelectionInterval(0, table.getColumnCount()-1);
				undoableEditSupport.beginUpdate();
				table.getSelectionModel().clearSelection();
				try {
					// Ascending order lets each row move into the gap above it: rows {2, 3} go 2
					// to 1 and then 3 to 2, ending as {1, 2}.
					for(int i = 0; i < rows.length; i++){
						model.moveRow(rows[i], rows[i] - 1);
						table.addRowSelectionInterval(rows[i] - 1, rows[i] - 1);
					}
					table.scrollRectToVisible(table.getCellRect(rows[0] - 1, 0, true));
				} finally {
					undoableEditSupport.endUpdate();
				}
			}

		}

		/**
		 * Moves every selected row down by one as one undoable step; does nothing if the last
		 * selected row is the last real row.
		 */
		private class Down extends AbstractAction {

			public Down() {
				putValue(NAME, Messages.getString("Action.down"));
				putValue(SMALL_ICON,Icons.getIcon("16/bullet_arrow_down.png"));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				stopEditing();
				int[] rows = table.getSelectedRows();
				if (rows.length <= 0)
					return;
				// Compared with getModelRowCount, so rows outside the model area do not count as
				// room to move.
				if (rows[rows.length - 1] == model.getModelRowCount() - 1)
					return;
				table.addColumnSelectionInterval(0, table.getColumnCount() - 1);
				undoableEditSupport.beginUpdate();
				table.getSelectionModel().clearSelection();
				try {
					// Descending order avoids collisions: with rows {2, 3}, row 3 goes to 4 first
					// and then row 2 to 3.
					for (int i = rows.length - 1; i >= 0; i--) {
						model.moveRow(rows[i], rows[i] + 1);
						table.addRowSelectionInterval(rows[i] + 1, rows[i] + 1);
					}
					table.scrollRectToVisible(table.getCellRect(rows[rows.length - 1] + 1, 0, true));
				} finally {
					undoableEditSupport.endUpdate();
				}
			}

		}

		/**
		 * Moves the selected rows, in their order, to the top of the table as one undoable step
		 * and selects them there.
		 */
		private class Top extends AbstractAction {

			public Top() {
				putValue(NAME, Messages.getString("Action.top"));
				putValue(SMALL_ICON,Icons.getIcon("16/bullet_arrow_top.png"));
			}

			@Override
			public void actionPerformed(ActionEvent event) {
				stopEditing();
				int[] rows = table.getSelectedRows();
				if (rows.length <= 0)
					return;
				table.addColumnSelectionInterval(0, table.getColumnCount() - 1);
				undoableEditSupport.beginUpdate();
				table.getSelectionModel().clearSelection();
				try {
					// Each target index i is at or above its source, and sources ascend, so
					// earlier moves never shift later sources: rows {2, 5} go 2 to 0 and then 5 to
					// 1.
					for (int i = 0; i < rows.length; i++) {
						model.moveRow(rows[i], i);
					}
					table.addRowSelectionInterval(0, rows.length - 1);
					table.scrollRectToVisible(table.getCellRect(0, 0, true));
				} finally {
					undoableEditSupport.endUpdate();
				}
			}

		}
		
		/**
		 * Moves the selected rows, in their order, to the bottom of the real rows as one undoable
		 * step and selects them there.
		 */
		private class Bottom extends AbstractAction {

			public Bottom() {
				putValue(NAME, Messages.getString("Action.bottom"));
				putValue(SMALL_ICON,Icons.getIcon("16/bullet_arrow_bottom.png"));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				stopEditing();
				int[] rows = table.getSelectedRows();
				if (rows.length <= 0)
					return;
				table.addColumnSelectionInterval(0, table.getColumnCount() - 1);
				undoableEditSupport.beginUpdate();
				table.getSelectionModel().clearSelection();
				int size = model.getModelRowCount();
				int startPos = size - 1;
				try {
					// With 6 rows and rows {1, 3} selected, row 3 goes to 5 and row 1 to 4,
					// leaving rows 4 and 5 selected.
					for (int i = rows.length - 1; i >= 0; i--) {
						model.moveRow(rows[i], startPos--);
					}
					table.addRowSelectionInterval(size - rows.length, size - 1);
					table.scrollRectToVisible(table.getCellRect(
							table.getRowCount() - 1, 0, true));
				} finally {
					undoableEditSupport.endUpdate();
				}
			}
			
		}
		
		/**
		 * Uses view indices; null becomes an empty string so every copied cell has text.
		 */
		private String getValueForCopyAt(int row, int column) {
			Object obj = table.getValueAt(row, column);
			return obj == null ? "" : obj.toString();
		}

		/**
		 * Copies the selection to the system clipboard as rows of strings. Without row selection
		 * every table row of the selected columns is copied; without column selection whole
		 * selected rows are copied; otherwise the intersection is copied.
		 */
		private class Copy extends AbstractAction {

			public Copy() {
				putValue(NAME, Messages.getString("Action.copy"));
				putValue(ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_C,UIUtility.MENU_KEY_MASK));
			}

			@SuppressWarnings("unchecked")
			@Override
			public void actionPerformed(ActionEvent e) {
				stopEditing();
				// The header row is only added when this is true, and it is always false.
				boolean addHeader = false;
				int[] columns = table.getSelectedColumns();
				// getValidRows decides which selected rows take part.
				int[] rows = model.getValidRows(table.getSelectedRows());
				// A selection model that is switched off contributes no indices, which chooses one
				// of the three shapes below.
				if(!table.getRowSelectionAllowed()){
					rows = new int[] {};
				}
				if(!table.getColumnSelectionAllowed()){
					columns = new int[] {};
				}
				if(columns.length == 0 && rows.length == 0){
					return;
				}
				int size = table.getRowSelectionAllowed() ? rows.length + 1 : table.getRowCount()+1;
                List<List<String>> values = new ArrayList<List<String>>(size);
				// Column-only shape: every table row is copied, limited to the selected columns.
				if(columns.length > 0 && rows.length == 0){
					if(addHeader){
	                    List<String> headers = new ArrayList<String>(columns.length);
	                    for (int column = 0; column < columns.length; column++){
	                        headers.add(table.getColumnName(columns[column]));
	                    }
						values.add(headers);
					}
					for (int row = 0; row < table.getRowCount(); row++) {
                        List<String> valuesList = new ArrayList<String>(columns.length);
						for (int column = 0; column < columns.length; column++){
							valuesList.add(getValueForCopyAt(row, columns[column]));
						}
						values.add(valuesList);
					}
				} else if (columns.length == 0 && rows.length > 0){
					if(addHeader){
                        List<String> headers = new ArrayList<String>(table.getColumnCount());
                        for (int column = 0; column < table.getColumnCount(); column++){
                            headers.add(table.getColumnName(column));
                        }
                        values.add(headers);
					}
					for (int row = 0; row < rows.length; row++) {
                        List<String> valuesList = new ArrayList<String>(table.getColumnCount());
                        for (int column = 0; column < table.getColumnCount(); column++){
                            valuesList.add(getValueForCopyAt(rows[row], column));
                        }
                        values.add(valuesList);
					}
				} else if (columns.length > 0 && rows.length > 0){
					if(addHeader){
                        List<String> headers = new ArrayList<String>(columns.length);
                        for (int column = 0; column < columns.length; column++){
                            headers.add(table.getColumnName(columns[column]));
                        }
                        values.add(headers);
					}
					for (int row = 0; row < rows.length; row++) {
                        List<String> valuesList = new ArrayList<String>(columns.length);
                        for (int column = 0; column < columns.length; column++){
                            valuesList.add(getValueForCopyAt(rows[row], columns[column]));
                        }
                        values.add(valuesList);
					}
				} 
				// The nested lists are handed to TableDataTransferable, which supplies the
				// clipboard content.
				TableDataTransferable selection = new TableDataTransferable(values);
				Toolkit toolkit = Toolkit.getDefaultToolkit();
				Clipboard clipboard = toolkit.getSystemClipboard();
				clipboard.setContents(selection, null);
			}
			
		}
		
		/**
		 * Copies and then runs Clear, which removes whole rows when every column is selected.
		 */
		private class Cut extends AbstractAction {

			public Cut() {
				putValue(NAME, Messages.getString("Action.cut"));
				putValue(ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_X,UIUtility.MENU_KEY_MASK));
			}

			/**
			 * Copy runs first, so the clipboard holds the values before they are cleared.
			 */
			@Override
			public void actionPerformed(ActionEvent e) {
				get(COPY).actionPerformed(e);
				get(CLEAR).actionPerformed(e);
			}

		}
		
		/**
		 * Pastes tab-separated clipboard text. Everything is validated first and nothing changes
		 * if any value is rejected; the paste then runs as one undoable change.
		 */
		private class Paste extends AbstractAction {

			public Paste() {
				putValue(NAME, Messages.getString("Action.paste"));
				putValue(ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_V,UIUtility.MENU_KEY_MASK));
			}
			
			/**
			 * Non-atomic columns are skipped with null. Choice columns first map the text through
			 * the key's getValue and fall back to stringToValue.
			 */
			private Object getPasteValue(int column, String line) {
				Key<?> columnKey = model.getColumnKey(column);
				if(columnKey instanceof NonAtomicKey<?>){
					return null;
				}
				if(columnKey instanceof ChoiceKey){
					String value = ((ChoiceKey) columnKey).getValue(line);
					if(value!=null){
						return value;
					}
				}
				return columnKey.stringToValue(line);
			}
			
			/**
			 * Only choice columns can reject a value; all other text is accepted.
			 */
			private boolean isAcceptable(int column, String line) {
				Key<?> columnKey = model.getColumnKey(column);
				if(columnKey instanceof ChoiceKey){
					return ((ChoiceKey) columnKey).isAcceptable(line);
				}
				return true;
			}

			/**
			 * A single selected cell anchors a block pasted in the clipboard's shape. A larger
			 * selection is filled by repeating the clipboard block across it.
			 */
			@Override
			public void actionPerformed(ActionEvent e) {
				stopEditing();
				Clipboard clipboard = Toolkit.getDefaultToolkit()
						.getSystemClipboard();
				if (!clipboard
						.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
					return;
				}
				String clipboardContent = null;
				try {
					clipboardContent = (String) clipboard
							.getData(DataFlavor.stringFlavor);
				} catch (Exception e1) {
					LOGGER.log(Level.SEVERE,e1.getMessage(),e1);
					return;
				}
				int[] selectedRows = table.getSelectedRows();
				int[] selectedColumns = table.getSelectedColumns();
				// The corners come from the first and last selected indices, with 0 when nothing
				// is selected, so pasting without a selection starts at cell (0, 0).
				int rowStart = ArrayUtils.isEmpty(selectedRows) ? 0 : selectedRows[0];
				int rowEnd = ArrayUtils.isEmpty(selectedRows) ? 0 : selectedRows[selectedRows.length - 1];
				int columnStart = ArrayUtils.isEmpty(selectedColumns) ? 0 : selectedColumns[0];
				int columnEnd = ArrayUtils.isEmpty(selectedColumns) ? 0 : selectedColumns[selectedColumns.length - 1];
				// One selected cell, or none, counts as the anchor case.
				boolean singleCellEdit = rowStart == rowEnd && columnStart == columnEnd;
				List<String[]> pasteLines = new ArrayList<String[]>();
			    int maxLineGroupLength = 0;
				// Each line splits on tabs; the widest line gives the column period used when
				// filling a larger selection.
				LineIterator lineIterator = IOUtils.lineIterator(new StringReader(clipboardContent));
				try {
					while (lineIterator.hasNext()) {
						String string = lineIterator.nextLine();
						String[] split = string.split("\t");
						pasteLines.add(split);
						maxLineGroupLength = Math.max(split.length,maxLineGroupLength);
					}
				} finally {
					IOUtils.closeQuietly(lineIterator);
				}
				boolean allAcceptable = true;
				int errors = 0;
				int maxErrors = 3;
				StringBuilder errorValuesBuilder = new StringBuilder();
				// Validation follows the clipboard layout from the anchor column and stops after
				// the line in which the fourth error occurs.
				for (int line = 0; errors <= maxErrors && line < pasteLines
						.size(); line++) {
					String[] splitted = pasteLines.get(line);
					for (int column = 0; column < splitted.length; column++) {
						int targetColumn = columnStart + column;
						if (targetColumn >= model.getColumnCount()) {
							break;
						}
						boolean isAcceptable = isAcceptable(targetColumn,splitted[column]);
						allAcceptable = allAcceptable && isAcceptable;
						if(!isAcceptable){
							errors++;
							// Up to three bad values are listed, then ", ..." is added once: with
							// five bad values the dialog lists three and one ellipsis.
							if(errors<=maxErrors){
								if(errorValuesBuilder.length()>0){
									errorValuesBuilder.append(", ");
								}
								errorValuesBuilder.append(splitted[column]);
							} else if(errors==maxErrors+1){
								errorValuesBuilder.append(", ...");
							}
						}
					}
				}
				// Any rejected value stops the paste before the model is touched.
				if (!allAcceptable) {
					UIUtility.showErrorDialog(GeneralTable.this,
							Messages.getString("GeneralTable.pasteIsNotAcceptable") 
							+ "\n" + errorValuesBuilder.toString());
					return;
				}
				// The model change bracket and the undo compound make the whole paste one undo
				// step and one change notification.
				model.beginValueChange();
				undoableEditSupport.beginUpdate();
				try {
					// Clipboard columns past the last table column are dropped; values are written
					// through the table in view indices.
					if (singleCellEdit) {
						for (int line = 0; line < pasteLines.size(); line++) {
							String[] splitted = pasteLines.get(line);
							for (int column = 0; column < splitted.length; column++) {
								int targetColumn = columnStart + column;
								if (targetColumn >= model.getColumnCount()) {
									break;
								}
								Object value = getPasteValue(targetColumn,splitted[column]);
								if (value != null) {
									table.setValueAt(value, rowStart + line,targetColumn);
								}
							}
						}
					} else {
						// Clipboard lines repeat down the selected rows: lines x and y over rows 0
						// to 3 give x, y, x, y.
						for (int row = rowStart, line = 0; row <= rowEnd; row++, line++) {
							if (line >= pasteLines.size()) {
								line = 0;
							}
							String[] splitted = pasteLines.get(line);
							for (int column = columnStart, lineColumn = 0; column <= columnEnd; column++, lineColumn++) {
								// Columns repeat with the widest line as period; a cell whose line
								// is shorter at that position is left unchanged.
								if (lineColumn >= maxLineGroupLength) {
									lineColumn = 0;
								}
								if (lineColumn < splitted.length) {
									Object value = getPasteValue(column, splitted[lineColumn]);
									if (value != null) {
										table.setValueAt(value, row, column);
									}
								}
							}
						}
					}
				} finally {
					model.endValueChange();
					undoableEditSupport.endUpdate();
				}
			}

		}
		
		/**
		 * Asks the model to duplicate the selected rows.
		 */
		private class MakeCopy extends AbstractAction {

			public MakeCopy() {
				putValue(NAME, Messages.getString("Action.replicate"));
				putValue(SMALL_ICON,Icons.getIcon("16/page_white_copy.png"));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				stopEditing();
				int[] rows = table.getSelectedRows();
				if (rows.length <= 0)
					return;
				model.makeCopies(rows);
			}

		}
		
		/**
		 * Undoes one recorded step, a single edit or a compound edit, inside a model change
		 * bracket so listeners see one change.
		 */
		private class Undo extends AbstractAction {

			public Undo() {
				putValue(NAME, Messages.getString("Action.undo"));
				putValue(ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_Z,UIUtility.MENU_KEY_MASK));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// Does nothing when there is nothing to undo.
				if (undoManager.canUndo()){
					getModel().beginValueChange();
					try {
						undoManager.undo();						
					} finally {
						getModel().endValueChange();
					}
				}
			}

		}

		/**
		 * Redoes the next recorded step with the same change bracket as Undo.
		 */
		private class Redo extends AbstractAction {

			public Redo() {
				putValue(NAME, Messages.getString("Action.redo"));
				putValue(ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_Y,UIUtility.MENU_KEY_MASK));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				if (undoManager.canRedo()){
					getModel().beginValueChange();
					try {
						undoManager.redo(); 
					} finally {
						getModel().endValueChange();
					}
				}
			}

		}

		/**
		 * Opens the bulk-add dialog for the first choice column's batch support; does nothing if
		 * there is none.
		 */
		private class BatchAdd extends AbstractAction {

			public BatchAdd() {
				putValue(NAME, Messages.getStringWithDots("Action.bulk_add"));
				putValue(SMALL_ICON,Icons.getIcon("16/magic_wand_2.png"));
			}

			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void actionPerformed(ActionEvent e) {
				// getBatchAddSupport is an overridable hook on the outer panel.
				BatchAddSupport batchAddSupport = getBatchAddSupport(); 
				if(batchAddSupport==null){
					return;
				}
				BatchAddSupportUI.show(GeneralTable.this,key,valueMap,batchAddSupport);
			}

		}
		
		/**
		 * Writes value into column 0 of every row in one change bracket; it changes data, not the
		 * table selection, and expects column 0 to hold booleans.
		 */
		private void selectAll(boolean value){
			model.beginValueChange();
			try {
				for (int i = 0; i < model.getRowCount(); i++) {
					model.setValueAt(value, i, 0);
				}
			} finally {
				model.endValueChange();
			}
		}
		
		/**
		 * Sets the boolean in column 0 to true for all rows.
		 */
		private class SelectAll extends LoggableAction {
			
			public SelectAll() {
				putValue(AbstractAction.NAME, Messages.getString("Action.select_all"));
				putValue(AbstractAction.LARGE_ICON_KEY,Icons.getIcon("16/tick.png"));
			}
			
			@Override
			public void action(ActionEvent event) {
				selectAll(true);
			}
		}
		
		private class DeselectAll extends LoggableAction {
			
			public DeselectAll(){
				putValue(AbstractAction.NAME, Messages.getString("Action.deselect_all"));
				putValue(AbstractAction.LARGE_ICON_KEY,Icons.getIcon("16/cross.png"));
			}
			
			@Override
			public void action(ActionEvent event) {
				selectAll(false);
			}
		}
		
		/**
		 * Flips the boolean in column 0 of each row in one change bracket; the value is unboxed,
		 * so a null in that column would fail.
		 */
		private class InvertSelection extends LoggableAction {
			
			public InvertSelection(){
				putValue(AbstractAction.NAME, Messages.getString("Action.invert_all"));
				putValue(AbstractAction.LARGE_ICON_KEY,Icons.getIcon("16/select_invert.png"));
			}
			
			@Override
			public void action(ActionEvent event) {
				model.beginValueChange();
				try {
					for (int i = 0; i < model.getRowCount(); i++) {
						// getRowCount is used, so rows outside the model area are included as
						// well.
						Boolean selected = (Boolean) model.getValueAt(i, 0);
						model.setValueAt(! selected, i, 0);
					}
				} finally {
					model.endValueChange();
				}
			}
		}
		
		/**
		 * Row actions need selected rows; clear, copy and cut need a selection in either model.
		 * Add, Paste, Undo and Redo stay enabled.
		 */
		protected void updateState(){
			boolean rowSelectionIsEmpty = table.getSelectionModel().isSelectionEmpty();
			boolean columnSelectionIsEmpty = table.getColumnModel().getSelectionModel().isSelectionEmpty();
			// True only when both the row and the column selection are empty.
			boolean selectionAreaIsEmpty = rowSelectionIsEmpty && columnSelectionIsEmpty;
			get(INSERT).setEnabled(!rowSelectionIsEmpty);
			get(REMOVE_ROW).setEnabled(!rowSelectionIsEmpty);
			get(TOP).setEnabled(!rowSelectionIsEmpty);
			get(BOTTOM).setEnabled(!rowSelectionIsEmpty);
			get(UP).setEnabled(!rowSelectionIsEmpty);
			get(DOWN).setEnabled(!rowSelectionIsEmpty);
			get(MAKE_COPY).setEnabled(!rowSelectionIsEmpty);
			get(CLEAR).setEnabled(!selectionAreaIsEmpty);
			get(COPY).setEnabled(!selectionAreaIsEmpty);
			get(CUT).setEnabled(!selectionAreaIsEmpty);
		}
		
		@Override
		public void valueChanged(ListSelectionEvent e) {
			updateState();
		}
		
	}
	
	/**
	 * Scales each channel by 0.8 and truncates, so white (255, 255, 255) becomes (204, 204, 204).
	 */
	protected Color darker(Color color){
		float factor = 0.8f;
		return new Color(Math.max((int) (color.getRed() * factor), 0),
						 Math.max((int) (color.getGreen() * factor), 0),
						 Math.max((int) (color.getBlue() * factor), 0));
	}
	
	/**
	 * configure component for several renderer by it's sel and focus status
	 */
	protected static void configureRenderer(JComponent c, JTable table, boolean isSelected, boolean hasFocus, boolean backgroundIsWhite)
    {
        // Unselected cells get the plain padding. A single selected cell keeps its background and
        // gets a frame, thicker with focus. Cells of a larger selection are filled with the
        // selection background. backgroundIsWhite chooses white over an inherited background, and
        // the highlight client property is set by valueChanged.
        if (!isSelected)
        {
            c.setBackground(backgroundIsWhite ? Color.WHITE : null);
            c.setBorder(NO_FOCUS_BORDER);
        }
        else if (!((Boolean) table.getClientProperty("substancelaf.highlightCells")))
        {
            c.setBackground(backgroundIsWhite ? Color.WHITE : null);
            c.setBorder(hasFocus ? SINGLE_FOCUS_BORDER : SINGLE_NO_FOCUS_BORDER);
        }
        else
        {
            c.setBackground(table.getSelectionBackground());
            c.setBorder(NO_FOCUS_BORDER);
        }
    }
	
	/**
	 * Returns the batch support of the first ChoiceKey column, or null when no column uses a
	 * ChoiceKey.
	 */
	@SuppressWarnings("rawtypes")
	protected BatchAddSupport<?> getBatchAddSupport(){
		Key<?>[] columnKeys = model.getColumnKeys();
		for (Key<?> columnKey : columnKeys) {
			if(columnKey instanceof ChoiceKey){
				return ((ChoiceKey) columnKey).getBatchAddSupport();
			}
		}
		return null;
	}
	
	/**
	 * Builds the context menu from the shared actions, so enabling set by updateState applies here
	 * as well; cleanUpPopupMenu then tidies the finished menu.
	 */
	protected void configurePopup(JPopupMenu menu) {
		menu.add(actions.get(GeneralTableActions.ADD));
		menu.add(actions.get(GeneralTableActions.INSERT));
		menu.add(actions.get(GeneralTableActions.REMOVE_ROW));
		menu.add(actions.get(GeneralTableActions.MAKE_COPY));
		JMenu moveMenu = new JMenu(Messages.getString("Action.move"));
		moveMenu.add(actions.get(GeneralTableActions.TOP));
		moveMenu.add(actions.get(GeneralTableActions.UP));
		moveMenu.add(actions.get(GeneralTableActions.DOWN));
		moveMenu.add(actions.get(GeneralTableActions.BOTTOM));
		menu.add(moveMenu);
		menu.addSeparator();
		menu.add(actions.get(GeneralTableActions.UNDO));
		menu.add(actions.get(GeneralTableActions.REDO));
		UIUtility.cleanUpPopupMenu(menu);
	}
	
	/**
	 * Watches the search editor: when it stops being displayable the stored search result is
	 * dropped and this listener removed, which lets doLayout see that the editor was lost.
	 */
	@Override
	public void hierarchyChanged(HierarchyEvent e) {
		if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) == 0){
			return;
		}
		Component component = e.getComponent();
		if (component == null){
			return;
		}
		// Only the loss of displayability matters; becoming displayable again changes nothing.
		if (!component.isDisplayable()) {
			searchResult = null;
			component.removeHierarchyListener(this);
		}
	}

}
