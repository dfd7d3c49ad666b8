/*
 * Gathers static helpers for a Swing user interface: drop cursors and drop data, box and size
 * layout, table column fitting, popup menu cleanup, file and folder choosers, confirmation and
 * error dialogs, listener ordering, platform-aware mouse tests and text painting. Most methods
 * stand alone, while overloads funnel into one worker, as the resizeColumns forms do into
 * resizeColumn with a start row and a row limit. Saving runs chooseSaveFile through addExtension
 * for a selected MyFileFilter and then confirmOverwrite, reopening the dialog when the user
 * refuses. Shared state is limited to lazily created cursors and one mouse listener reused by
 * every flat button. Folder choice can go through JavaFX, whose chooser runs on the JavaFX thread
 * while a secondary loop keeps the event dispatch thread serving events.
 */
package com.cysalix.rflow.ui.util;

import com.cysalix.rflow.core.util.Platform;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.component.ErrorDialog;
import com.cysalix.rflow.ui.common.component.MyFileFilter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

import java.awt.Desktop;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.SecondaryLoop;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.FilteredImageSource;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Map;

import javafx.embed.swing.JFXPanel;
import javafx.stage.DirectoryChooser;

import javax.swing.AbstractButton;
import javax.swing.GrayFilter;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoManager;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.plaf.synth.SynthLookAndFeel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

/**
 * Holds only static members; its only mutable state is the lazily created cursors and the shared
 * flat-button listener.
 */
public class UIUtility {

	/**
	 * The platform's menu shortcut modifier, Command on a Mac and Control elsewhere; isMenuKeyDown
	 * tests it, and the next constant adds Shift for accelerators.
	 */
	public static final int MENU_KEY_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	public static final int MENU_AND_SHIFT_KEY_MASK = MENU_KEY_MASK | InputEvent.SHIFT_MASK;
	/**
	 * Cached drop cursors, each created on first request by its getter and then reused.
	 */
	private static Cursor MOVE_CURSOR;
	private static Cursor INVALID_CURSOR;
	private static Cursor COPY_CURSOR;
	private static Cursor LINK_CURSOR;
	/**
	 * One listener shared by all buttons made flat; it reads the button from the event source, so
	 * a single instance serves them all.
	 */
	private static MouseListener flatbuttonMouselListener;
	/**
	 * Answers of confirmYesNoCancel; YES, NO and CANCEL have the same values as JOptionPane's, and
	 * FILE_NOT_FOUND covers a missing file as well as a dialog closed without a choice.
	 */
	public static final int FILE_NOT_FOUND = -1;
	public static final int YES_OPTION = 0;
	public static final int NO_OPTION = 1;
	public static final int CANCEL_OPTION = 2;

	/**
	 * Looks up a named system drop cursor; if the lookup throws, the default cursor is returned
	 * instead.
	 */
	private static Cursor getSystemCursor(String name) {
		try {
			return Cursor.getSystemCustomCursor(name);
		} catch(Exception e) {
		}
		return Cursor.getDefaultCursor();
	}

	/**
	 * Each cursor getter creates its cursor once and returns that same object on later calls.
	 */
	public static Cursor getMoveCursor() {
		if (MOVE_CURSOR == null) MOVE_CURSOR = getSystemCursor("MoveDrop.32x32");
		return MOVE_CURSOR;
	}

	public static Cursor getInvalidCursor() {
		if (INVALID_CURSOR == null) INVALID_CURSOR = getSystemCursor("InvalidDrop.32x32");
		return INVALID_CURSOR;
	}

	public static Cursor getCopyCursor() {
		if (COPY_CURSOR == null) COPY_CURSOR = getSystemCursor("CopyDrop.32x32");
		return COPY_CURSOR;
	}

	public static Cursor getLinkCursor() {
		if (LINK_CURSOR == null) LINK_CURSOR = getSystemCursor("LinkDrop.32x32");
		return LINK_CURSOR;
	}

	/**
	 * Returns the dropped data in the flavor, or null when the transfer does not offer that flavor
	 * or reading it throws, so callers must check for null.
	 */
	public static Object getTransferData(DropTargetDropEvent dtde, DataFlavor flavor) {
		Transferable trans = dtde.getTransferable();
		if (trans.isDataFlavorSupported(flavor)) {
			try {
				return trans.getTransferData(flavor);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Default configuration of the primary screen, not of the screen a given window is on.
	 */
	public static GraphicsConfiguration getGraphicsConfiguration() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
	}

	/**
	 * All buttons share one ButtonGroup, so at most one is selected; the button at index selected
	 * starts selected, and an index outside the array leaves all unselected.
	 */
	public static JRadioButton[] createRadioButtons(String[] labels, int selected) {
		JRadioButton[] buttons = new JRadioButton[labels.length];
		ButtonGroup group = new ButtonGroup();
		for(int i = 0; i < labels.length; i++) {
			buttons[i] = new JRadioButton(labels[i], i == selected);
			group.add(buttons[i]);
		}
		return buttons;
	}

	/**
	 * Buttons show no background until the mouse enters while they are enabled and lose it again
	 * on exit; focus painting is turned off as well.
	 */
	public static void makeButtonFlat(AbstractButton... buttons) {
		// Created on the first call and then added to every button passed in any call.
		if (flatbuttonMouselListener == null) flatbuttonMouselListener = new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				AbstractButton button = (AbstractButton)e.getSource();
				if (button.isEnabled()) button.setContentAreaFilled(true);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				AbstractButton button = (AbstractButton)e.getSource();
				button.setContentAreaFilled(false);
			}
		};
		for (AbstractButton button: buttons) {
			button.setFocusPainted(false);
			button.setContentAreaFilled(false);
			button.addMouseListener(flatbuttonMouselListener);
		}
	}

	/**
	 * Tab width is measured from the given font, which may differ from the pane's own font.
	 */
	public static void setTabs(JTextPane textPane, Font font, int charactersPerTab) {
		// Apply the tab setting as paragraph attributes.
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setTabSet(attributes, createTabSet(textPane, font, charactersPerTab));
		textPane.setParagraphAttributes(attributes, false);
	}

	/**
	 * Tab stops are multiples of the width of 'w' in the font, e.g. 'w' 7 pixels wide and 4
	 * characters per tab give stops at 28, 56 and so on up to 280.
	 */
	public static TabSet createTabSet(JComponent c, Font font, int charactersPerTab) {
		FontMetrics fm = c.getFontMetrics(font);
		int charWidth = fm.charWidth('w');
		int tabWidth = charWidth * charactersPerTab;

		/* Create a TabSet consisting of tabs at tabWidth intervals
		 * (the '10' here is the maximum number of tabs that we're setting).
		 */
		TabStop[] tabs = new TabStop[10];
		for (int j = 0; j < tabs.length; j++) {
		    int tab = j + 1;
		    tabs[j] = new TabStop(tab * tabWidth);
		}
		return new TabSet(tabs);
	}

	/**
	 * Components are added as is, a negative Integer adds glue, any other Integer a strut,
	 * and a Dimension a rigid area.
	 */
	public static Box createVerticalBox(Object...components) {
		Box box = Box.createVerticalBox();
		// Other objects, including null, match no branch and are skipped; e.g. (label, 5, -1,
		// field) yields the label, a 5-pixel strut, glue, then the field.
		for (Object o: components) {
			if (o instanceof Component) box.add((Component)o);
			else if (o instanceof Integer) {
				Integer i = (Integer)o;
				if (i < 0) box.add(Box.createVerticalGlue());
				else box.add(Box.createVerticalStrut((Integer)o));
			} else if (o instanceof Dimension) {
				box.add(Box.createRigidArea((Dimension)o));
			}
		}
		return box;
	}
	/**
	 * Components are added as is, a negative Integer adds glue, any other Integer a strut,
	 * and a Dimension a rigid area.
	 */
	public static Box createHorizontalBox(Object...components) {
		Box box = Box.createHorizontalBox();
		// Same rules as createVerticalBox, with horizontal struts and glue; a Dimension rigid area
		// takes space in both directions.
		for (Object o: components) {
			if (o instanceof Component) box.add((Component)o);
			else if (o instanceof Integer) {
				Integer i = (Integer)o;
				if (i < 0) box.add(Box.createHorizontalGlue());
				else box.add(Box.createHorizontalStrut((Integer)o));
			} else if (o instanceof Dimension) {
				box.add(Box.createRigidArea((Dimension)o));
			}
		}
		return box;
	}
	/**
	 * Sets both minimum and preferred widths to w and keeps each component's own heights, so
	 * layouts that honor either size give it w.
	 */
	public static void setMinWidth(int w, Component ... components) {
		for (Component c: components) {
			c.setMinimumSize(new Dimension(w, c.getMinimumSize().height));
			c.setPreferredSize(new Dimension(w, c.getPreferredSize().height));
		}
	}
	/**
	 * Sets both minimum and preferred heights to h and keeps each component's own widths.
	 */
	public static void setMinHeight(int h, Component ... components) {
		for (Component c: components) {
			c.setMinimumSize(new Dimension(c.getMinimumSize().width, h));
			c.setPreferredSize(new Dimension(c.getPreferredSize().width, h));
		}
	}
	/**
	 * Fixes the width by setting preferred and maximum widths to w; heights stay as they were.
	 */
	public static void setWidth(int w, Component ... components) {
		for (Component c: components) {
			c.setPreferredSize(new Dimension(w, c.getPreferredSize().height));
			c.setMaximumSize(new Dimension(w, c.getMaximumSize().height));
		}
	}
	public static void setHeight(int h, Component ... components) {
		for (Component c: components) {
			c.setPreferredSize(new Dimension(c.getPreferredSize().width, h));
			c.setMaximumSize(new Dimension(c.getMaximumSize().width, h));
		}
	}
	/**
	 * Changes only the preferred width; the preferred height is kept.
	 */
	public static void setPreferredWidth(int w, Component ... components) {
		for (Component c: components) {
			Dimension size = c.getPreferredSize();
			size.width = w;
			c.setPreferredSize(size);
		}
	}
	/**
	 * Scans every index between the lowest and highest selected ones and keeps the selected ones,
	 * e.g. min 2 and max 5 with only 2 and 5 selected give {2, 5}. An empty selection reports -1
	 * and yields an empty array.
	 */
	public static int[] getSelectedIndices(ListSelectionModel sm) {
		int min = sm.getMinSelectionIndex();
		int max = sm.getMaxSelectionIndex();
		if (min < 0 || max < 0) return new int[0];
		int n = 0;
		int[] tmp = new int[1 + (max - min)];
		for (int i = min; i <= max; i++) {
			if (sm.isSelectedIndex(i)) {
				tmp[n++] = i;
			}
		}
		int[] ret = new int[n];
		System.arraycopy(tmp, 0, ret, 0, n);
		return ret;
	}
	/**
	 * A left double click on a header column fits that column to its contents, measured from the
	 * first visible row over at most 1000 rows.
	 */
	public static void setAutoResizeSupport(final JTable table) {
		JTableHeader header = table.getTableHeader();
		MouseAdapter headerMouseListener = new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				JTableHeader header = (JTableHeader)e.getSource();
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
					int col = header.columnAtPoint(e.getPoint());
					// columnAtPoint gives -1 when the click lies right of the last column.
					if (col < 0) return;
					int startRow = getTableFirstVisibleRow(table);
					resizeColumn(header, col, startRow, 1000);
				}
			}
		};
		header.addMouseListener(headerMouseListener);
		header.addMouseMotionListener(headerMouseListener);
	}
	/**
	 * rowAtPoint gives -1 when the top of the visible area lies below the last row, as in an empty
	 * table, so row 0 is used then.
	 */
	private static int getTableFirstVisibleRow(JTable table) {
		int startRow = table.rowAtPoint(table.getVisibleRect().getLocation());
		if (startRow < 0) startRow = 0;
		return startRow;
	}
	/**
	 * Fits all columns measured from row 0; maxRow follows resizeColumn's rules for the row limit.
	 */
	public static void resizeColumns(JTableHeader header, int maxRow) {
		for (int i = 0; i < header.getColumnModel().getColumnCount(); i++) {
			resizeColumn(header, i, 0, maxRow);
		}
	}
	/**
	 * Measures from the first row in view, so a scrolled table fits what is shown.
	 */
	public static void resizeColumns(JTable table, int maxRow) {
		resizeColumns(table, maxRow, getTableFirstVisibleRow(table));
	}
	public static void resizeColumns(JTable table, int maxRow, int startRow) {
		JTableHeader header = table.getTableHeader();
		for (int i = 0; i < header.getColumnModel().getColumnCount(); i++) {
			resizeColumn(header, i, startRow, maxRow);
		}
	}
	public static void resizeColumn(JTableHeader header, int col, int maxRow) {
		resizeColumn(header, col, 0, maxRow);
	}
	/**
	 * Sets the preferred width to the widest of the header and the rendered cells plus 5 pixels,
	 * with the header counting as at least 15.
	 */
	public static void resizeColumn(JTableHeader header, int col, int startRow, int maxRowCount) {
		JTable table = header.getTable();
		TableColumn column = table.getColumnModel().getColumn(col);
		TableCellRenderer headerRenderer = column.getHeaderRenderer();
		if (headerRenderer == null) headerRenderer = header.getDefaultRenderer();
		Component headerComp = headerRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, 0, col);
		int maxWidth = Math.max(15, headerComp.getPreferredSize().width);
		// Rows left from startRow; every case below is capped by it.
		int allRow = table.getRowCount() - startRow;
		// Zero means about one screen: visible rows plus one, raised to 50, e.g. height 400 and
		// row height 16 give 26, raised to 50, then capped to the rows left.
		if (maxRowCount == 0) {
			// 表示されている行数を計算
			maxRowCount = table.getVisibleRect().height / table.getRowHeight() + 1;
			maxRowCount = Math.min(allRow, Math.max(maxRowCount, 50));
		} else if (maxRowCount < 0) {
			maxRowCount = allRow;
		} else {
			maxRowCount = Math.min(allRow, maxRowCount);
		}
		// Each cell is rendered as unselected and unfocused, so the width covers its normal
		// rendering.
		for (int i = startRow; i < startRow + maxRowCount; i++) {
			TableCellRenderer renderer = table.getCellRenderer(i, col);
			Component c = renderer.getTableCellRendererComponent(
					table, table.getValueAt(i, col), false, false, i, col);
			if (maxWidth < c.getPreferredSize().width) {
				maxWidth = c.getPreferredSize().width;
			}
		}
		table.getColumnModel().getColumn(col).setPreferredWidth(maxWidth + 5);
	}
	/**
	 * mode is a JFileChooser selection mode and dialogType a dialog type; the null approve text
	 * leaves the button label to the dialog type. Returns null unless the user approves.
	 */
	public static File chooseFile(Component parent, File currentDir, int mode, int dialogType) {
		JFileChooser chooser = new JFileChooser();
		chooser.setCurrentDirectory(currentDir);
		chooser.setPreferredSize(new Dimension(600, 600));
		chooser.setFileSelectionMode(mode);
		chooser.setDialogType(dialogType);
		int ret = chooser.showDialog(parent, null);
		if (ret != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return chooser.getSelectedFile();
	}
	public static File chooseFile(Component parent, File currentDir, int mode) {
		return chooseFile(parent, currentDir, mode, JFileChooser.OPEN_DIALOG);
	}
	/**
	 * Files and folders can both be chosen here; chooseDirectory allows only folders.
	 */
	public static File chooseFile(Component parent, File currentDir) {
		return chooseFile(parent, currentDir, JFileChooser.FILES_AND_DIRECTORIES);
	}
	public static File chooseDirectory(Component parent, File currentDir) {
		return chooseFile(parent, currentDir, JFileChooser.DIRECTORIES_ONLY);
	}
	/**
	 * Only OK confirms; Cancel or closing the dialog returns false.
	 */
	public static boolean showDeleteConfirm(Component parent) {
		int ret = JOptionPane.showConfirmDialog(parent, "Are you sure?", "",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		return ret == JOptionPane.OK_OPTION;
	}
	/**
	 * Shows only the message, which is null for exceptions made without one; the form taking a
	 * Throwable with a text adds the stack trace.
	 */
	public static void showErrorDialog(Component parent, Throwable e) {
		showErrorDialog(parent, e.getMessage());
	}

	public static void showErrorDialog(Component parent, String s) {
		showErrorDialog(parent, s, false);
	}

	/**
	 * A warning is shown with the warning title and icon, anything else as an error.
	 */
	public static void showErrorDialog(Component parent, String s, boolean warning) {
		JOptionPane.showMessageDialog(parent, s,
				Messages.getString(warning ? "Error.title.warning" : "Error.title.error"),
				warning ? JOptionPane.WARNING_MESSAGE : JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Shows the message with the stack trace of the cause.
	 */
	public static void showErrorDialog(Component parent, String s, Throwable e) {
		ErrorDialog.show(JOptionPane.getFrameForComponent(parent), s, e);
	}

	public static void showWarningDialog(Component parent, String s) {
		showErrorDialog(parent, s, true);
	}

	/**
	 * Null when cancelled; the cast holds because a plain input field gives its text as a String.
	 */
	public static String showInputDialog(Window owner, String title, String message, String initialValue) {
		return (String) inputDialog(owner, title, message, initialValue);
	}

	/**
	 * Asks before deleting count items: a single item is named in the question, more are counted.
	 */
	public static boolean confirmDelete(Window owner, int count, String name) {
		// e.g. count 3 and name a.txt give the line a.txt (3) above the confirmation text.
		String target = count == 1 ? name : name + " (" + count + ")";
		return confirmDelete(owner, target + "\n" + Messages.getString("Message.confirm_delete"));
	}

	/**
	 * single is a pattern with the name as {0}; multiple has the first name as {0} and the count
	 * as {1}.
	 */
	public static boolean confirmDelete(Window owner, int count, String name, String single, String multiple) {
		// e.g. single "Delete {0}?" gives Delete a.txt? for one item; the count is formatted by
		// MessageFormat, so large counts may get grouping separators.
		return confirmDelete(owner, count == 1 ? MessageFormat.format(single, name)
				: MessageFormat.format(multiple, name, count));
	}

	private static boolean confirmDelete(Window owner, String message) {
		int ret = JOptionPane.showConfirmDialog(owner, message, Messages.getString("Message.confirm"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		return ret == JOptionPane.OK_OPTION;
	}
	/**
	 * Disabled items go first, so separators left leading, doubled or trailing by their removal
	 * are dropped in the second step.
	 */
	public static void cleanUpPopupMenu(JPopupMenu popup) {
		clearUnabledMenuItem(popup);
		clearPopupSeparator(popup);
	}
	public static void clearUnabledMenuItem(Container popup) {
		// Walks from the end so removing an item does not shift the indices still to be visited.
		for (int i = popup.getComponentCount() - 1; i >= 0; i--) {
			if (!popup.getComponent(i).isEnabled()) popup.remove(i);
		}
	}
	/**
	 * Removes leading, repeated and trailing separators.
	 */
	public static void clearPopupSeparator(JPopupMenu popup) {
		if (popup.getComponentCount() == 0) {
			return;
		}
		// isItem tells whether the previous component was not a separator; a separator without
		// such a component before it is leading or repeated. Removal waits until the scan ends so
		// indices stay valid.
		boolean isItem = false;
		Set<Component> removeSepSet = new HashSet<Component>();
		for (int i = 0; i < popup.getComponentCount(); i++) {
			boolean sep = popup.getComponent(i) instanceof JSeparator;
			if (sep && !isItem) {
				removeSepSet.add(popup.getComponent(i));
			}
			isItem = !sep;
		}
		for (Component c: removeSepSet) {
			popup.remove(c);
		}
		// Trailing separators survive the first pass, e.g. [sep, A, sep, sep, B, sep] becomes [A,
		// sep, B, sep] and then [A, sep, B].
		while (popup.getComponentCount() > 0 &&
				popup.getComponent(popup.getComponentCount() - 1) instanceof JSeparator) {
			popup.remove(popup.getComponent(popup.getComponentCount() - 1));
		}
	}
	/**
	 * Applies the state to the component and, through recursion, to every descendant.
	 */
	public static void setEnabled(boolean enabled, Component c) {
		c.setEnabled(enabled);
		if (c instanceof Container) {
			Container container = (Container)c;
			for (Component child: container.getComponents()) {
				setEnabled(enabled, child);
			}
		}
	}

	/**
	 * Finds the screen whose bounds hold the point; with inset the screen insets such as a task
	 * bar are cut off, e.g. bounds 0,0,1920,1080 with a bottom inset of 40 give 0,0,1920,1040. A
	 * point on no screen gets the environment's maximum window bounds.
	 */
	public static Rectangle getScreenBoundsForPoint(int x, int y, boolean inset) {
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] devices = env.getScreenDevices();
		for(int i = 0; i < devices.length; i++){
			GraphicsConfiguration c = devices[i].getDefaultConfiguration();
			Rectangle r = c.getBounds();
			if(r.contains(x, y)) {
				if (!inset) {
					return r;
				}
				Insets ins = Toolkit.getDefaultToolkit().getScreenInsets(c);
		        return new Rectangle(r.x + ins.left, r.y + ins.top,
                        r.width - ins.left - ins.right,
                        r.height - ins.top - ins.bottom);
			}
		}
		return env.getMaximumWindowBounds();
	}
	/**
	 * Null and empty strings leave the clipboard untouched; the selection serves as its own
	 * clipboard owner.
	 */
	public static void copyToClipboard(String s) {
		if (s == null || s.isEmpty()) {
			return;
		}
		Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection ss = new StringSelection(s);
		clip.setContents(ss, ss);
	}

	public static File chooseSaveFile(String chooserTitle, File currentDirectory,
			FileFilter[] filters, Component parent) {
		JFileChooser chooser = new JFileChooser(currentDirectory);
		chooser.setDialogTitle(chooserTitle);
		for (javax.swing.filechooser.FileFilter filter: filters) {
			chooser.addChoosableFileFilter(filter);
		}
		return chooseSaveFile(chooser, parent);
	}
	/**
	 * When the chosen filter is a MyFileFilter, its delegate extension is appended unless the name
	 * already ends with one of the filter's extensions; cancelling returns null.
	 */
	public static File chooseSaveFile(JFileChooser chooser, Component parent) {
		int ret = chooser.showSaveDialog(parent);
		if (ret != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File file = chooser.getSelectedFile();
		if (chooser.getFileFilter() instanceof MyFileFilter) {
			MyFileFilter filter = (MyFileFilter)chooser.getFileFilter();
			SortedSet<String> extension = filter.getExtension();
			file = new File(
					addExtension(file.getAbsolutePath(),
							extension.toArray(new String[extension.size()]),
							filter.getDelegateExtension()));
		}
		// Ask again when the user declines to overwrite an existing file.
		if (!confirmOverwrite(file, parent)) {
			return chooseSaveFile(chooser, parent);
		}
		return file;
	}

	/**
	 * Matching ignores case and adds a missing dot, e.g. report.TXT with {txt} stays as is, while
	 * report with {txt, csv} and delegate txt becomes report.txt.
	 */
	public static String addExtension(String file, String[] extension, String delegateExtension) {
		boolean hit = false;
		for (int i = 0;i < extension.length;i++) {
			String ext = extension[i].startsWith(".") ? extension[i] : "." + extension[i];
			if (file.toLowerCase().endsWith(ext.toLowerCase())) {
				hit = true;
				break;
			}
		}
		if (!hit) {
			file += (delegateExtension.startsWith(".") ? delegateExtension : "."
					+ delegateExtension);
		}
		return file;
	}
	public static File chooseOpenFile(String chooserTitle, File currentDirectory,
			javax.swing.filechooser.FileFilter[] filters, Component parent) {
		JFileChooser chooser = new JFileChooser(currentDirectory);
		chooser.setDialogTitle(chooserTitle);
		for (javax.swing.filechooser.FileFilter filter: filters) {
			chooser.addChoosableFileFilter(filter);
		}
		return chooseOpenFile(chooser, parent);
	}
	/**
	 * Returns null unless the user approves.
	 */
	private static File chooseOpenFile(JFileChooser chooser, Component parent) {
		int ret = chooser.showOpenDialog(parent);
		if (ret != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return chooser.getSelectedFile();
	}
	/**
	 * Only folders can be chosen and the all-files filter is hidden; currentDir is used only when
	 * it is an existing folder, else the chooser's default start folder applies.
	 */
	public static File chooseDir(Component parent, File currentDir) {
		JFileChooser chooser = new JFileChooser();
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle(Messages.getString("Message.select_dir"));
		if (currentDir != null && currentDir.exists() && currentDir.isDirectory()) {
			chooser.setCurrentDirectory(currentDir);
		}
		int ret = chooser.showDialog(parent, Messages.getString("Button.ok"));
		if (ret != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return chooser.getSelectedFile();
	}

	/**
	 * Asks only when the file exists; only an explicit No returns false, and any other answer,
	 * including closing the dialog, returns true.
	 */
	public static boolean confirmOverwrite(File file, Component parent) {
		if (file.exists()) {
			int ret = JOptionPane.showConfirmDialog(
					parent, Messages.format("Message.confirm_overwrite", file.getAbsolutePath()),
					Messages.getString("Message.confirm"),
							JOptionPane.YES_NO_OPTION);
			if (ret == JOptionPane.NO_OPTION) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Returns FILE_NOT_FOUND without asking when the file is missing; a dialog closed without an
	 * answer matches no case and also ends there. cancelOption adds a Cancel button.
	 */
	public static int confirmYesNoCancel(File file, Component parent, boolean cancelOption) {
		if (file.exists()) {
			int ret = JOptionPane.showConfirmDialog(
					parent, Messages.format("Message.confirm_overwrite", file.getAbsolutePath()),
					Messages.getString("Message.confirm"),
							cancelOption ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION);
			switch (ret) {
			case JOptionPane.YES_OPTION:
				return YES_OPTION;
			case JOptionPane.NO_OPTION:
				return NO_OPTION;
			case JOptionPane.CANCEL_OPTION:
				return CANCEL_OPTION;
			}
		}
		return FILE_NOT_FOUND;
	}

	/**
	 * Maps each action's accelerator to that action's key in the action map; actions without an
	 * accelerator get no binding.
	 */
	public static InputMap createInputMap(ActionMap am) {
		InputMap inputMap = new InputMap();
		for (Object key: am.allKeys()) {
			Action action = am.get(key);
			KeyStroke s = (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
			if (s != null) {
				inputMap.put(s, key);
			}
		}
		return inputMap;
	}

	/**
	 * Registers the listener ahead of the component's existing mouse listeners.
	 */
	public static void insertMouseListener(Component c, MouseListener listener) {
		MouseListener[] listeners = c.getMouseListeners();
		for (MouseListener l: listeners) {
			c.removeMouseListener(l);
		}
		c.addMouseListener(listener);
		for (MouseListener l: listeners) {
			c.addMouseListener(l);
		}
	}

	/**
	 * Registers the listener ahead of the component's existing mouse motion listeners.
	 */
	public static void insertMouseMotionListener(Component c, MouseMotionListener listener) {
		MouseMotionListener[] listeners = c.getMouseMotionListeners();
		for (MouseMotionListener l: listeners) {
			c.removeMouseMotionListener(l);
		}
		c.addMouseMotionListener(listener);
		for (MouseMotionListener l: listeners) {
			c.addMouseMotionListener(l);
		}
	}

	/**
	 * Registers the listener ahead of the component's existing key listeners.
	 */
	public static void insertKeyListener(Component c, KeyListener listener) {
		KeyListener[] listeners = c.getKeyListeners();
		for (KeyListener l: listeners) {
			c.removeKeyListener(l);
		}
		c.addKeyListener(listener);
		for (KeyListener l: listeners) {
			c.addKeyListener(l);
		}
	}

	/**
	 * The dialog is modal, so setVisible blocks until it closes. The input is returned only when
	 * the pane's value is the OK option; Cancel or closing gives null.
	 */
	public static Object inputDialog(Component parentComponent, String title, Object message, Object initialValue) {
		JOptionPane pane = new JOptionPane(message, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		pane.setWantsInput(true);
		pane.setInitialSelectionValue(initialValue);
		JDialog dialog = pane.createDialog(parentComponent, title);
		dialog.setVisible(true);
		dialog.dispose();
		if (pane.getValue() instanceof Integer && pane.getValue().equals(JOptionPane.OK_OPTION)) {
			return pane.getInputValue();
		}
		return null;
	}
	/**
	 * Replaces the pane's UI with a basic one whose divider ignores borders, and removes the
	 * pane's own border.
	 */
	public static void makeSplitPaneFlat(JSplitPane sp) {
		sp.setUI(new BasicSplitPaneUI() {
			@Override
			public BasicSplitPaneDivider createDefaultDivider() {
				return new BasicSplitPaneDivider(this) {

					// Borders are ignored so the divider stays flat.
					@Override
					public void setBorder(Border b) {

					}
				};
			}
		});
		sp.setBorder(null);
	}
	/**
	 * Returns {vertical, horizontal} values, with 0 for a missing bar; loadScrollBarPosition
	 * expects this layout.
	 */
	public static int[] saveScrollBarPosition(JScrollPane scrollPane) {
		int vPos = 0;
		int hPos = 0;
		if (scrollPane.getVerticalScrollBar() != null) {
			vPos = scrollPane.getVerticalScrollBar().getValue();
		}
		if (scrollPane.getHorizontalScrollBar() != null) {
			hPos = scrollPane.getHorizontalScrollBar().getValue();
		}
		return new int[] { vPos, hPos };
	}
	public static void loadScrollBarPosition(JScrollPane scrollPane, int[] positions) {
		// Anything but a two-value array is rejected.
		if (positions == null || positions.length != 2) {
			throw new IllegalArgumentException();
		}
		if (scrollPane.getVerticalScrollBar() != null) {
			scrollPane.getVerticalScrollBar().setValue(positions[0]);
		}
		if (scrollPane.getHorizontalScrollBar() != null) {
			scrollPane.getHorizontalScrollBar().setValue(positions[1]);
		}
	}
	/**
	 * Under a Synth look and feel the foreground is replaced with a plain Color of the same value
	 * including alpha, which is not a UIResource and so counts as set by the application.
	 */
	public static void setForegroundOf(JRadioButtonMenuItem button) {
		if (UIManager.getLookAndFeel() instanceof SynthLookAndFeel) {
			Color color = button.getForeground();
			button.setForeground(new Color(color.getRGB(), true));
		}
	}

	public static boolean isLeftMouseButton(MouseEvent e) {
		// On a Mac a Control click stands for the right button.
		return SwingUtilities.isLeftMouseButton(e) && !(Platform.isMac() && e.isControlDown());
	}

	/**
	 * A left-button Control click counts as right on a Mac, matching isLeftMouseButton, which
	 * excludes it.
	 */
	public static boolean isRightMouseButton(MouseEvent e) {
		return SwingUtilities.isRightMouseButton(e)
				|| (Platform.isMac() && SwingUtilities.isLeftMouseButton(e) && e.isControlDown());
	}

	public static boolean isMiddleMouseButton(MouseEvent e) {
		return SwingUtilities.isMiddleMouseButton(e);
	}

	/**
	 * Tests the event's older modifier bits against the menu shortcut mask.
	 */
	public static boolean isMenuKeyDown(InputEvent e) {
		return (e.getModifiers() & MENU_KEY_MASK) != 0;
	}

	/**
	 * Returns a copy of a right button press marked as popup trigger, so popups open on press on
	 * every platform; other events are returned as they are.
	 */
	public static MouseEvent setPopupTrigger(MouseEvent e) {
		if (e.isPopupTrigger() || e.getID() != MouseEvent.MOUSE_PRESSED || !isRightMouseButton(e)) {
			return e;
		}
		// The copy keeps every field of the event and only sets popupTrigger to true.
		return new MouseEvent(e.getComponent(), e.getID(), e.getWhen(), e.getModifiers(), e.getX(),
				e.getY(), e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(), true, e.getButton());
	}

	/**
	 * True when this flag is set in the event's change bits; isShowingChanged does the same for
	 * the showing flag.
	 */
	public static boolean isDisplayablityChanged(HierarchyEvent e) {
		return (e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0;
	}

	public static boolean isShowingChanged(HierarchyEvent e) {
		return (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0;
	}

	/**
	 * Always runs the task later on the event dispatch thread, even when called on it.
	 */
	public static void invokeLater(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	/**
	 * Runs the task on the event dispatch thread and waits for it; on that thread it runs at once.
	 */
	public static void invokeAndWait(Runnable r) throws InvocationTargetException, InterruptedException {
		// SwingUtilities.invokeAndWait throws an Error when called on the event dispatch thread,
		// so the task runs directly there; its exceptions then propagate unwrapped rather than as
		// InvocationTargetException.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeAndWait(r);
		}
	}

	/**
	 * Sets the short description (tool tip) to the name followed by the accelerator key.
	 */
	public static void setShortDescription(Action action) {
		// e.g. name Save with a Ctrl+S accelerator gives Save (Ctrl+S); the modifier and key texts
		// come from AWT and follow its locale.
		String text = (String) action.getValue(Action.NAME);
		KeyStroke key = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
		if (key != null) {
			String modifiers = InputEvent.getModifiersExText(key.getModifiers());
			text += " (" + (modifiers.isEmpty() ? "" : modifiers + "+") + KeyEvent.getKeyText(key.getKeyCode()) + ")";
		}
		action.putValue(Action.SHORT_DESCRIPTION, text);
	}

	/**
	 * A tool bar button for the action; without showText it shows only the icon and has the name as
	 * tool tip.
	 */
	public static JButton createToolbarButton(Action action, boolean showText) {
		JButton button = new JButton(action);
		// Not focusable, so clicking it leaves keyboard focus where it was.
		button.setFocusable(false);
		button.setHideActionText(!showText);
		// A button made from an action already shows the action's short description as tool tip,
		// so the name is set only when that is missing.
		if (!showText && action.getValue(Action.SHORT_DESCRIPTION) == null) {
			button.setToolTipText((String) action.getValue(Action.NAME));
		}
		return button;
	}

	/**
	 * Wraps the text in html, with its markup characters escaped and line breaks kept.
	 */
	public static String convertToHTML(String s) {
		return SwingUtils.convertToHTML(s, true);
	}

	public static void setDefaultTextComponentOption(JTextComponent c) {
		SwingUtils.setDefaultTextComponentOption(c);
	}

	public static UndoManager setTextComponentUndoable(JTextComponent c) {
		return SwingUtils.setTextComponentUndoable(c);
	}

	public static void setTextComponentPopupMenu(JTextComponent c) {
		SwingUtils.setTextComponentPopupMenu(c);
	}

	public static void drawString(Graphics g, String s, int x, int y) {
		// Text is drawn with the desktop's antialiasing settings, like Swing's own text.
		Map<?, ?> hints = (Map<?, ?>) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
		// Hints are added to those of the graphics rather than replacing them; without desktop
		// hints or a Graphics2D the text is drawn as is.
		if (hints != null && g instanceof Graphics2D) {
			((Graphics2D) g).addRenderingHints(hints);
		}
		g.drawString(s, x, y);
	}

	/**
	 * Draws the text at x, centered vertically in the component.
	 */
	public static void drawStringCenterY(Graphics g, JComponent c, String s, int x) {
		FontMetrics fm = g.getFontMetrics();
		// The baseline is the top of the centered text box plus the ascent, e.g. height 30, font
		// height 16 and ascent 12 give y 19.
		drawString(g, s, x, (c.getHeight() - fm.getHeight()) / 2 + fm.getAscent());
	}

	/**
	 * Gray, brightened version of the image; percent, from 0 to 100, is passed as the GrayFilter's
	 * gray percentage.
	 */
	public static Image createDisabledImage(Image image, int percent) {
		return Toolkit.getDefaultToolkit().createImage(
				new FilteredImageSource(image.getSource(), new GrayFilter(true, percent)));
	}

	/**
	 * Index of the selected button of the group, or -1 when none is selected.
	 */
	public static int getSelectedButtonIndex(ButtonGroup group) {
		// Counts in the group's element order, the order in which buttons were added.
		int i = 0;
		for (Enumeration<AbstractButton> e = group.getElements(); e.hasMoreElements(); i++) {
			if (e.nextElement().isSelected()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Selects the button at index in that same order, which deselects the others in the group; an
	 * index outside the group changes nothing.
	 */
	public static void setSelectedButtonIndex(ButtonGroup group, int index) {
		int i = 0;
		for (Enumeration<AbstractButton> e = group.getElements(); e.hasMoreElements(); i++) {
			AbstractButton button = e.nextElement();
			if (i == index) {
				button.setSelected(true);
			}
		}
	}

	/**
	 * Revalidates and repaints the former parent so the freed space is laid out again; a component
	 * without a parent is left alone.
	 */
	public static void removeFromParent(Component c) {
		Container parent = c.getParent();
		if (parent != null) {
			parent.remove(c);
			parent.revalidate();
			parent.repaint();
		}
	}

	/**
	 * Scrolls so that the row of the path shows together with its expand control at the left.
	 */
	public static void scrollPathToVisibleIncludingExpandControl(JTree tree, TreePath path) {
		// makeVisible expands the ancestors first; getPathBounds is null when the row still can't
		// be shown, and nothing scrolls then.
		tree.makeVisible(path);
		Rectangle r = tree.getPathBounds(path);
		if (r != null) {
			// Widening by x and moving to 0 covers the indent, e.g. bounds at x 40 with width 80
			// become x 0 with width 120.
			r.width += r.x;
			r.x = 0;
			tree.scrollRectToVisible(r);
		}
	}

	/**
	 * The text of the cell under the mouse when the cell is too narrow to show it whole, else null.
	 */
	public static String getTableToolTip(MouseEvent e) {
		JTable table = (JTable) e.getSource();
		int row = table.rowAtPoint(e.getPoint());
		int col = table.columnAtPoint(e.getPoint());
		if (row < 0 || col < 0) {
			return null;
		}
		Object value = table.getValueAt(row, col);
		// prepareRenderer sets the renderer up for this cell, so its preferred width is compared
		// with the cell width without intercell spacing.
		Component c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
		if (value == null || c.getPreferredSize().width <= table.getCellRect(row, col, false).width) {
			return null;
		}
		return value.toString();
	}

	/**
	 * The header text of the column under the mouse, or null outside the columns.
	 */
	public static String getTableHeaderToolTip(MouseEvent e) {
		JTableHeader header = (JTableHeader) e.getSource();
		int col = header.columnAtPoint(e.getPoint());
		if (col < 0) {
			return null;
		}
		Object value = header.getColumnModel().getColumn(col).getHeaderValue();
		return value == null ? null : value.toString();
	}

	/**
	 * Opens the URL in the desktop browser; a malformed URL or a failed launch is reported in an
	 * error dialog with its cause.
	 */
	public static void openUrl(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (IOException | URISyntaxException e) {
			showErrorDialog(null, "Failed to open URL: " + url, e);
		}
	}

	/**
	 * The system's file dialog; it can't choose folders, so those get the folder chooser.
	 */
	public static File chooseFileAwt(Window owner, String title, int mode, File currentDir) {
		if (mode == JFileChooser.DIRECTORIES_ONLY) {
			return chooseDirFx(owner, currentDir);
		}
		// Native load dialog owned by the owner's frame; setVisible blocks until it closes.
		FileDialog dialog = new FileDialog(JOptionPane.getFrameForComponent(owner), title, FileDialog.LOAD);
		if (currentDir != null) {
			dialog.setDirectory(currentDir.getAbsolutePath());
		}
		dialog.setVisible(true);
		// getFile is null when the dialog was cancelled; otherwise the name is resolved against
		// the chosen directory.
		if (dialog.getFile() == null) {
			return null;
		}
		return new File(dialog.getDirectory(), dialog.getFile());
	}

	public static File chooseDirFx(Window owner, File currentDir) {
		return chooseDirFx(owner, currentDir, null);
	}

	/**
	 * The JavaFX folder chooser, starting at currentDir, or at defaultDir when currentDir is no
	 * folder; null when cancelled. Events keep being dispatched while it is open.
	 */
	public static File chooseDirFx(Window owner, File currentDir, File defaultDir) {
		// A defaultDir that is not a folder is also dropped by the check inside the task, leaving
		// the chooser's own start folder.
		File initial = currentDir != null && currentDir.isDirectory() ? currentDir : defaultDir;
		new JFXPanel(); // starts the JavaFX runtime if it isn't yet
		// The secondary loop keeps the event dispatch thread handling events while the JavaFX
		// thread shows the chooser; the finally block ends the loop even if the chooser throws.
		SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
		// A one-element array lets the JavaFX task hand back its result, since the lambda can only
		// capture effectively final variables.
		File[] result = new File[1];
		javafx.application.Platform.runLater(() -> {
			try {
				DirectoryChooser chooser = new DirectoryChooser();
				if (initial != null && initial.isDirectory()) {
					chooser.setInitialDirectory(initial);
				}
				// The chooser gets no owner window and returns null when cancelled.
				result[0] = chooser.showDialog(null);
			} finally {
				loop.exit();
			}
		});
		loop.enter();
		return result[0];
	}
}
