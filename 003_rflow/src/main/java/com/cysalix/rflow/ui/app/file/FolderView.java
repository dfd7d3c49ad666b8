/*
 * Lists a directory's children in a one-column, headerless table. Hovering a row underlines it and
 * shows a hand cursor, and releasing the mouse on a row selects that node in the file explorer.
 * The work is delegated to a private ListView implementation that exists only when an explorer is
 * given, so without one every override is a no-op. Refresh either reuses children the file node
 * has already loaded or retrieves them. Newly retrieved lists are reported to the explorer before
 * they are shown.
 */
package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.core.app.file.FileInfo;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.view.FileExplorer;
import com.cysalix.rflow.ui.view.FileNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class FolderView extends FileView  {

	/**
	 * The internal strategy that the FileView lifecycle hooks delegate to. Each hook null-checks
	 * listView before forwarding.
	 */
	private interface ListView {
		void loadContent();

		Object refreshWork() throws Exception;

		void refreshWorkDone(Object param);

		void viewDidBecomeUndisplayable();
	}

	private ListView listView;;

	public FolderView(FileExplorer explorer) {
		super(explorer);
		this.setTitle(Messages.getString("File.Folder.title"));

		//Only with an explorer.
		if(explorer != null) {
			listView = new TableListView();
		}
	}

	/**
	 * Viewable for any directory. FileViewMap also routes directories to this class directly.
	 */
	public static boolean isViewable(FileInfo fileInfo) {
		return fileInfo.isDirectory();
	}

	public static String[] extensions() {
		return FileViewMap.EXT_ALL_ARRAY;
	}

	///////////////////////////////////////////////////////////////////////////
	@Override
	protected void loadContent() {
		if(listView != null) {
			listView.loadContent();
		}
	}

	@Override
	protected Object refreshWork() throws Exception {
		if(listView != null) {
			return listView.refreshWork();
		}
		return null;
	}

	@Override
	protected void refreshWorkDone(Object param) {
		if(listView != null) {
			listView.refreshWorkDone(param);
		}
	}

	/**
	 * Forwards to the list view's hover reset, which clears the highlighted row and restores the
	 * default cursor.
	 */
	@Override
	protected void viewDidBecomeDisplayable() {
		if(listView != null) {
			listView.viewDidBecomeUndisplayable();
		}
	}

	///////////////////////////////////////////////////////////////////
	private class TableListView implements ListView {
		private JTable table;
		/**
		 * The hovered row, or -1 for none. The renderer reads it to decide which row to underline.
		 */
		private int rollOverRow = -1;
		/**
		 * Shown until children arrive, and again when retrieval yields null.
		 */
		private FilesTableModel emptyModel = new FilesTableModel(new ArrayList<>(0));

		@Override
		public void loadContent() {
			table = new JTable(emptyModel);

			table.setShowGrid(false);
			table.setTableHeader(null);
			table.setFocusable(false);
			table.setCellSelectionEnabled(false);

			table.setDefaultRenderer(Object.class, new RObjectRenderer());
		
			MouseHandler handler = new MouseHandler();
			table.addMouseListener(handler);
			table.addMouseMotionListener(handler);

			JScrollPane scrollPane = new JScrollPane(table);
			FolderView.this.add(scrollPane, BorderLayout.CENTER);
		}

		@Override
		public Object refreshWork() throws Exception {
			// Returning null when the children are already loaded lets refreshWorkDone read them
			// from the node instead of retrieving them again.
			if (FolderView.this.getFileNode().areChildrenReady()) {
				return null;
			}
			return FolderView.this.getFileNode().retrieveChildren();
		}

		@Override
		public void refreshWorkDone(Object param) {
			// Prefers the node's loaded children. A non-null list that was retrieved here is first
			// passed to explorer.refreshed and then shown.
			if (FolderView.this.getFileNode().areChildrenReady()) {
				table.setModel(new FilesTableModel(FolderView.this.getFileNode().getChildren()));
			}
			else {
				if (param == null) {
					table.setModel(emptyModel);
				}
				else {
					List<FileNode> files = (List<FileNode>) param;
					getExplorer().refreshed(FolderView.this.getFileNode(), files);
					table.setModel(new FilesTableModel(files));
				}
			}
		}

		@Override
		public void viewDidBecomeUndisplayable() {
			setRollOvered(-1);
		}

		private FilesTableModel getTableModel() {
			return (FilesTableModel) table.getModel();
		}

		/**
		 * Repaints only the old and the new row by firing row-update events. The cursor becomes a
		 * hand while a row is hovered.
		 */
		public void setRollOvered(int row) {
			if (rollOverRow != row) {
				int oldRow = rollOverRow;
				rollOverRow = row;

				//No need to repaint the Table component
				getTableModel().fireTableRowsUpdated(oldRow, oldRow);
				getTableModel().fireTableRowsUpdated(rollOverRow, rollOverRow);

				if (row < 0) {
					table.setCursor(Cursor.getDefaultCursor());
				}
				else {
					table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				}
			}
		}

		public int getRollOverRow() {
			return rollOverRow;
		}

		//////////////////////////////////////////////////
		private class FilesTableModel extends AbstractTableModel {

			private List<FileNode> files;

			public FilesTableModel(List<FileNode> files) {
				this.files = files;
			}

			@Override
			public String getColumnName(int column) {
				return "";
			}

			@Override
			public int getRowCount() {
				return files.size();
			}

			@Override
			public int getColumnCount() {
				return 1;
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				switch (columnIndex) {
				case 0:
					return files.get(rowIndex);
				}

				return null;
			}
		}

		private class RObjectRenderer extends DefaultTableCellRenderer {
			private Icon defaultIcon = Icons.getIcon("16/bullet_black.png");

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

				// Each cell is rendered as HTML so the hovered row can be underlined in blue. The
				// icon comes from the node, with a black bullet as the fallback.
				if (value != null) {
					String name = value.toString();
					if (row == getRollOverRow()) {
						name = "<u><font color=\"blue\">" + name + "</font></u>";
					}
					this.setText("<html>" + name + "</html>");
					FileNode fn = (FileNode) value;
					this.setIcon(FileUIUtility.getIcon(fn, defaultIcon));
				}

				return this;
			}
		}

		private class MouseHandler extends MouseAdapter {
			@Override
			public void mouseMoved(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				int col = table.columnAtPoint(e.getPoint());
				// Only column 0 counts as a hover. Outside a row, rowAtPoint gives -1, which
				// clears the highlight.
				setRollOvered(col == 0 ? row : -1);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setRollOvered(-1);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				int col = table.columnAtPoint(e.getPoint());

				if (row < 0 || col != 0) {
					return;
				}

				// A release outside any row, or outside column 0, returned early above, so fn here
				// is an actual table entry.
				if (getExplorer() != null) {
					FileNode fn = (FileNode) getTableModel().getValueAt(row, col);
					getExplorer().select(fn);
				}
			}
		}
	}
}
