/*
 * Shows an R data table whose column headers carry checkboxes, tracks which columns are checked,
 * and greys out the cells of columns left out. The checked state lives in a boolean array indexed
 * by table column. setSelection and each finished refresh rebuild that array from a list of names.
 * Header presses and the select all, deselect all and invert toolbar actions flip entries of the
 * array, repaint, then dispatch ColumnSelectionEvents to the registered handlers. The include flag
 * only changes how cells are shaded, not what the array records.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.object.RDataObjectView;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.event.Event;
import com.cysalix.rflow.ui.common.event.EventHandler;
import com.cysalix.rflow.ui.common.event.EventSupport;
import com.cysalix.rflow.ui.util.UIUtility;
import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

public class RColumnSelectionTableView extends RDataObjectView {
	
	/**
	 * When true, checked columns are shown normally; when false, the shading is inverted so
	 * checked columns look disabled.
	 */
	private boolean include;
	/**
	 * Names of checked columns as last passed to setSelection. Toggles in the view change only
	 * selectionArray, and each refreshSelection rebuilds the array from this list.
	 */
	private List<String> selection = new ArrayList<String>();
	/**
	 * One flag per table column by view index. It starts empty, so the renderers and the mouse
	 * handler check an index against its length before reading it.
	 */
	private boolean[] selectionArray = new boolean[0];
	private CheckBoxTableHeaderRenderer renderer;
	private SelectionActions actions = new SelectionActions();
	private EventSupport<ColumnSelectionEvent, ColumnSelectionHandler> observable = 
			new EventSupport<ColumnSelectionEvent, ColumnSelectionHandler>();
	
	public RColumnSelectionTableView() {
		super(com.cysalix.rflow.core.app.r.base.R.getInterface(), null);
	}
	
	@Override
	protected void loadContent() {
		super.loadContent();
		renderer = new CheckBoxTableHeaderRenderer();
		// The header renderer draws a checkbox above each column name, and the mouse handler
		// inserted next turns presses on that checkbox row into toggles.
		getTable().getTableHeader().setDefaultRenderer(renderer);
		UIUtility.insertMouseListener(getTable().getTableHeader(), 
				new CheckBoxHeaderMouseHandler());
		getTable().setDefaultRenderer(String.class, new CellRenderer());
		getTable().setShowGrid(true);
		JToolBar actionBar = new JToolBar(JToolBar.VERTICAL);
		actionBar.setFloatable(false);
		actionBar.setBorder(BorderFactory.createEmptyBorder());
		
		actionBar.add(actions.createToolBarButton(SelectionActions.SELECT_ALL));
		actionBar.add(actions.createToolBarButton(SelectionActions.DESELECT_ALL));
		actionBar.add(actions.createToolBarButton(SelectionActions.INVERT_SELECTION));
		add(actionBar, BorderLayout.WEST);
	}

	public void setSelection(boolean include, List<String> selection) {
		this.include = include;
		this.selection = selection;
		refreshSelection();
	}
	
	/**
	 * Resizes the array only when the table's column count differs. A new array is all false, so
	 * earlier checks are dropped until refreshSelection or a toggle sets them again.
	 */
	private int getAndRefreshColumnCount() {
		int count = getTable().getColumnCount();
		if (selectionArray.length != count) {
			// model columns changed
			selectionArray = new boolean[count];
		}
		return count;
	}
	
	private void refreshSelection() {
		int columnCount = getAndRefreshColumnCount();
		// Matches by column name, so a column is checked wherever it sits; e.g. with selection [a,
		// c] and columns a, b, c the array becomes true, false, true.
		for (int i = 0; i < columnCount; i++) {
			String name = getTable().getColumnName(i);
			selectionArray[i] = selection.contains(name);
		}
		getTable().getTableHeader().repaint();
		getTable().repaint();
	}
	
	/**
	 * A finished reload can change the columns, so the array is rebuilt from the name list after
	 * the base view has applied the result.
	 */
	@Override
	protected void refreshWorkDone(Object result) {
		super.refreshWorkDone(result);
		refreshSelection();
	}
	
	public void addObserver(ColumnSelectionHandler handler) {
		observable.addEventHandler(handler);
	}
	
	public void removeObserver(ColumnSelectionHandler handler) {
		observable.removeEventHandler(handler);
	}
	
	private void dispatchEvent(ColumnSelectionEvent event) {
		observable.dispatchEvent(event);
	}
	
	private class CellRenderer extends StringCellRenderer {
		
		private final Color disabledForeground = new Color(150, 150, 150);
		private final Color disabledBackground = new Color(240, 240, 240);

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			super.getTableCellRendererComponent(table, value, isSelected, 
					hasFocus, row, column);
			// Selected cells keep the selection colours from the base renderer; only unselected
			// cells get the grey shading.
			if (!isSelected) {
				boolean rowSelected = false;
				if (column < selectionArray.length) 
					rowSelected = selectionArray[column];
				// In exclude mode a checked column is the one shown grey; e.g. include false with
				// the column checked gives rowSelected false, so grey text on a light grey
				// background.
				if (!include) rowSelected = !rowSelected;
				setForeground(rowSelected ? Color.BLACK : disabledForeground);
				setBackground(rowSelected ? Color.WHITE : disabledBackground);
			}
			return this;
		}
		
	}
	
	private class CheckBoxTableHeaderRenderer extends JPanel implements TableCellRenderer {
		
		private JCheckBox checkBox;
		private JLabel label;
		
		public CheckBoxTableHeaderRenderer() {
			setBackground(new Color(220, 220, 220));
			checkBox = new JCheckBox();
			label = new JLabel("", SwingConstants.CENTER);
			label.setFont(getCodeFont());
			setLayout(new MigLayout("insets 0, fill"));
			add(checkBox, "alignx 50%, wrap");
			add(label, "wmin 0, growx");
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			label.setText(value.toString());
			boolean selected = false;
			if (column < selectionArray.length) 
				selected = selectionArray[column];
			checkBox.setSelected(selected);
			return this;
		}
	}
	
	/**
	 * Maps action keys to the three toolbar actions; the buttons show only icons, with each
	 * action's name moved into the tooltip.
	 */
	private class SelectionActions extends Actions {
		static final String SELECT_ALL = "SELECT_ALL";
		static final String DESELECT_ALL = "DESELECT_ALL";
		static final String INVERT_SELECTION = "INVERT_SELECTION";
		
		public SelectionActions() {
			put(SELECT_ALL, new SelectAll());
			put(DESELECT_ALL, new DeselectAll());
			put(INVERT_SELECTION, new InvertSelection());
		}
		
		private JButton createToolBarButton(String key) {
			Action action = get(key);
			JButton button = new JButton(action);
			button.setHideActionText(true);
			button.setToolTipText((String) action.getValue(Action.NAME));
			return button;
		}
		
		/**
		 * Flips only the columns whose flag differs from the target, since XOR is true just there.
		 * For example, target true with flags true, false, true changes only column 1 and sends
		 * one added event naming it. When nothing changes there is no repaint and no event.
		 */
		private void selectAll(boolean selectAll) {
			int count = getAndRefreshColumnCount();
			List<String> columns = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				if (selectAll ^ selectionArray[i]) {
					columns.add(getTable().getColumnName(i));
					selectionArray[i] = selectAll;
				}
			}
			if (!columns.isEmpty()) {
				getTable().getTableHeader().repaint();
				getTable().repaint();
				dispatchEvent(new ColumnSelectionEvent(selectAll, columns));
			}
		}
		
		private class SelectAll extends LoggableAction {

			public SelectAll() {
				putValue(NAME, Messages.getString("Action.select_all"));
				putValue(LARGE_ICON_KEY, Icons.getIcon("16/tick.png"));
			}

			@Override
			public void action(ActionEvent event) {
				selectAll(true);
			}
			
		}
		
		private class DeselectAll extends LoggableAction {
			
			public DeselectAll() {
				putValue(NAME, Messages.getString("Action.deselect_all"));
				putValue(LARGE_ICON_KEY, Icons.getIcon("16/cross.png"));
			}

			@Override
			public void action(ActionEvent event) {
				selectAll(false);
			}

		}
		
		private class InvertSelection extends LoggableAction {
			
			public InvertSelection() {
				putValue(NAME, Messages.getString("Action.invert_selection"));
				putValue(LARGE_ICON_KEY, Icons.getIcon("16/select_invert.png"));
			}

			@Override
			public void action(ActionEvent event) {
				// Toggles every column, then reports the change as up to two events: the removed
				// columns first, then the added ones, each sent only if non-empty.
				int count = getAndRefreshColumnCount();
				List<String> addedList = new ArrayList<String>();
				List<String> removedList = new ArrayList<String>();
				for (int i = 0; i < count; i++) {
					selectionArray[i] = !selectionArray[i];
					if (selectionArray[i]) 
						addedList.add(getTable().getColumnName(i));
					else 
						removedList.add(getTable().getColumnName(i));
				}
				getTable().getTableHeader().repaint();
				getTable().repaint();
				if (!removedList.isEmpty()) {
					dispatchEvent(new ColumnSelectionEvent(false, 
							removedList));
				}
				if (!addedList.isEmpty()) {
					dispatchEvent(new ColumnSelectionEvent(true, 
							addedList));
				}
			}
		}
	}
	
	private class CheckBoxHeaderMouseHandler extends MouseAdapter {
		
		/**
		 * Returns the column under a press on the checkbox row, or -1; presses lower than the
		 * checkbox's height are ignored.
		 */
		private int getColumn(MouseEvent event) {
			if (event.getY() > renderer.checkBox.getHeight()) return -1;
			JTableHeader header = (JTableHeader) event.getSource();
			JTable tableView = header.getTable();
			TableColumnModel columnModel = tableView.getColumnModel();
			int offset = event.getX();
			if (offset < 0) return -1;
			int columnIndex = -1;
			// Subtracts each column width from the x offset until it goes negative. The press
			// counts only if it lands more than 3 pixels from both edges of that column, so
			// presses on a resize border do not toggle. E.g. widths 100, 80 and x 150: the offset
			// becomes 50, then -30; -30 < -3 and 80 - 30 = 50 > 3, so column 1.
			for (int i = 0; i < columnModel.getColumnCount(); i++) {
				int size = columnModel.getColumn(i).getWidth();
				offset -= size;
				if (offset < 0) {
					if (offset < -3 && size + offset > 3) 
						// avoid on corner
						columnIndex = i;
					break;
				}
			}
			// Also rejects an index the array does not cover yet, as when the columns changed
			// before the array was resized.
			return columnIndex < selectionArray.length ? columnIndex : -1;
		}
		
		@Override
		public void mousePressed(MouseEvent event) {
			if (UIUtility.isLeftMouseButton(event)) {
				int column = getColumn(event);
				if (column < 0) return;
				
				JTableHeader header = (JTableHeader) event.getSource();
				JTable tableView = header.getTable();
				selectionArray[column] =  !selectionArray[column];
				header.repaint();
				tableView.repaint();
				event.consume();
				// The new flag value decides whether the single-column event reports an addition
				// or a removal.
				boolean added = selectionArray[column];
				List<String> columns = Lists.newArrayList(tableView.getColumnName(column));
				dispatchEvent(new ColumnSelectionEvent(added, columns));
			}
		}

		@Override
		public void mouseClicked(MouseEvent event) {
			if (UIUtility.isLeftMouseButton(event)) {
				int column = getColumn(event);
				if (column < 0) return;
				
				event.consume();
			}
		}
		
		
	}
	
	public static class ColumnSelectionEvent extends Event<ColumnSelectionHandler> {
		private boolean added;
		private List<String> columns;
		
		/**
		 * The event keeps the caller's list itself, so a handler that edits it, as the filter view
		 * does, edits the list the sender built.
		 */
		public ColumnSelectionEvent(boolean added, List<String> columns) {
			this.added = added;
			this.columns = columns;
		}
		
		public boolean isAdded() {
			return added;
		}
		
		public boolean isRemoved() {
			return !added;
		}
		
		public List<String> getColumns() {
			return columns;
		}

		@Override
		public void dispatch(ColumnSelectionHandler handler) {
			handler.columnSelectionChanged(this);
		}
	}
	
	public static interface ColumnSelectionHandler extends EventHandler {
		
		public void columnSelectionChanged(ColumnSelectionEvent event);
	}
	
}
